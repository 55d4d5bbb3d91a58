package pic.hume.DMH;

import java.net.InetAddress;

// this machine's host name, or "localhost" where it can't be found
public class hostname
{
	public String toString()
	{
		// Any failure, not only an unknown host, falls back to "localhost".
		try { return(InetAddress.getLocalHost().getHostName()); }
		catch (Exception e) { return("localhost"); }
	}
}
