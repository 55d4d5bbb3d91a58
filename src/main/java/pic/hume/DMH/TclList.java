package pic.hume.DMH;

import java.util.ArrayList;

////////////////////////////////////////////////////////////////////////////////
//
// A Tcl list, read by the Tcl rules: elements are separated by white space,
// {...} nests and keeps its content literally, "..." and bare words take
// backslash escapes. A list that is not well formed throws.
//
////////////////////////////////////////////////////////////////////////////////

public class TclList
{
	String list;

	public TclList(String list)
	{
		this.list = list;
	}

	// the list's elements
	public String[] split() throws Exception
	{
		ArrayList<String> elements = new ArrayList<String>();
		int length = list.length();
		// Input that is only white space gives an empty array, not one empty element.
		int i = skip_space(0);

		while (i < length)
		{
			StringBuilder element = new StringBuilder();

			if (list.charAt(i) == '{')
			{
				// braces nest; a backslash keeps the next character from counting
				int depth = 1;
				for (i++; ; i++)
				{
					if (i >= length) throw new Exception("unmatched open brace in list");
					char c = list.charAt(i);
					// The backslash and the character after it are both kept, so "{a\}b}" gives
					// a\}b.
					if ((c == '\\') && (i + 1 < length)) { element.append(c); c = list.charAt(++i); }
					else if (c == '{') depth++;
					else if ((c == '}') && (--depth == 0)) break;
					element.append(c);
				}
				// Steps past the closing brace.
				i++;
			}
			else
			{
				boolean quoted = (list.charAt(i) == '"');
				if (quoted) i++;
				while (true)
				{
					if (i >= length)
					{
						if (quoted) throw new Exception("unmatched open quote in list");
						break;
					}
					char c = list.charAt(i);
					// Inside quotes white space is kept; in a bare word it ends the element.
					if (quoted ? (c == '"') : is_space(c)) break;
					if (c == '\\') i = backslash(i, element);
					else { element.append(c); i++; }
				}
				if (quoted) i++;
			}
			// Only white space or the end may follow a closing brace or quote, so {a}b throws.
			if ((i < length) && ! is_space(list.charAt(i)))
			{
				throw new Exception("list element in braces or quotes followed by \"" + list.charAt(i) + "\" instead of space");
			}
			elements.add(element.toString());
			i = skip_space(i);
		}
		return(elements.toArray(new String[0]));
	}

	// one element, or "" past the end of the list
	public String lindex(int index) throws Exception
	{
		String elements[] = split();
		// A negative index or one past the end gives "" rather than throwing.
		if ((index < 0) || (index >= elements.length)) return("");
		return(elements[index]);
	}

	boolean is_space(char c)
	{
		// Space, tab, newline, return, form feed and vertical tab.
		return(" \t\n\r\f\013".indexOf(c) >= 0);
	}

	int skip_space(int i)
	{
		while ((i < list.length()) && is_space(list.charAt(i))) i++;
		return(i);
	}

	// appends what the backslash at i stands for, returns the index after it
	int backslash(int i, StringBuilder element)
	{
		// A backslash at the very end of the list stays a literal backslash.
		if (i + 1 >= list.length())
		{
			element.append('\\');
			return(i + 1);
		}
		// Any other character after a backslash stands for itself, so \" gives a quote and "\ "
		// keeps a space in the word.
		char c = list.charAt(i + 1);
		int named = "abfnrtv".indexOf(c);
		if (named >= 0)
		{
			// Maps a, b, f, n, r, t and v by position to bell, backspace, form feed, newline,
			// return, tab and vertical tab.
			element.append("\007\b\f\n\r\t\013".charAt(named));
		}
		else if (c == '\n')
		{
			// backslash-newline and the blanks after it stand for one space
			element.append(' ');
			i += 2;
			while ((i < list.length()) && ((list.charAt(i) == ' ') || (list.charAt(i) == '\t'))) i++;
			return(i);
		}
		else element.append(c);
		return(i + 2);
	}
}
