package jet.server.util;

public class BufferManager
{
	private static final ThreadLocal buffers = new ThreadLocal();

	/**
	 * A buffer of at least size bytes that belongs to the calling thread.
	 */
	public static byte[] getThreadSpecificBuffer(int size)
	{
		byte[] buf = (byte[]) buffers.get();
		// The buffer only grows and is not cleared, so it may hold bytes from an earlier use.
		if (buf == null || buf.length < size) {
			buf = new byte[size];
			buffers.set(buf);
		}
		return buf;
	}
}
