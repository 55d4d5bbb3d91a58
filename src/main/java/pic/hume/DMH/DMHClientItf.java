/*
 * Declares what an application and its handlers can ask of a DMH client: joining a group by name
 * or port, putting messages to mailboxes, arming handlers with Whenmsg, transactions that wait for
 * a reply, counts, flushing and closing boxes, and trace and lost-server callbacks. Handlers are
 * passed this interface, so a handler can Put, Count or DoXact on the client that called it.
 */
package pic.hume.DMH;

// what applications and their callbacks use of a DMH client
public interface DMHClientItf
{
	String mhgroup();
	String Init(String Host, String Group) throws Exception;
	String Init(String host, int sock_port) throws Exception;
	void Put(String dest, String msg) throws Exception;
	void Putr(String dest, String replydest, String msg) throws Exception;
	void Whenmsg(String box, DMHReceiveItf handler) throws Exception;
	String[][] WhenmsgDump();
	void WhenmsgAgain() throws Exception;
	void Disarm(String box) throws Exception;
	void Disarm() throws Exception;
	void Close(String box) throws Exception;
	void Flush(String box) throws Exception;
	/**
	 * Three numbers in the order put, delivered, waiting; a box that has never had a put reads 0 0
	 * 0.
	 */
	int[] Count(String box) throws Exception;
	DMHLostServerItf setLostServer(DMHLostServerItf newcall);
	void Disconnect();
	String Hostname();
	String Product();
	String Version();
	/**
	 * Gives the reply text, or the text TIMEOUT when no reply arrives in time.
	 */
	String DoXact(String box, String msg) throws Exception;
	String DoXact(String box, String msg, int timeout) throws Exception;
	String DoXact(String box, String msg, String replyto_box) throws Exception;
	String DoXact(String box, String msg, String replyto_box, int timeout) throws Exception;
	int setDefaultTimeout(int newSeconds) throws Exception;
	int getDefaultTimeout();
	int getState();
	String TimedReceive(String box, int timeout) throws Exception;
	int GroupnamePort(String Group);
	int setTracebits(int tracevar);
	int getTracebits();
	DMHTraceItf setTrace(DMHTraceItf caller);
	String ServerStatus() throws Exception;
}
