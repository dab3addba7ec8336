package jet.server.util;

public class HtmlEncoder
{
	/**
	 * Escapes &amp;, &lt;, &gt; and &quot; so the text shows as it is in a page.
	 */
	public static String encode(String s)
	{
		// Null stays null.
		if (s == null)
			return null;
		// Leaves room for a few escapes before the buffer has to grow.
		StringBuffer buf = new StringBuffer(s.length() + 16);
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '&': buf.append("&amp;"); break;
			case '<': buf.append("&lt;"); break;
			case '>': buf.append("&gt;"); break;
			case '"': buf.append("&quot;"); break;
			default: buf.append(c);
			}
		}
		return buf.toString();
	}
}
