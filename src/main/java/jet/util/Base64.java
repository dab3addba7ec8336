package jet.util;

import java.io.IOException;

/**
 * Base64 decoding of the credentials sent in an Authorization header.
 */
public class Base64
{
	public static byte[] decode(String s) throws IOException
	{
		try {
			// The MIME decoder skips characters outside the alphabet, such as line breaks; other
			// bad input becomes an IOException.
			return java.util.Base64.getMimeDecoder().decode(s);
		} catch (IllegalArgumentException e) {
			throw new IOException(e.getMessage());
		}
	}
}
