package server.servlet.http;

import java.io.IOException;
import java.io.OutputStream;

/**
 * A span of bytes within a buffer that is shared, not copied.
 */
public class MessageBytes
{
	/**
	 * Not copied: later changes to the shared buffer show through, and the span must stay within
	 * it.
	 */
	private byte[] bytes;
	private int offset;
	private int length;

	public void reset()
	{
		bytes = null;
		offset = 0;
		length = 0;
	}

	public void setBytes(byte[] bytes, int offset, int length)
	{
		this.bytes = bytes;
		this.offset = offset;
		this.length = length;
	}

	public byte[] getBytes()
	{
		return bytes;
	}

	public int getOffset()
	{
		return offset;
	}

	public int getLength()
	{
		return length;
	}

	public boolean isSet()
	{
		// True even for an empty span; only reset or a null buffer unsets it.
		return bytes != null;
	}

	/**
	 * The bytes read as ISO-8859-1; null when unset.
	 */
	public String toString()
	{
		if (bytes == null)
			return null;
		try
		{
			// ISO-8859-1 maps each byte to the char of the same value, so no byte is lost.
			return new String(bytes, offset, length, "ISO-8859-1");
		}
		catch (java.io.UnsupportedEncodingException e)
		{
			return new String(bytes, offset, length);
		}
	}

	public void write(OutputStream out) throws IOException
	{
		if (bytes != null)
			out.write(bytes, offset, length);
	}
}
