package pic.hume.DMH;

// holds the message that a TimedReceive waits for, and wakes the waiter
public class dmh_msg
	implements DMHReceiveItf
{
	String msg = null;

	public synchronized void DMHReceive(DMHClientItf dmh, String msg, String box, String replyto)
	{
		this.msg = msg;
		// notifyAll needs this object's monitor, which is why the method is synchronized.
		notifyAll();
	}
}
