package pic.hume.DMH;

// application callback for the end of the DMH server connection
public interface DMHLostServerItf
{
	/**
	 * Called once when the connection ends, by Disconnect or by the server closing.
	 */
	void DMHLostServer(DMHClientItf dmh);
}
