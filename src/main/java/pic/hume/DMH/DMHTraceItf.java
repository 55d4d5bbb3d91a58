package pic.hume.DMH;

// application output for the client's trace lines
public interface DMHTraceItf
{
	/**
	 * text is one line without its newline, such as "sync reply is 0 0 0".
	 */
	void DMHTrace(DMHClientItf dmh, String text);
}
