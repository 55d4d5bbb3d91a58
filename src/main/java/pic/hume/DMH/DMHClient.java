package pic.hume.DMH;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.PrintWriter;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;

////////////////////////////////////////////////////////////////////////////////
//
// Client for a DMH server
//
//////////////////////////////////////////////////////////////////////////
//
// Implementation Notes:
//
// (1) Client application calls DMH methods.
//
// (2) A background listening thread runs while the connection is open,
// waiting for incoming packets. A listener that is no longer the current
// one exits after its next packet.
//
// (3) Incoming packets are used to:
//
//        (a) Execute application whenMsg callbacks
//
//        (b) Wake sleeping synchronous RPC requests
//
//        (c) Wake sleeping TimedReceive callers
//
////////////////////////////////////////////////////////////////////////////////

public class DMHClient
	implements Runnable, DMHClientItf
{

	// status codes for syncrhonous sends.
	static final String PENDING = "PENDING";
	static final String TIMEOUT = "TIMEOUT";

	// trace levels

	static final int TRACE_ERRS = 1;
	/**
	 * This has the same value as TRACE_ERRS, so tracing reads also prints background errors.
	 */
	static final int TRACE_READS = 1;
	static final int TRACE_WRITES = 2;
	static final int TRACE_RECV = 4;
	static final int TRACE_SEND = 8;
	static final int TRACE_LOGIC = 16;
	int tracebits;

	 // socket connection to the DMH server
	Socket sock;

	// current thread receiving data
	Thread listener;

	// total msgs received over life of connection
	int count_in = 0;

	// incremented whenever WhenmsgAgain() is executed by the app.
	int when_msg_again;

	// tracks current state of a rpc request. 
	int dp_rpc_rc = 0;
	String dp_rpc = "";

	// app supplied procedure called on DMH connection closure
	DMHLostServerItf app_lost_server;

	// app supplied trace function
	DMHTraceItf TraceOutput;

	// current group name
	String group = "";

	// name used to connect to group
	String groupname;

	// pseudo-unique id of this client for replies
	int sequence;
	String id_root;

	// timeout value for DoXact, in seconds.
	int default_timeout;

	// tracks current connection state, prevents recursive inits while
	// some errors being spewed.
	int state = 0;

	// key is box, data is handler
	Hashtable mhc_whenmsg = new Hashtable();
	
	// current group name
	public String mhgroup()
	{
		return(group);
	}
    /////////////////////////////////////////////////////////////////
    //
    // Do a synchronous request and get a reply 
    //
    /////////////////////////////////////////////////////////////////
    tcl_result dp_RPC(String cmd) throws Exception
    {
	    int sleep_count = 0;
	    tcl_result result = new tcl_result();
	    synchronized(this){
		    // PENDING is compared by identity, not with equals. Replies are built from packet
		    // bytes as new String objects, so a reply reading "PENDING" never matches; the marker
		    // must be assigned from the constant itself.
		    if (dp_rpc == PENDING)
		    {
			    Exception e = new Exception("error: already in sync send, new cmd=" + cmd);
			    bgerror(e, "");
			    throw e;
		    }
		    // Only one synchronous request may be outstanding per client. A second caller gets an
		    // exception instead of waiting, because the single dp_rpc slot would otherwise be
		    // overwritten.
		    dp_rpc = PENDING; };
	    
	    if ((tracebits & TRACE_SEND) != 0) {
		    trace("sync write: " + cmd); };

	    try { packet_write((byte)'e', cmd); }
	    catch (IOException e)
	    {
		    bgerror(e, "packet_write exception ended RPC " + cmd);
		    lost_server();
		    // return the detritus we found since session init is down anyway.
		    result.rc = dp_rpc_rc;
		    result.result = dp_rpc;
		    return result;
	    }

	    // now we must wait for the reply or a timeout

	    if (Thread.currentThread() == listener)
	    { 
		    // the listener cannot wait for itself, so it reads the reply directly
		    while (dp_rpc == PENDING)
		    {
			    if ((tracebits & TRACE_LOGIC) == TRACE_LOGIC) {
				    trace("listener doing nested receive on sync send" + sleep_count); }
			    // The listener runs every packet that arrives before the reply, so whenmsg
			    // callbacks and nested requests can execute inside this loop. The loop ends only
			    // when a reply, lost_server() or finalize() replaces the PENDING marker.
			    do_one_packet();
			    sleep_count++;
		    }
		    result.rc = dp_rpc_rc;
		    result.result = dp_rpc;
	    }
	    else 
	    {
		    synchronized(this){
			    while (dp_rpc == PENDING)
			    {
				    if ((tracebits & TRACE_LOGIC) == TRACE_LOGIC) {
					    trace("thread waiting for sync reply " + sleep_count); }
				    // The one-second wait only rechecks the marker. Nothing here ends the wait by
				    // elapsed time; it ends on a reply from packet_process, on lost_server() or
				    // finalize(), or on an interrupt.
				    try { this.wait(1000); }
				    catch (InterruptedException interrupted)
				    {
					    bgerror(interrupted, "Interrupted Exception ended waiting for sync reply");
					    // An interrupt is reported to the caller as TIMEOUT with rc 1, the same as
					    // a lost connection.
					    dp_rpc = TIMEOUT;
					    dp_rpc_rc = 1;
					    break;
				    }
				    sleep_count++;
			    }
			    result.rc = dp_rpc_rc;
			    result.result = dp_rpc;
		    }
	    }
	    if ((tracebits & TRACE_LOGIC) == TRACE_LOGIC) {
		    trace("sync reply is " + result.result); }
	    return result;
    }

    /////////////////////////////////////////////////////////////////
    //
    // Send an asynchronous request
    //
    /////////////////////////////////////////////////////////////////
    void dp_RDO(String cmd)
    {
	    if ((tracebits & TRACE_SEND) != 0) {
		    trace("async send: " + cmd); };
	    try { packet_write((byte)'d', cmd); }
	    catch (IOException e)
	    {
		    bgerror(e, "exception during async send of " + cmd);
		    lost_server();
	    }
    }
    /////////////////////////////////////////////////////////////////
    //
    // Default Constructor
    //
    /////////////////////////////////////////////////////////////////
    public DMHClient()
    {
	    sock = null;
	    listener = null;
	    when_msg_again = 0;
	    tracebits = 0;
	    TraceOutput = null;
	    app_lost_server = null;

	    // Initialize External Variables to defaults
	    default_timeout = 30;

	    state = 0;
	    
    }

    public String Init(String Host, String Group) throws Exception
    {
	    this.groupname = Group;
	    return(Init(Host,name_to_socket(Group)));
    }
    public String Init(String host, int sock_port) throws Exception
    {

	    String return_group_name = null;


	    if (sock != null)
	    {
		    IOException e = new IOException("DMH connection setup failed: dmh already initialized");
		    bgerror(e, "");
		    throw e;
	    }

	    if (groupname == null)
	    {
		    // Without a group name, the port number in text form is used as the name.
		    groupname = Integer.toString(sock_port);
	    }
	    try
	    {
		    // connecting
		    state = 4;

		    sock = new Socket(host, sock_port);
		    // Each packet is a single small write; disabling Nagle sends it without delay.
		    sock.setTcpNoDelay(true);
		    // Reads time out every hour. packet_read treats that as a pause and continues.
		    sock.setSoTimeout(3600 * 1000);

		    // the first line from the server tells whether the connection was refused.
		    // read unbuffered, so packets sent right behind it stay for packet_read
		    DataInputStream s = new DataInputStream(sock.getInputStream());
		    String connect_stat = s.readLine();

		    if (connect_stat == null || connect_stat.startsWith("refused:"))
		    {
			    String msg = "DMH connection setup failed: " + connect_stat;
			    IOException e = new IOException(msg);
			    bgerror(e, "");
			    state = 0;
			    throw e;
		    }

		    when_msg_again = 0;
		    count_in = 0;

		    state = 6;

		    // Start thread to handle downcalls from DMH server. Note that once
		    // the server knows we are alive here, inbound callbacks and events
		    // may start coming at ANY time.
		    if (listener == null)
		    {
			    listener = new Thread(this);
			    listener.start();
		    }

		    // initialize our group name

		    if ((tracebits & TRACE_LOGIC) == TRACE_LOGIC)
			    trace("Getting server's version of the DMH group name");

		    tcl_result res = new tcl_result();
		    res.rc = 1;
		    // Exceptions from the RPC are swallowed; rc then stays 1 and is reported as a setup
		    // failure.
		    try { res = dp_RPC("set mh_group"); } catch (Exception ignore) { }

		    if (res.rc != 0)
		    {
			    Exception e = new IOException("DMH connection setup failed: groupname query error");
			    bgerror(e, "");
			    // This is an IOException at runtime, so the catch below closes the socket and
			    // resets state.
			    throw e;
		    }
		    return_group_name = res.result;
		    group = res.result;

		    if ((tracebits & TRACE_LOGIC) == TRACE_LOGIC)
			    trace("Server says group is " + return_group_name);

		    // Get our channel file in the server, which was just allocated for us.
		    res.rc = 1;
		    // res is the object returned by the first RPC. Its rc is preset to 1 so that a thrown
		    // exception still counts as failure.
		    try { res = dp_RPC("set dp_rpcFile"); } catch (Exception ignore) { }
		    if (res.rc != 0)
		    {
			    Exception e = new IOException("DMH connection setup failed: channel id query error");
			    bgerror(e, "");
			    throw e;
		    }

		    // Construct our unique id root for reply boxes for sync transactions.
		    // Format is JC!ourhost!channel!sequence.

		    hostname hn = new hostname();
		    String our_host = hn.toString();

		    // A host name of "localhost" is replaced by the fixed token MSNT in the id root.
		    if (our_host.equals("localhost"))
		    {
			    if ((tracebits & TRACE_LOGIC) == TRACE_LOGIC)
				    trace("Our hostname is \"localhost\" so we must be running Microsoft crippledware");

			    id_root = "JC!MSNT!" + res.result + "!";
		    }
		    else
		    {
			    id_root = "JC!" + hn + "!" + res.result + "!";
		    }
		    if ((tracebits & TRACE_LOGIC) == TRACE_LOGIC)
			    trace("Assigning unique id root=" + id_root);

		    state = 7;
		    return(return_group_name);

	    }
	    catch (UnknownHostException ie)
	    {
		    String msg = "DMH connection setup failed: ";
		    bgerror(ie, msg);
		    state = 0;
		    sock = null;
		    throw (ie);
	    }
	    catch (IOException ioe)
	    {
		    if (sock != null)
		    {
			    try {sock.close();} catch (IOException ignore) {}
			    state = 0;
			    sock = null;
		    }
		    String msg = "DMH connection setup failed: ";
		    bgerror(ioe, msg);
		    throw (ioe);

	    }
	    catch (IllegalThreadStateException illt)
	    {
		    bgerror(illt, "listening thread already running? - how?");
		    throw(illt);
	    }
	    // never reached.
    }


    ////////////////////////////////////////////////////////////////
    //
    // receive and process one packet. Implies the thread
    // may sit waiting for stuff to come in.
    //
    ////////////////////////////////////////////////////////////////
    void do_one_packet()
    {
	    dmh_packet packet;

	    try
	    {
		    packet = packet_read();
	    }
	    catch (Exception ee)
	    {
		    bgerror(ee, "DMH receiving ending after read exception");
		    // socket is dead! - avoid us getting called again
		    if (state != 8) { lost_server(); }
		    return;
	    }

	    try
	    {
		    packet_process(packet);
	    }
	    catch (Exception done)
	    {
		    bgerror(done, "during processing of received message");
	    }
    }

    //////////////////////////////////////////////////////////////
    //
    // instance of class Runnable. Because of the way
    // synchronous RPC is coded, this thread may actually
    // have to (indirectly) exec RPC code. This thread
    // is long-lived, but throw-away - if it's not running
    // and someone needs it, we'll just re-start it.
    //
    //////////////////////////////////////////////////////////////
    public void run()
    {
	    if ((tracebits & TRACE_LOGIC) == TRACE_LOGIC) {
		    trace("New listener running"); };

	    // The loop ends when the socket is gone or when another thread has been made the listener.
	    while ((sock != null) && (Thread.currentThread() == listener))
	    {
		    do_one_packet();
	    }

	    // No longer connected, or replaced by a new listener.

	    if (Thread.currentThread() == listener)
	    {
		    listener = null;
		    if ((tracebits & TRACE_LOGIC) == TRACE_LOGIC) {
			    trace("listener is exiting"); };
	    }
	    else
	    {
		    if ((tracebits & TRACE_LOGIC) == TRACE_LOGIC)  {
			    trace("former listener is exiting"); }
	    }
    }

    //////////////////////////////////////////////////////////////
    //
    // is this boxname a NULL reply mailbox?
    //
    //////////////////////////////////////////////////////////////
    boolean boxname_is_null(String boxname)
    {
	    // "NULL", "NULL@..." and the empty string all count as no mailbox. Put and Putr then send
	    // nothing to that destination.
	    if (boxname.equals("NULL") || boxname.startsWith("NULL@") || boxname.equals("")) {
		    return(true);
	    } else return(false);
    }

    ////////////////////////////////////////////////////////////
    //
    // Check for legal mailbox name
    //
    ///////////////////////////////////////////////////////////
    void check_boxname(String name) throws Exception
    {
	    int counter;
	    int length = name.length();

	    // An empty name passes without error.
	    if (length == 0) return;

	    // The first character must be a letter, digit or underscore; later ones may also be '-',
	    // '!', '@', '.' or ':'. "a.b@c" passes and "-x" fails. isLetterOrDigit also accepts
	    // non-ASCII letters.
	    char current = name.charAt(0);
	    if ((current == '_') || Character.isLetterOrDigit(current)) { }
	    else
	    {
		    throw new Exception("mailbox name must start with letter, digit, or underscore");
	    }

	    for (counter = 1; counter < length; counter++)
	    {
		    current = name.charAt(counter);
		    if ((current != '-') &&
			(current != '_') &&
			(current != '!') &&
			(current != '@') &&
			(current != '.') &&
			(current != ':') &&
			(!Character.isLetterOrDigit(current)))
		    {
		    throw 
			    new Exception("mailbox name must contain only letters, digits, '-', '_', '!','@', '.', or ':'");
		    }
	    }
	    // apparently legal.
    }
    /////////////////////////////////////////////////////////////
    //
    // Get a free internal mailbox name
    // may be thrown by check_connection()
    //
    /////////////////////////////////////////////////////////////
    String default_replybox() throws Exception
    {
	    check_connection();
	    sequence++;
	    // The sequence makes each generated reply box distinct within this connection, for example
	    // "JC!host!chan!1", then "!2".
	    return(id_root + Integer.toString(sequence));
    }

    //////////////////////////////////////////////////////////////////
    //
    // mbx put equiv
    //
    ////////////////////////////////////////////////////////////////
    public void Put(String dest, String msg) throws Exception
    {
	    // may be thrown
	    check_connection();
	    if (boxname_is_null(dest)) return;
	    check_boxname(dest);

	    dp_RDO("mbx put " + dest + " {" + msg + "}"); 
    }
    /////////////////////////////////////////////////////////////////
    //
    // mbx putr equiv
    //
    ////////////////////////////////////////////////////////////////
    public void Putr(String dest, String replydest, String msg) throws Exception
    {
	    // may be thrown
	    check_connection();	

	    if (boxname_is_null(dest)) return;

	    check_boxname(dest);

	    if (! boxname_is_null(replydest))
	    {
		    check_boxname(replydest);

		    dp_RDO("mbx putr " + dest + " " + replydest + " {" + msg + "}"); 
	    }
	    else dp_RDO("mbx put " + dest + " {" + msg + "}");
    }

    //////////////////////////////////////////////////////////////////
    //
    // mbx when msg
    //
    //////////////////////////////////////////////////////////////////
    public void Whenmsg(String box, DMHReceiveItf handler) throws Exception
    {
	    // may be thrown
	    check_connection();
    
	    check_boxname(box);

	    synchronized(mhc_whenmsg) {
		    mhc_whenmsg.put(box,handler);
	    }
	    if ((tracebits & TRACE_LOGIC) == TRACE_LOGIC) {
		    trace("Whenmsg(" + box + ") " + handler.toString() + " registered"); }
	    refresh_receive();
    }
    ///////////////////////////////////////////////////////////////////
    //
    // rebuilds mh_clientrecv2 whenevr a new mailbox added
    //
    ////////////////////////////////////////////////////////////////////
    void refresh_receive()
    {
	    String box_list = "";

	    synchronized(mhc_whenmsg) {
		    Enumeration boxes = mhc_whenmsg.keys();
		    while (boxes.hasMoreElements())
		    {
			    Object key = boxes.nextElement();
			    box_list = box_list + key + " ";
		    }
	    }

	    if (box_list.length() > 0)
	    {
		    // The whole registered box list is sent each time, together with the running inbound
		    // count. When no boxes are registered, nothing is sent.
		    dp_RDO("mh_clientrecv2 {" + box_list.trim() + "} " + count_in); 
	    }
    }

    // let app see current when msg assignments
    public String[][] WhenmsgDump()
    {
	    synchronized(mhc_whenmsg) {
		    int big = mhc_whenmsg.size();
		    // A snapshot is taken under the lock, so callers such as Disarm() can remove entries
		    // while looping over it.
		    String ret[][] = new String[big][2];
		    int i = 0;

		    Enumeration boxes = mhc_whenmsg.keys();
		    while (boxes.hasMoreElements())
		    {
			    Object key = boxes.nextElement();
			    ret[i][0] = (String)key;
			    ret[i][1] = mhc_whenmsg.get(key).toString();
			    i++;
		    }
		    return(ret);
	    }
    }

    public void WhenmsgAgain() throws Exception
    {
	    // may be thrown
	    check_connection();
	    when_msg_again++;
    }
    /////////////////////////////////////////////////////////////////////
    //
    // Remove a mailbox receive (when_msg)
    // 
    // may be thrown
    //
    ////////////////////////////////////////////////////////////////////
    public void Disarm(String box) throws Exception
    {
	    // may be thrown
	    check_connection();	
	    check_boxname(box);
	    synchronized(mhc_whenmsg)
	    {
		    mhc_whenmsg.remove(box);
	    }

	    // Switch off receive - send msg to task
	    dp_RDO("mh_clientunreceive " + box);
    }
    /////////////////////////////////////////////////////////////////////
    //
    // clean up whenmsgs and unreceive them
    // may be thrown
    //
    ///////////////////////////////////////////////////////////////////
    public void Disarm() throws Exception
    {
	    // disarm every registered box
	    String whenmsgs[][] = WhenmsgDump();
	    for (int i=0; i<whenmsgs.length;i++)
	    {
		    Disarm(whenmsgs[i][0]);
	    }
    }
    /////////////////////////////////////////////////////////////////////
    //
    // does a "Close" of mailbox
    //
    // may get thrown
    //
    ///////////////////////////////////////////////////////////////////
    public void Close(String box) throws Exception
    {
	    // may get thrown
	    check_connection();
	    check_boxname(box);
	    synchronized(mhc_whenmsg){
		    mhc_whenmsg.remove(box);
	    }

	    // unreceive, discard queued messages and close the mailbox
	    dp_RDO("mh_clientunreceive " + box + " ; mh_box_flush " + box + " ; mbx close " + box);
    }
    /////////////////////////////////////////////////////////////////////
    //
    // throws away any unread msgs in a mailbox.
    //
    // may get thrown
    //
    ///////////////////////////////////////////////////////////////////
    public void Flush(String box) throws Exception
    {
	    // may get thrown
	    check_connection();
	    check_boxname(box);
	    dp_RDO("mh_box_flush " + box);
    }
    //////////////////////////////////////////////////////////////////
    //
    // throw if not connected to a DMH server
    //
    /////////////////////////////////////////////////////////////////
    void check_connection() throws Exception
    {
	    if (sock == null)
	    {
		    throw(new Exception("No DMH server connection"));
	    }
    }
    /////////////////////////////////////////////////////////////////
    //
    // return the three counts reported by "mbx count" for a mailbox.
    //
    ////////////////////////////////////////////////////////////////
    public int[] Count(String box) throws Exception
    {
	    // may get thrown
	    check_connection();
	    check_boxname(box);
	    tcl_result res = dp_RPC("mbx count " + box);
	    if (res.rc != 0)
	    {
		    throw(new Exception(res.result));
	    }
	    else
	    {
		    int[] ret = new int[3];

	            TclList counts = new TclList(res.result);

		    // The reply must be a list of at least three integers. Otherwise parseInt or lindex
		    // throws to the caller.
		    ret[0] = Integer.parseInt(counts.lindex(0));
		    ret[1] = Integer.parseInt(counts.lindex(1));
		    ret[2] = Integer.parseInt(counts.lindex(2));
		    return(ret);

	    }
    }


    // close the socket and wake any sync RPC waiter when garbage collected
    protected void finalize() throws Throwable
    {
	    if (sock != null)
	    {
		    sock.close();

		    synchronized(this) {
			    // This wakes a thread still waiting in dp_RPC, the same way lost_server() does.
			    dp_rpc_rc = 1;
			    dp_rpc = TIMEOUT;
			    notify();
		    }
		    sock = null;
	    }
	    super.finalize();
    }

    /////////////////////////////////////////////////////////////////////
    //
    // Called anytime the DMH connection is no longer functional
    //
    ////////////////////////////////////////////////////////////////////
    void lost_server()
    {
	    // State 0 means not connected. Only states set during or after connection setup lead to
	    // teardown.
	    if ((state == 8) || (state == 0)) 
	    {
		    return; // don't get called more than once!
	    }
	    // State 8 is set before the socket is closed, so a read failure triggered by the close
	    // sees state 8 in do_one_packet and does not re-enter.
	    state = 8; // KNOWN DEAD AND BURIED

	    if (sock != null)
	    {
		    try { sock.close(); } catch (Exception ignore) {}
		    sock = null;
	    }
	    if (tracebits != 0) {
		    trace("LostServer called - DMH connection is closed"); };

	    // wake up anyone waiting on a sync RPC.
	    synchronized(this)
	    {
		    dp_rpc_rc = 1;
		    dp_rpc = TIMEOUT;
		    // This wakes a thread sleeping in dp_RPC, which then returns TIMEOUT with rc 1.
		    notify();
	    }

	    // drop all registered receive handlers

	    synchronized(mhc_whenmsg) {
		    // Handlers are dropped, so after reconnecting the application must register them
		    // again.
		    mhc_whenmsg.clear();
	    }

	    // now payback to the app if a call is there
	    if (app_lost_server != null)
	    {
		    // The callback runs while state is still 8 and before group is cleared.
		    app_lost_server.DMHLostServer(this);
		    if ((tracebits & TRACE_LOGIC) != 0) {
			    trace("application DMHLostServer() called"); }
	    }
	    else
	    {
		    if (tracebits != 0) {
			    trace("No application DMHLostServer() registered"); }
	    }
	    group = "";

	    state = 0;
    }
    ////////////////////////////////////////////////////////////////////
    //
    // set user's lost_server callback
    //
    ///////////////////////////////////////////////////////////////////
    public DMHLostServerItf setLostServer(DMHLostServerItf newcall)
    {
	    DMHLostServerItf ret;
	    ret = app_lost_server;
	    app_lost_server = newcall;
	    return(ret);
    }
    public void Disconnect()
    {
	    lost_server();
    }
/////////////////////////////////////////////////////////////
/////////////////////////////////////////////////////////////
// SERVER PACKET PROCESSING HANDLERS - LOW LEVEL
/////////////////////////////////////////////////////////////
/////////////////////////////////////////////////////////////

/////////////////////////////////////////////////////////////
//
// writes a packet to the DMH server.
//
//////////////////////////////////////////////////////////////
    void packet_write(byte pkt_type, String data) throws IOException
    {
	    byte protocol_hdr[] = new byte [10];

	    // 10-byte protocol header
	    // 
	    protocol_hdr[9] = ' ';

	    // magic cookie identifies us
		
	    protocol_hdr[0] = 'o';
	    protocol_hdr[1] = (byte) 0xEE;
	    protocol_hdr[2] = (byte) 0xDD;
	    protocol_hdr[3] = (byte) 0xCC;

		    // DMH uses byte data arrays - java uses Unicode strings!

	    byte byte_data[] = data.getBytes();

	    // big-endian total length, header included
		
	    int len = 10 + byte_data.length;

	    // Total length is big-endian and counts the 10-byte header. For "set mh_group" (12 bytes)
	    // len is 22, sent as 00 00 00 16.
	    protocol_hdr[4] = (byte) (len >> 24);
	    protocol_hdr[5] = (byte) (len >> 16);
	    protocol_hdr[6] = (byte) (len >> 8);
	    protocol_hdr[7] = (byte) len;
		
	    // the data type
		
	    protocol_hdr[8] = pkt_type;

	    // debug tracing output

	    if ((tracebits & TRACE_WRITES) != 0)
	    {
		    trace("packet write, len=" + len);
	    }
	    ByteArrayOutputStream packet = new ByteArrayOutputStream(len);
	    packet.write(protocol_hdr, 0,10);
	    packet.write(byte_data,0,byte_data.length);

	    packet.writeTo(sock.getOutputStream());
	    sock.getOutputStream().flush();

	    if ((tracebits & TRACE_WRITES) != 0) {
		    trace("packet write completed"); };

    }
////////////////////////////////////////////////////////////////////////////
//
// reads a packet from DMH server
//
// exceptions from here MUST be responded to
// by the exception handler - including socket errors,
// or the user's code will never be called again.
//
///////////////////////////////////////////////////////////////////////////
	    
    dmh_packet packet_read() throws IOException
    {
	    byte protocol_hdr[] = new byte [8];
	    dmh_packet packet = new dmh_packet();

	    // calls may stall here for "timeout" amount
	    // then we must continue reading where we left off if some was read.
	  
	    int bytes_needed = 8;
	    int bytes_got = 0;

	    DataInputStream s = new DataInputStream(sock.getInputStream());

	    do
	    {
		    try
		    {
			    s.readFully(protocol_hdr,bytes_got,bytes_needed - bytes_got);
			    // readFully has filled the rest of the header, so the count is set to the full
			    // size to end the loop.
			    bytes_got = 8;
			    break;
		    }
			    catch (InterruptedIOException ii)
			    {
				    // The socket has a one-hour read timeout. A timeout surfaces here with the
				    // bytes already read, and the read resumes at that offset instead of losing
				    // header bytes.
				    bytes_got += ii.bytesTransferred;
			    }
			    // throw anything else out to the caller
	    } while (bytes_got != bytes_needed);

	    if ((protocol_hdr[0] != 'o') || (protocol_hdr[1] != (byte)0xEE) ||
		(protocol_hdr[2] != (byte)0xDD) || (protocol_hdr[3] != (byte)0xCC))
	    {
		    throw(new IOException("improper packet header"));
	    }
	    bytes_needed = 0;

	    // big-endian length from the header

	    bytes_needed |= (protocol_hdr[4] & 0xff) << 24;
	    bytes_needed |= (protocol_hdr[5] & 0xff) << 16;
	    bytes_needed |= (protocol_hdr[6] & 0xff) << 8;
	    bytes_needed |= protocol_hdr[7] & 0xff;
	    // The length counts the full 10-byte header, but only 8 were read. The remainder starts
	    // with the type byte and the space. For a length of 22, 14 bytes remain: 'e', ' ' and 12
	    // data bytes.
	    bytes_needed -= 8; // to leave only length of data being read!

	    if (tracebits  != 0)
	    {
		    if ((tracebits & TRACE_READS) != 0)
		    {
			    trace("header read, message length is " + Integer.toString(bytes_needed));
		    }
	    }

	    // A length of 8 or less would give an empty or negative body. A length of 9 passes this
	    // check, but then body[1] is the appended 0 and the packet is rejected as an invalid type.
	    if (bytes_needed <= 0) { throw(new IOException("improper packet length")); }

	    // dmh will put a null in the last byte of buffer so why not us?

	    byte[] body = new byte[bytes_needed+1];
	    body[bytes_needed] = 0;

	    s.readFully(body,0,bytes_needed);

	    if ((tracebits & TRACE_READS) != 0) {
		    trace("read completed"); };

	    // request methods 'd' and 'e', reply methods 'r' and 'x'
	    if ((body[1] != ' ') || (
			    (body[0] != 'd') &&
			    (body[0] != 'e') &&
			    (body[0] != 'r') &&
			    (body[0] != 'x')))
	    {
		    throw(new IOException("invalid packet type"));
	    }

	    packet.token = body[0];
	    // The data skips the type byte and its space. For 14 body bytes this yields a 12-byte
	    // string; the trailing 0 is not included.
	    packet.data = new String(body,2,bytes_needed - 2);

	    if ((tracebits & TRACE_READS) != 0) {
		    trace("encoding conversion completed"); }
	    return(packet);
    }

    /////////////////////////////////////////////////////////////
    //
    // Packet Processing callback
    //
    ////////////////////////////////////////////////////////////
    void packet_process(dmh_packet packet)
    {

	    if ((packet.token == 'r') || (packet.token == 'x'))
	    {
		    // reply to a sync RPC - wake the waiter
		    synchronized(this)
		    {
			    // Only 'r' is a successful reply. An 'x' error reply sets rc to 1, and its text is
			    // still returned as the result.
			    dp_rpc_rc = (packet.token != 'r') ? 1 : 0; // rc nonzero for error replies
			    dp_rpc = packet.data;
			    // notifyAll, so every thread waiting on this object rechecks the marker.
			    this.notifyAll();
		    }
	    }
	    else if (packet.token == 'd')
	    {
		    if (packet.data.startsWith("mhc_inbound_msg ")) // starts with so that unexpected trailer doesn't hurt.
		    {
			    count_in++;

			    // Offset 17 skips the 16-character "mhc_inbound_msg " prefix and the opening
			    // brace. The text ends before the last '}', so "mhc_inbound_msg {box {hi} rb}"
			    // gives "box {hi} rb". Without any '}', substring throws, and do_one_packet
			    // reports it.
			    TclList theList = new TclList(packet.data.substring(17,packet.data.lastIndexOf('}')));

			    if ((tracebits & TRACE_READS ) != 0) {
				    trace("inbound msg received"); }

			    try
			    {
				    String vals[] = theList.split();
				    if ((tracebits & TRACE_READS ) != 0) {
					    trace("inbound msg parsed"); }
		
				    // Elements are destination box, message and reply box in that order. A list
				    // with fewer than three elements throws, which is caught and reported below.
				    inbound_msg(vals[0], vals[1], vals[2]);
			    }
			    catch (Exception ux)
			    {
				    bgerror(ux, "during parse of received DMH message");
			    }
		    }

		    // this handles the "exit" sent by the server.
		    else if (packet.data.startsWith("after 1 exit"))
		    {
			    if (tracebits != 0) {
				    trace("exit requested by DMH server"); }
			    // This ends the whole JVM, not just the DMH connection.
			    System.exit(0);
		    }
		    else if (packet.data.startsWith("set dp_rv [eval set __id__ {\"[dp_hostname"))
		    {
			    if ((tracebits & TRACE_LOGIC) != 0)
				    trace("responding to DMH client ID request");

			    dp_RDO("eval mh_stat_args {" + new hostname() + ":java DMH client}");
		    }
		    else if (packet.data.startsWith("info commands mbx"))

		    {
			    if ((tracebits & TRACE_LOGIC) != 0) {
				    trace("ping received"); }
		    }
		    else if (packet.data.startsWith("set dp_rv [eval set __id__ {\" on display "))
		    {
			    if ((tracebits & TRACE_LOGIC) != 0)
				    trace("ignoring DMH client display query");
		    }
		    else
		    {
			    if ((tracebits & (TRACE_READS | TRACE_LOGIC)) != 0) {
				    trace("Unhandled async request: " + packet.data); }
		    }
	    }
	    else if (packet.token == 'e')
	    {
		    if ((tracebits & TRACE_LOGIC) != 0) {
			    trace("sending error return to sync request: " + packet.data); }
		    try
		    {
			    // Synchronous requests from the server always receive an 'x' error reply. A write
			    // failure here is treated as a lost connection.
			    packet_write((byte)'x', "Java client program does not eval Tcl");
		    }
		    catch (Exception die)
		    {
			    lost_server();
		    }
	    }
    }

    // local host name
    public String Hostname()
    {
	    hostname h = new hostname();
	    return(h.toString());
    }
	    

    ////////////////////////////////////////////

    // app callbacks and USER FUNCTIONS


    // handle incoming msg
    void inbound_msg(String mbox, String msg, String replyto)
    {
	    if ((tracebits & TRACE_RECV) != 0) {
		    trace("Recd DMH msg dest=\"" + mbox + "\" replyto=\"" + replyto + "\" msg=\"" + msg + "\""); }

	    DMHReceiveItf theCall = (DMHReceiveItf) mhc_whenmsg.get(mbox);
	    if (theCall == null)
	    {
		    if ((tracebits & TRACE_LOGIC) != 0) {
			    trace("no whenmsg handler found"); }
		    return;
	    }
	    else // disarm handler first unless another added during call
	    {
	            synchronized(mhc_whenmsg) {
			    // A whenmsg handler fires once. It is removed before the callback so that a
			    // message arriving while the callback runs finds no handler.
			    mhc_whenmsg.remove(mbox);
		    }
		    // The counter is snapshotted so that only a WhenmsgAgain() made during this callback
		    // re-arms the handler.
		    int last_whenagain = when_msg_again;

		    try
		    {
			    // LISTENER BLOCKED DURING THIS CALL
			    theCall.DMHReceive(this, msg, mbox, replyto);
		    }
		    catch (Exception x)
		    {
			    bgerror(x,"during whenmsg(" + mbox + ") msg=\"" + msg + "\"");
		    }

		    if (when_msg_again > last_whenagain) // user requested a re-arm of this receive
		    {
			    synchronized(mhc_whenmsg) {
				    // If the callback registered its own handler for this box, that handler is
				    // kept and the old one is not restored.
				    if (! mhc_whenmsg.containsKey(mbox))
				    {
					    if ((tracebits & TRACE_LOGIC) != 0) {
						    trace("handler for " + mbox + " restored because of whenmsg again"); }
					    mhc_whenmsg.put(mbox, theCall);
				    }
				    else
				    {
					    if ((tracebits & TRACE_LOGIC) != 0) {
						    trace("new handler for " + mbox + " not replaced despite whenmsg again"); }
				    }
			    }
			    // The counter is reset to the snapshot, so one WhenmsgAgain() re-arms at most
			    // once.
			    when_msg_again = last_whenagain;
		    }
		    // The full box list is sent again after every delivery, whether or not the handler was
		    // re-armed.
		    refresh_receive();
	    }
    }
    public String Product()
    {
	    return("DMH");
    }
    public String Version()
    {
	    return("1.1");
    }
/////////////////////////////////////////////////////////////////
//
// sends a message, waits for reply. Returns either the reply, or "TIMEOUT". 
// calls exceptions on no connection or any error trying to send the request.
//
////////////////////////////////////////////////////////////////
    public String DoXact(String box, String msg) throws Exception
    {
	    // The one-argument form uses a fresh reply box that is closed after the reply, together
	    // with the default timeout.
	    return(DoXact(box, msg, default_replybox(), default_timeout, 1, 1));
    }
    public String DoXact(String box, String msg, int timeout) throws Exception
    {
	    return(DoXact(box, msg, default_replybox(), timeout, 1, 0));
    }
    public String DoXact(String box, String msg, String replyto_box) throws Exception
    {
	    return(DoXact(box, msg, replyto_box, default_timeout, 0, 1));
    }
    public String DoXact(String box, String msg, String replyto_box, int timeout) throws Exception
    {
	    return(DoXact(box, msg, replyto_box, timeout, 0, 0));
    }
    String DoXact(String box, String msg, String replyto_box, int timeout, int auto_reply_close, int auto_timeout) throws Exception
    {
	    String ret;

	    if ((tracebits & TRACE_LOGIC) != 0) {
		    trace("DoXact " + box + " replyto=" + replyto_box + " msg=" + msg); }
	    // A caller-supplied reply box is flushed first so that an older message in it is not taken
	    // as this reply. Generated boxes are new for each call and are closed afterward instead.
	    if (auto_reply_close != 1) { Flush (replyto_box); }

	    // When auto_timeout is set, default_timeout is used; setDefaultTimeout has already
	    // range-checked it.
	    if ((auto_timeout != 1) && ((timeout < 1) || (timeout > 86400)))
	    {
		    throw(new Exception("timeout value must be >= 1 and <= 86400 seconds"));
	    }
	    Putr(box, replyto_box, msg);

	    ret = TimedReceive(replyto_box, timeout);

	    if (auto_reply_close == 1) {
		    Close(replyto_box); }
	    return(ret);
    }
    public int setDefaultTimeout(int newSeconds) throws Exception
    {
	    int ret = default_timeout;
	    if ((newSeconds < 1) || (newSeconds > 86400))
	    {
		    throw(new Exception("timeout value must be >= 1 and <= 86400 seconds"));
	    }

	    else default_timeout = newSeconds;
	    return(ret);
    }
    public int getDefaultTimeout()
    {
	    return(default_timeout);
    }
    public int getState()
    {
	    return(state);
    }
    // drop a TimedReceive's abandoned holder, so a later message waits at the server
    void drop_holder(String box, dmh_msg reply_holder)
    {
	    synchronized(mhc_whenmsg) {
		    // The box is removed only if it still holds this holder, so a handler registered
		    // meanwhile is left in place.
		    if (mhc_whenmsg.get(box) == reply_holder) {
			    mhc_whenmsg.remove(box);
			    dp_RDO("mh_clientunreceive " + box); }
	    }
    }
    public String TimedReceive(String box, int timeout) throws Exception
    {

	    if ((tracebits & TRACE_LOGIC) != 0) {
		    trace("timed_get called for " + box); }

	    // may get thrown

	    check_connection();

	    // the listener cannot wait for its own reply, so hand listening to a new thread
	    if (Thread.currentThread() == listener)
	    {
		    if ((tracebits & TRACE_LOGIC) != 0) {
			    trace("adding new listener"); }
		    // The old listener is blocked in this call and cannot read the reply. A new thread
		    // takes over reading. Because run() checks identity, the old thread stops looping once
		    // it returns.
		    listener = new Thread(this);
		    listener.start();
	    }

	    dmh_msg reply_holder = new dmh_msg();
	    // Registering replaces any existing handler for this box. The holder receives the message
	    // through the normal whenmsg path.
	    Whenmsg(box, reply_holder);

	    synchronized(reply_holder)
	    {
		    // The reply may already have been delivered by the listener between registration and
		    // this lock; in that case no wait is needed.
		    if (reply_holder.msg == null)
		    {
			    if ((tracebits & TRACE_LOGIC) != 0) {
				    trace("entering timed_get wait for " + timeout); }
			    // The timeout is in seconds, so 30 waits 30000 ms; 86400 gives 86,400,000 ms,
			    // which fits an int. A timeout of 0 gives wait(0), which waits until notified.
			    try { reply_holder.wait(1000 * timeout); }
			    catch (InterruptedException ignore)
			    {
				    drop_holder(box, reply_holder);
				    if ((tracebits & TRACE_LOGIC) != 0) {
					    trace("timed_get interrupted TIMEOUT"); }
				    return("TIMEOUT");
			    }

			    // a wakeup without a message counts as a timeout
			    if (reply_holder.msg == null) 
			    { 
				    drop_holder(box, reply_holder);
				    if ((tracebits & TRACE_LOGIC) != 0) {
					    trace("timed_get returning TIMEOUT"); }
				    return("TIMEOUT");
			    }
		    } 
		    else if ((tracebits & TRACE_LOGIC) != 0) { trace("timed_get wait bypassed"); }
	    }

	    // got it!
	    if ((tracebits & TRACE_LOGIC) != 0) {
		    trace("timed_get returning successfully"); }

	    return(reply_holder.msg);
    }
    // port number derived from the sum of the group name's characters
    int name_to_socket(String conv)
    {
	    int convCounter;
	    int added = 0;
	    int length = conv.length();
	    for (convCounter=0;convCounter < length;convCounter++)
	    added += conv.charAt(convCounter);
	    // The sum of the characters is folded into 5001..32000. For "ab": 97+98=195, so the port
	    // is 5196.
	    return(5001+(added%27000));
    }        
    // port number used for a group name
    public int GroupnamePort(String Group)
    {
	    return(name_to_socket(Group));
    }

    public int setTracebits(int tracevar)
    {
	    tracebits = tracevar;
	    if ((tracebits & TRACE_LOGIC) != 0) {
		    trace("tracing set to " + tracevar); }
	    return(tracevar);
    }
    public int getTracebits()
    {
	    return(tracebits);
    }
    // sets the app's trace output, returning the previous one
    public DMHTraceItf setTrace(DMHTraceItf caller)
    {
	    DMHTraceItf ret = TraceOutput;
	    TraceOutput = caller;			
	    return(ret);
    }
    void trace(String what)
    {
	    if (TraceOutput != null)
		    TraceOutput.DMHTrace(this,what);
	    else System.out.println(what);
    }
    void bgerror(Exception e, String what)
    {
	    // Errors are printed only when bit 1 is set; otherwise they are dropped silently.
	    if ((tracebits & TRACE_ERRS) == TRACE_ERRS)
	    {
		    PrintWriter s = new PrintWriter(System.out);
		    if (what.length() > 0) {
			    s.print("DMH client background error (at " + new Date() + "): " + what + ": " + e);
		    }
		    else
		    {
			    s.print("DMH client background error (at " + new Date() + "): " + e);
		    }
		    e.printStackTrace(s);
		    s.flush();
	    }
    }
    public String toString()
    {
	    if (! group.equals(""))
	    {
		    return("DMH Client - connected to group " + group);
	    }
	    else
	    {
		    return("DMH Client - unconnected");
	    }
    }
    public String ServerStatus() throws Exception
    {

	    // may get thrown

	    check_connection();
	    tcl_result res = dp_RPC("mh_server_status 8.3");
	    return(res.result);
    }
}
