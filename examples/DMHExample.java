import pic.hume.DMH.DMHClient;
import pic.hume.DMH.DMHClientItf;

// Answers requests on a mailbox with a handler, does a transaction with it,
// prints the reply and the mailbox's counts, and disconnects.
//
// java -cp target/classes examples/DMHExample.java GROUP
public class DMHExample
{
	public static void main(String args[]) throws Exception
	{
		DMHClient dmh = new DMHClient();
		// args[0] is the group name; Init returns the name of the group it joined.
		System.out.println("connected to group " + dmh.Init("localhost", args[0]));

		dmh.Whenmsg("SQUARE", (DMHClientItf client, String msg, String box, String replyto) -> {
			int n = Integer.parseInt(msg.trim());
			client.Put(replyto, Integer.toString(n * n));
			// Without re-arming, only the first SQUARE request is handled; later ones wait at the
			// server.
			client.WhenmsgAgain();
		});
		System.out.println("the square of 12 is " + dmh.DoXact("SQUARE", "12"));

		int counts[] = dmh.Count("SQUARE");
		System.out.println("SQUARE: put " + counts[0] + ", delivered " + counts[1] + ", waiting " + counts[2]);
		dmh.Disconnect();
	}
}
