/*
 * Checks DMHClient over real TCP sockets against a StandInServer listening on loopback. start()
 * gives each test a fresh server, and connect() opens clients and records them so that stop()
 * disconnects every one before the server closes. Most tests put from one client to a box armed by
 * another. Delivery comes back from the server asynchronously, so those tests wait on blocking
 * queues or latches with a limit of a few seconds. The last test acts as the server itself on a
 * raw ServerSocket, writing and reading packets with StandInServer's framing to check the
 * handshake and the server-initiated commands.
 */
package pic.hume.DMH;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import dmhstub.StandInServer;

// each job of the client, over TCP to the stand-in server started in-process
public class DMHClientTest
{
	StandInServer server;
	/**
	 * Every client made in a test, so stop() reaches them even when an assertion fails partway.
	 */
	List<DMHClient> clients = new ArrayList<DMHClient>();

	// answers each request on its box with "re:" and the request, and stays armed
	DMHReceiveItf responder = (c, msg, box, replyto) -> { c.Put(replyto, "re:" + msg); c.WhenmsgAgain(); };

	@Before
	public void start() throws Exception
	{
		// Port 0 lets the system choose a free port, which is read back with port().
		server = new StandInServer("junit", 0);
		// The accept loop needs its own thread; run() returns only once close() shuts the
		// listening socket.
		new Thread(server).start();
	}

	@After
	public void stop() throws Exception
	{
		// An @After method runs even after a failed test, so no client socket outlives its test.
		for (DMHClient dmh : clients) { dmh.Disconnect(); }
		server.close();
	}

	DMHClient connect() throws Exception
	{
		DMHClient dmh = new DMHClient();
		// The client is recorded before Init, so cleanup covers it even if Init throws.
		clients.add(dmh);
		assertEquals("junit", dmh.Init("localhost", server.port()));
		return(dmh);
	}

	void assertThrows(String message, ThrowingCall call)
	{
		try
		{
			call.call();
			// fail throws an AssertionError, which the catch of Exception below does not swallow,
			// so a call that doesn't throw fails the test.
			fail("no exception, expected: " + message);
		}
		catch (Exception e) { assertTrue(e.getMessage(), e.getMessage().startsWith(message)); }
	}

	interface ThrowingCall { void call() throws Exception; }

	@Test
	public void connectsByGroupNameOrPort() throws Exception
	{
		DMHClient dmh = connect();
		assertEquals("junit", dmh.mhgroup());
		assertEquals("DMH Client - connected to group junit", dmh.toString());
		assertThrows("DMH connection setup failed: dmh already initialized", () -> dmh.Init("localhost", server.port()));

		// GroupnamePort gives the port the client derives from a group name, so a server listening
		// there can be reached by name alone.
		StandInServer named = new StandInServer("junitgroup", dmh.GroupnamePort("junitgroup"));
		new Thread(named).start();
		DMHClient by_name = new DMHClient();
		clients.add(by_name);
		try { assertEquals("junitgroup", by_name.Init("localhost", "junitgroup")); }
		finally { named.close(); }

		// nothing listens: IOException, and the client can Init again
		ServerSocket unused = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		int port = unused.getLocalPort();
		// Opening and closing a socket leaves a port that nothing listens on.
		unused.close();
		DMHClient later = new DMHClient();
		clients.add(later);
		try { later.Init("localhost", port); fail("connected to a closed port"); }
		catch (IOException expected) { }
		// A failed Init leaves the client able to connect again.
		assertEquals("junit", later.Init("localhost", server.port()));
	}

	@Test
	public void putAndPutrReachAnotherClientsHandler() throws Exception
	{
		DMHClient sender = connect(), receiver = connect();
		BlockingQueue<List<String>> got = new LinkedBlockingQueue<List<String>>();
		receiver.Whenmsg("inbox", (c, msg, box, replyto) -> { got.add(Arrays.asList(msg, box, replyto)); c.WhenmsgAgain(); });

		sender.Put("inbox", "hello world");
		// Put carries no reply box, so the handler sees an empty replyto.
		assertEquals(Arrays.asList("hello world", "inbox", ""), got.poll(2, SECONDS));
		sender.Putr("inbox", "answers", "{braced} text");
		// The braces in the text survive being wrapped in braces inside the delivery packet.
		assertEquals(Arrays.asList("{braced} text", "inbox", "answers"), got.poll(2, SECONDS));

		// NULL and empty destinations are ignored
		sender.Put("NULL", "dropped");
		sender.Putr("", "answers", "dropped");
		assertArrayEquals(new int[] {0, 0, 0}, sender.Count("NULL"));

		// A leading dash in the destination and a space in the reply box are both rejected with an
		// exception.
		assertThrows("mailbox name must start with", () -> sender.Put("-inbox", "x"));
		assertThrows("mailbox name must contain only", () -> sender.Putr("inbox", "bad reply", "x"));
		assertThrows("No DMH server connection", () -> new DMHClient().Put("inbox", "x"));
	}

	@Test
	public void handlersFireOncePerArming() throws Exception
	{
		DMHClient dmh = connect();
		BlockingQueue<String> got = new LinkedBlockingQueue<String>();
		dmh.Whenmsg("once", (c, msg, box, replyto) -> got.add(msg));
		dmh.Put("once", "1");
		dmh.Put("once", "2");
		assertEquals("1", got.poll(2, SECONDS));
		// Two puts and one delivery: the handler did not re-arm, so the second message waits,
		// giving put 2, delivered 1, waiting 1.
		assertArrayEquals(new int[] {2, 1, 1}, dmh.Count("once"));

		// after Disarm(box) and Disarm() messages wait at the server
		dmh.Whenmsg("x", (c, msg, box, replyto) -> got.add(msg));
		dmh.Disarm("x");
		dmh.Whenmsg("y", (c, msg, box, replyto) -> got.add(msg));
		dmh.Whenmsg("z", (c, msg, box, replyto) -> got.add(msg));
		String dump[][] = dmh.WhenmsgDump();
		// The dump's row order is not relied on, so the box names are sorted first.
		assertEquals(Arrays.asList("y", "z"), Arrays.asList(dump[0][0], dump[1][0]).stream().sorted().toList());
		dmh.Disarm();
		assertEquals(0, dmh.WhenmsgDump().length);
		for (String box : new String[] {"x", "y", "z"})
		{
			dmh.Put(box, "waits");
			// Each of x, y and z has one put, none delivered and one waiting.
			assertArrayEquals(new int[] {1, 0, 1}, dmh.Count(box));
		}

		// WhenmsgAgain inside the handler re-arms it
		dmh.Whenmsg("again", (c, msg, box, replyto) -> { got.add(msg); c.WhenmsgAgain(); });
		dmh.Put("again", "a");
		dmh.Put("again", "b");
		assertEquals("a", got.poll(2, SECONDS));
		assertEquals("b", got.poll(2, SECONDS));
	}

	@Test
	public void doXactReturnsTheReplyOrTimeout() throws Exception
	{
		// One client serves the box and the other makes the requests, so each transaction passes
		// through the server.
		connect().Whenmsg("service", responder);
		DMHClient dmh = connect();
		assertEquals("re:one", dmh.DoXact("service", "one"));
		assertEquals("re:two", dmh.DoXact("service", "two", "my_replies"));
		// No handler arms "nobody", so after the one-second timeout the result is TIMEOUT rather
		// than an exception.
		assertEquals("TIMEOUT", dmh.DoXact("nobody", "three", 1));

		// Both DoXact and setDefaultTimeout accept only 1 to 86400 seconds inclusive.
		String bounds = "timeout value must be >= 1 and <= 86400 seconds";
		assertThrows(bounds, () -> dmh.DoXact("service", "x", 0));
		assertThrows(bounds, () -> dmh.DoXact("service", "x", 86401));
		assertThrows(bounds, () -> dmh.setDefaultTimeout(0));
		assertThrows(bounds, () -> dmh.setDefaultTimeout(86401));
		// setDefaultTimeout returns the previous value, which is 30 on a new client.
		assertEquals(30, dmh.setDefaultTimeout(86400));
		assertEquals(86400, dmh.getDefaultTimeout());
	}

	@Test
	public void timedReceiveKeepsAMessagePutAfterATimeout() throws Exception
	{
		DMHClient dmh = connect();
		dmh.Put("queue", "early");
		assertEquals("early", dmh.TimedReceive("queue", 1));
		// The box is now empty, so the receive waits one second and gives TIMEOUT.
		assertEquals("TIMEOUT", dmh.TimedReceive("queue", 1));

		// the late message waits for the next receive, not for the abandoned one
		dmh.Put("queue", "late");
		// Put 2, delivered 1, waiting 1: the message put after the timeout was not handed to the
		// receive that had already given up.
		assertArrayEquals(new int[] {2, 1, 1}, dmh.Count("queue"));
		assertEquals("late", dmh.TimedReceive("queue", 1));

		// and so does one put after an interrupted receive
		Thread.currentThread().interrupt();
		// With the thread's interrupt flag set, the receive gives TIMEOUT.
		assertEquals("TIMEOUT", dmh.TimedReceive("queue", 30));
		dmh.Put("queue", "after interrupt");
		// Put 3, delivered 2, waiting 1: the message put after the interrupted receive stays
		// waiting.
		assertArrayEquals(new int[] {3, 2, 1}, dmh.Count("queue"));
	}

	@Test
	public void countFlushAndClose() throws Exception
	{
		DMHClient dmh = connect();
		for (String msg : new String[] {"1", "2", "3"}) { dmh.Put("upkeep", msg); }
		assertEquals("1", dmh.TimedReceive("upkeep", 1));
		assertArrayEquals(new int[] {3, 1, 2}, dmh.Count("upkeep"));
		dmh.Flush("upkeep");
		// Flush drops only the waiting messages; the put and delivered counts stay.
		assertArrayEquals(new int[] {3, 1, 0}, dmh.Count("upkeep"));
		dmh.Close("upkeep");
		// Close removes the box, so it reads as a box that has never had a put.
		assertArrayEquals(new int[] {0, 0, 0}, dmh.Count("upkeep"));
	}

	@Test
	public void serverStatusNamesGroupAndBoxes() throws Exception
	{
		DMHClient dmh = connect();
		dmh.Put("status_box", "waiting");
		String status = dmh.ServerStatus();
		assertTrue(status, status.contains("group junit"));
		// The status text reports each box with the same three counts that Count returns.
		assertTrue(status, status.contains("status_box put 1 delivered 0 waiting 1"));
	}

	@Test
	public void lostServerIsCalledOnce() throws Exception
	{
		AtomicInteger lost = new AtomicInteger();
		DMHClient dmh = connect();
		dmh.setLostServer(c -> lost.incrementAndGet());
		dmh.Disconnect();
		// The count is checked straight after Disconnect, so the callback must have run before
		// Disconnect returned.
		assertEquals(1, lost.get());

		DMHClient other = connect();
		CountDownLatch closed = new CountDownLatch(1);
		other.setLostServer(c -> { lost.incrementAndGet(); closed.countDown(); });
		server.close();
		// The server closes the socket, so the callback comes on another thread and the test waits
		// on the latch.
		assertTrue(closed.await(2, SECONDS));
		// The pause gives a second, unwanted callback time to happen, so a callback that fires
		// twice fails the next check.
		Thread.sleep(300);
		assertEquals(2, lost.get());
		for (DMHClient unconnected : new DMHClient[] {dmh, other})
		{
			// After the connection ends, mhgroup is empty and requests throw.
			assertEquals("", unconnected.mhgroup());
			assertThrows("No DMH server connection", () -> unconnected.Count("box"));
		}
	}

	@Test
	public void traceLinesGoToTheApplication() throws Exception
	{
		DMHClient dmh = connect();
		List<String> lines = Collections.synchronizedList(new ArrayList<String>());
		dmh.setTrace((c, text) -> lines.add(text));
		dmh.setTracebits(DMHClient.TRACE_LOGIC);
		dmh.Count("traced");
		// Setting the bits emits a line with the new value, 16 for TRACE_LOGIC.
		assertTrue(lines.toString(), lines.contains("tracing set to 16"));
		// With logic tracing on, each sync reply is traced; a box that has never had a put gives 0
		// 0 0.
		assertTrue(lines.toString(), lines.contains("sync reply is 0 0 0"));
	}

	@Test
	public void handlerCanCountAndDoXact() throws Exception
	{
		connect().Whenmsg("service", responder);
		DMHClient dmh = connect();
		// A two-second default keeps a failing inner DoXact within the three-second polls below.
		dmh.setDefaultTimeout(2);
		BlockingQueue<String> got = new LinkedBlockingQueue<String>();
		// Both sync calls are made from inside the handler, so the client has to get their replies
		// while a handler is running.
		dmh.Whenmsg("outer", (c, msg, box, replyto) -> {
			got.add(Arrays.toString(c.Count(box)));
			got.add(c.DoXact("service", msg));
		});
		dmh.Put("outer", "inner");
		// Counted while the message is in the handler: put 1, delivered 1, waiting 0.
		assertEquals("[1, 1, 0]", got.poll(3, SECONDS));
		assertEquals("re:inner", got.poll(3, SECONDS));
	}

	@Test
	public void answersServerInitiatedRequests() throws Exception
	{
		// Init blocks until the handshake ends, so it runs on this executor while the test acts as
		// the server.
		ExecutorService app = Executors.newSingleThreadExecutor();
		try (ServerSocket fake = new ServerSocket(0, 50, InetAddress.getLoopbackAddress()))
		{
			DMHClient dmh = new DMHClient();
			clients.add(dmh);
			Future<String> init = app.submit(() -> dmh.Init("localhost", fake.getLocalPort()));
			try (Socket sock = fake.accept())
			{
				// The first line is a refusal, so Init must fail with a message that ends with
				// that line.
				sock.getOutputStream().write("refused: too many clients\n".getBytes());
				init.get(2, SECONDS);
				fail("refused connection accepted");
			}
			catch (ExecutionException e) { assertTrue(e.getCause().getMessage().endsWith("refused: too many clients")); }

			init = app.submit(() -> dmh.Init("localhost", fake.getLocalPort()));
			try (Socket sock = fake.accept())
			{
				// A read times out after two seconds, so a packet that never comes fails the test
				// instead of hanging it.
				sock.setSoTimeout(2000);
				OutputStream out = sock.getOutputStream();
				DataInputStream in = new DataInputStream(sock.getInputStream());
				// a request sent right behind the status line is answered, not lost
				ByteArrayOutputStream welcome = new ByteArrayOutputStream();
				welcome.write("welcome\n".getBytes());
				StandInServer.packet_write(welcome, 'e', "expr 1+1");
				// The status line and the request go out in one write, so both can arrive in the
				// same read.
				out.write(welcome.toByteArray());
				// The client's 'x' answer and its own group query may come in either order, so
				// both packets are read and then checked with contains.
				List<List<String>> sent = Arrays.asList(Arrays.asList(StandInServer.packet_read(in)), Arrays.asList(StandInServer.packet_read(in)));
				assertTrue(sent.toString(), sent.contains(Arrays.asList("e", "set mh_group")));
				assertTrue(sent.toString(), sent.contains(Arrays.asList("x", "Java client program does not eval Tcl")));
				// The group name answers set mh_group, and a channel name answers set dp_rpcFile;
				// Init then returns the group.
				StandInServer.packet_write(out, 'r', "fake");
				assertArrayEquals(new String[] {"e", "set dp_rpcFile"}, StandInServer.packet_read(in));
				StandInServer.packet_write(out, 'r', "chan9");
				assertEquals("fake", init.get(2, SECONDS));

				StandInServer.packet_write(out, 'd', "set dp_rv [eval set __id__ {\"[dp_hostname] [pid]\"}]");
				// The client answers this 'd' command with a 'd' packet of its own, not an 'r',
				// naming its host and a fixed text.
				assertArrayEquals(new String[] {"d", "eval mh_stat_args {" + dmh.Hostname() + ":java DMH client}"}, StandInServer.packet_read(in));

				// a ping is ignored and the connection stays usable
				StandInServer.packet_write(out, 'd', "info commands mbx");
				Future<int[]> count = app.submit(() -> dmh.Count("box"));
				// The next packet read is the count request, which shows that the ping drew no
				// answer.
				assertArrayEquals(new String[] {"e", "mbx count box"}, StandInServer.packet_read(in));
				StandInServer.packet_write(out, 'r', "4 5 6");
				// The reply text 4 5 6 comes back as the array {4, 5, 6}.
				assertArrayEquals(new int[] {4, 5, 6}, count.get(2, SECONDS));
			}
		}
		finally { app.shutdownNow(); }
	}
}
