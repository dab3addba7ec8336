package server.servlet.util;

/**
 * Character classes of US-ASCII bytes.
 */
public class Ascii
{
	/**
	 * Takes an int so that a byte value or -1 read from a stream can be passed; anything but an
	 * ASCII letter gives false.
	 */
	public static boolean isAlpha(int c)
	{
		return (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z');
	}

	public static boolean isDigit(int c)
	{
		return c >= '0' && c <= '9';
	}

	/** Space, tab, CR and LF. */
	public static boolean isWhite(int c)
	{
		return c == ' ' || c == '\t' || c == '\r' || c == '\n';
	}
}
