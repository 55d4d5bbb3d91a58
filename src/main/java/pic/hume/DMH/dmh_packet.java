package pic.hume.DMH;

// one packet read from the DMH server: its type ('d', 'e', 'r' or 'x') and its text
public class dmh_packet
{
	byte token;
	String data;
}
