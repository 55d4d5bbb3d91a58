package pic.hume.DMH;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;

public class TclListTest
{
	@Test
	public void splitsByTclListRules() throws Exception
	{
		// braces nest and keep their content literally, empty elements stay
		assertArrayEquals(new String[] {"box", "a {b c} \\n d", ""},
			new TclList(" {box}\t{a {b c} \\n d}  {} ").split());
		// quotes and bare words take backslash escapes
		assertArrayEquals(new String[] {"say \"hi\"\tnow", "x y", "1\n2", "a b"},
			new TclList("\"say \\\"hi\\\"\\tnow\" x\\ y 1\\n2 a\\\n   b").split());
		// a backslash keeps a brace from counting
		assertArrayEquals(new String[] {"a\\}b"}, new TclList("{a\\}b}").split());
		// White space alone gives no elements at all.
		assertEquals(0, new TclList("  ").split().length);
		assertEquals("2", new TclList("1 2 3").lindex(1));
		// Index 3 is past the end of three elements and gives "".
		assertEquals("", new TclList("1 2 3").lindex(3));

		// An unclosed brace or quote, and text right after a closing brace or quote, must all
		// throw.
		for (String malformed : new String[] {"{a b", "\"a b", "{a}b", "\"a\"b"})
		{
			try
			{
				new TclList(malformed).split();
				fail("accepted malformed list " + malformed);
			}
			catch (Exception expected) { }
		}
	}
}
