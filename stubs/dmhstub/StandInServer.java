package dmhstub;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.TreeMap;

import pic.hume.DMH.DMHClient;
import pic.hume.DMH.TclList;

////////////////////////////////////////////////////////////////////////////////
//
// STAND-IN for the DMH message-hub server, which can't be had here.
// A small working server on loopback, written from what DMHClient sends and
// expects: mailboxes with put/delivered/waiting counts, delivery to the
// clients that arm a box, and the few sync requests the client makes.
//
// java -cp target/classes:target/test-classes dmhstub.StandInServer GROUP [PORT]
//
////////////////////////////////////////////////////////////////////////////////

public class StandInServer
	implements Runnable
{
	final String group;
	final ServerSocket listen;
	final List<Client> clients = new ArrayList<Client>();
	final TreeMap<String, Box> boxes = new TreeMap<String, Box>();
	int channels = 0;

	// a mailbox: its counts and its waiting {msg, replyto} pairs, first in first out
	static class Box
	{
		int put, delivered;
		LinkedList<String[]> waiting = new LinkedList<String[]>();
	}

	// one connected client
	class Client
		implements Runnable
	{
		final Socket sock;
		final String channel = "chan" + (++channels);
		final HashSet<String> armed = new HashSet<String>();
		// box -> number of the message that last delivered it to this client
		final HashMap<String, Integer> delivered_at = new HashMap<String, Integer>();
		int sent = 0;
		String identity = "";

		Client(Socket sock)
		{
			this.sock = sock;
		}

		public void run()
		{
			try
			{
				DataInputStream in = new DataInputStream(sock.getInputStream());
				while (true)
				{
					String packet[] = packet_read(in);
					synchronized(StandInServer.this)
					{
						try
						{
							String words[] = new TclList(packet[1]).split();
							if (packet[0].equals("e")) send('r', request(this, words));
							else if (packet[0].equals("d")) commands(this, words);
						}
						catch (Exception e)
						{
							if (packet[0].equals("e")) send('x', String.valueOf(e.getMessage()));
						}
					}
				}
			}
			catch (Exception closed) { }
			synchronized(StandInServer.this)
			{
				clients.remove(this);
			}
			try { sock.close(); } catch (IOException ignore) { }
		}

		void send(char type, String text) throws IOException
		{
			synchronized(sock)
			{
				packet_write(sock.getOutputStream(), type, text);
			}
		}
	}

	public StandInServer(String group, int port) throws IOException
	{
		this.group = group;
		listen = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
	}

	public int port()
	{
		return(listen.getLocalPort());
	}

	// accepts clients until closed
	public void run()
	{
		try
		{
			while (true)
			{
				Socket sock = listen.accept();
				sock.setTcpNoDelay(true);
				sock.getOutputStream().write(("connected to DMH group " + group + "\n").getBytes());
				Client client;
				synchronized(this)
				{
					client = new Client(sock);
					clients.add(client);
				}
				new Thread(client).start();
			}
		}
		catch (IOException closed) { }
	}

	// stops listening and closes every client's socket
	public synchronized void close() throws IOException
	{
		listen.close();
		for (Client client : clients) { client.sock.close(); }
	}

	// answers a sync request, or throws its error
	String request(Client client, String cmd[]) throws Exception
	{
		String line = String.join(" ", cmd);
		if (line.equals("set mh_group")) return(group);
		if (line.equals("set dp_rpcFile")) return(client.channel);
		if ((cmd.length == 3) && line.startsWith("mbx count "))
		{
			Box box = boxes.get(cmd[2]);
			if (box == null) return("0 0 0");
			return(box.put + " " + box.delivered + " " + box.waiting.size());
		}
		if (cmd[0].equals("mh_server_status"))
		{
			StringBuilder status = new StringBuilder("group " + group + " port " + port() + " clients " + clients.size());
			for (Client c : clients) { status.append("\nclient " + c.channel + " {" + c.identity + "}"); }
			for (String name : boxes.keySet())
			{
				Box box = boxes.get(name);
				status.append("\nmailbox " + name + " put " + box.put + " delivered " + box.delivered + " waiting " + box.waiting.size());
			}
			return(status.toString());
		}
		throw new Exception("invalid command name \"" + line + "\"");
	}

	// carries out async commands joined by ";"
	void commands(Client client, String words[]) throws Exception
	{
		ArrayList<String> rest = new ArrayList<String>(Arrays.asList(words));
		rest.add(";");
		for (int at; (at = rest.indexOf(";")) >= 0; rest.subList(0, at + 1).clear())
		{
			command(client, rest.subList(0, at).toArray(new String[0]));
		}
	}

	// carries out one async command; others are ignored
	void command(Client client, String cmd[]) throws Exception
	{
		String line = String.join(" ", cmd);
		if ((cmd.length == 4) && line.startsWith("mbx put ")) put(cmd[2], cmd[3], "");
		else if ((cmd.length == 5) && line.startsWith("mbx putr ")) put(cmd[2], cmd[4], cmd[3]);
		else if ((cmd.length == 3) && line.startsWith("mbx close ")) boxes.remove(cmd[2]);
		else if ((cmd.length == 2) && cmd[0].equals("mh_clientunreceive")) client.armed.remove(cmd[1]);
		else if ((cmd.length == 2) && cmd[0].equals("mh_box_flush") && boxes.containsKey(cmd[1])) boxes.get(cmd[1]).waiting.clear();
		else if ((cmd.length == 3) && line.startsWith("eval mh_stat_args ")) client.identity = cmd[2];
		else if ((cmd.length == 3) && cmd[0].equals("mh_clientrecv2"))
		{
			// a box delivered to the client after its N-th message is not armed again
			int n = Integer.parseInt(cmd[2]);
			client.armed.clear();
			for (String name : new TclList(cmd[1]).split())
			{
				Integer at = client.delivered_at.get(name);
				if ((at == null) || (at <= n)) client.armed.add(name);
			}
			for (String name : new ArrayList<String>(client.armed)) { deliver(name); }
		}
	}

	void put(String name, String msg, String replyto) throws IOException
	{
		Box box = boxes.computeIfAbsent(name, k -> new Box());
		box.put++;
		box.waiting.add(new String[] {msg, replyto});
		deliver(name);
	}

	// hands the box's first waiting message to a client that armed it, and disarms it there
	void deliver(String name) throws IOException
	{
		Box box = boxes.get(name);
		if ((box == null) || box.waiting.isEmpty()) return;
		for (Client client : clients)
		{
			if (client.armed.remove(name))
			{
				String m[] = box.waiting.removeFirst();
				box.delivered++;
				client.delivered_at.put(name, ++client.sent);
				client.send('d', "mhc_inbound_msg {{" + name + "} {" + m[0] + "} {" + m[1] + "}}");
				return;
			}
		}
	}

	// packet framing: 'o' 0xEE 0xDD 0xCC, big-endian total length, type, space, text
	public static void packet_write(OutputStream out, char type, String text) throws IOException
	{
		byte data[] = (type + " " + text).getBytes();
		int len = 8 + data.length;
		byte packet[] = new byte[len];
		byte hdr[] = {'o', (byte)0xEE, (byte)0xDD, (byte)0xCC, (byte)(len >> 24), (byte)(len >> 16), (byte)(len >> 8), (byte)len};
		System.arraycopy(hdr, 0, packet, 0, 8);
		System.arraycopy(data, 0, packet, 8, data.length);
		out.write(packet);
		out.flush();
	}

	// reads one packet as {type, text}
	public static String[] packet_read(DataInputStream in) throws IOException
	{
		byte hdr[] = new byte[8];
		in.readFully(hdr);
		if ((hdr[0] != 'o') || (hdr[1] != (byte)0xEE) || (hdr[2] != (byte)0xDD) || (hdr[3] != (byte)0xCC))
		{
			throw new IOException("improper packet header");
		}
		int len = ((hdr[4] & 0xff) << 24) | ((hdr[5] & 0xff) << 16) | ((hdr[6] & 0xff) << 8) | (hdr[7] & 0xff);
		byte data[] = new byte[len - 8];
		in.readFully(data);
		return(new String[] {new String(data, 0, 1), new String(data, 2, data.length - 2)});
	}

	public static void main(String args[]) throws Exception
	{
		int port = (args.length > 1) ? Integer.parseInt(args[1]) : new DMHClient().GroupnamePort(args[0]);
		StandInServer server = new StandInServer(args[0], port);
		System.out.println("DMH stand-in server for group " + args[0] + " on port " + server.port());
		server.run();
	}
}
