package jet.cs;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;

/**
 * Character set helpers for request URLs.
 */
public class CSUtil
{
	/**
	 * The encoding of escaped URL bytes, from the system property url.encoding; null when it is
	 * not set.
	 */
	public static String getUrlEncoding()
	{
		return System.getProperty("url.encoding");
	}

	/**
	 * Decodes each %XX escape to its byte and reads the bytes in the URL encoding, UTF-8 when
	 * none is set. A '%' that is not followed by two hex digits is kept as it is.
	 */
	public static String convertEscapes(String s)
	{
		if (s == null || s.indexOf('%') < 0)
			return s;
		String enc = getUrlEncoding() != null ? getUrlEncoding() : "UTF-8";
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream(s.length());
			for (int i = 0; i < s.length(); i++) {
				char c = s.charAt(i);
				// A '%' needs two more characters after it, so "%4" at the end stays literal; hi
				// is -1 for any character that is not a hex digit.
				int hi = c == '%' && i + 2 < s.length() ? Character.digit(s.charAt(i + 1), 16) : -1;
				int lo = hi >= 0 ? Character.digit(s.charAt(i + 2), 16) : -1;
				if (lo >= 0) {
					// E.g. "%C3%A9" writes the two bytes 0xC3 and 0xA9, which UTF-8 reads as one
					// character.
					out.write(hi * 16 + lo);
					i += 2;
				} else {
					// Plain characters are encoded in the same encoding, so that they and the
					// escaped bytes are read back together.
					byte[] b = String.valueOf(c).getBytes(enc);
					out.write(b, 0, b.length);
				}
			}
			return new String(out.toByteArray(), enc);
		} catch (UnsupportedEncodingException e) {
			// An unknown encoding name returns the input unchanged, escapes and all.
			return s;
		}
	}
}
