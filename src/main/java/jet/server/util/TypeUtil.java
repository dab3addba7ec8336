package jet.server.util;

import java.util.StringTokenizer;

public class TypeUtil
{
	/**
	 * Splits s at any of the delimiter characters; empty tokens are dropped.
	 */
	public static String[] stringToArray(String s, String delims)
	{
		// Each delimiter is a single character, not a string to match: "a,,b" with "," gives {"a",
		// "b"}.
		StringTokenizer st = new StringTokenizer(s, delims);
		String[] result = new String[st.countTokens()];
		for (int i = 0; i < result.length; i++)
			result[i] = st.nextToken();
		return result;
	}

	/**
	 * Writes the decimal digits of value into buf at off and returns their count.
	 */
	public static int intGetBytes(int value, byte[] buf, int off)
	{
		String digits = String.valueOf(value);
		for (int i = 0; i < digits.length(); i++)
			buf[off + i] = (byte) digits.charAt(i);
		return digits.length();
	}
}
