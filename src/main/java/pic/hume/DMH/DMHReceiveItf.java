package pic.hume.DMH;

// application handler for a message arriving at a mailbox
public interface DMHReceiveItf
{
	/**
	 * replyto is "" after a plain Put; call WhenmsgAgain to get the next message.
	 */
	void DMHReceive(DMHClientItf dmh, String msg, String box, String replyto) throws Exception;
}
