package pic.hume.DMH;

// outcome of a synchronous request: rc is 0 for a good reply, nonzero for an error
public class tcl_result
{
	int rc;
	String result;
}
