package server.servlet.http;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.SocketException;

import javax.servlet.ServletInputStream;

/**
 * Servlet input stream over a connection, optionally limited to a content
 * length.
 * 
 */

class HttpInputStream extends ServletInputStream {
	private InputStream iStream;

	/**
	 * Bytes taken since the last setLimit. Both consumed and limit are reset by next().
	 */
	private int consumed;

	/**
	 * A limit of -1 means no limit, so reads go straight through to the connection.
	 */
	private int limit = -1;

	public HttpInputStream() {
	}

	public HttpInputStream(InputStream in) {
		iStream = new BufferedInputStream(in);
	}

	/**
	 * Sets the content length limit for this input stream. read or skip will
	 * consume no more than len bytes.
	 * 
	 * 
	 * @param len
	 */

	void setLimit(int len) {
		consumed = 0;
		limit = len;
	}

	/**
	 * Reads one byte, honouring the content length limit.
	 */
	public int read() throws IOException {
		if (limit != -1) {
			if (consumed >= limit)
				return -1;
			consumed++;
			try {
				return iStream.read();
			} catch (SocketException se) {
				String message = se.getMessage();
				// A connection reset or socket closed counts as end of stream. Any other
				// SocketException is rethrown, and one with a null message is also treated as end
				// of stream.
				if (message != null
						&& message.indexOf("Connection reset") < 0
						&& message.indexOf("socket closed") < 0)
					throw se;
				else
					return -1;
			}
		}
		try {
			return iStream.read();
		} catch (SocketException se) {
			String message = se.getMessage();
			if (message != null
					&& message.indexOf("Connection reset") < 0
					&& message.indexOf("socket closed") < 0)
				throw se;
			else
				return -1;
		}
	}

	/**
	 * Overrides the "read" method of its super class.
	 */

	public int read(byte[] buf) throws IOException {
		return read(buf, 0, buf.length);
	}

	/**
	 * Overrides the "read" method of its super class.
	 */

	public int read(byte[] buf, int offset, int length) throws IOException {
		int len = length;
		int off = offset;
		if (limit != -1) {
			if (consumed == limit)
				return -1;
			// The read is clamped so it never goes past the limit. For example, with limit 100,
			// consumed 90 and len 50, only 10 bytes are asked for.
			if (consumed + len > limit)
				len = limit - consumed;
			int read = -1;
			try {
				read = iStream.read(buf, off, len);
			} catch (SocketException se) {
				String message = se.getMessage();
				if (message != null
						&& message.indexOf("Connection reset") < 0
						&& message.indexOf("socket closed") < 0)
					throw se;
			}
			if (read < 0)
				return -1;
			if (read > 0) {
				consumed = consumed + read;
				off = off + read;
			}
			int i = 0;
			// The loop keeps reading until the request is filled, trying at most 1000 more reads.
			// It returns the bytes gathered; a first read at the end of the stream has returned -1
			// above.
			while (i < 1000 && read < len) {
				len = len - read;
				try {
					read = iStream.read(buf, off, len);
				} catch (SocketException se) {
					String message = se.getMessage();
					// A null message, like a reset or closed socket, ends the read.
					if (message == null || message.indexOf("Connection reset") >= 0
							|| message.indexOf("socket closed") >= 0)
						read = -1;
					else
						throw se;
				}
				if (read <= 0)
					break;
				consumed = consumed + read;
				off = off + read;
				i++;
			}
			return (off - offset);
		}
		try {
			return iStream.read(buf, off, len);
		} catch (SocketException se) {
			String message = se.getMessage();
			if (message != null
					&& message.indexOf("Connection reset") < 0
					&& message.indexOf("socket closed") < 0)
				throw se;
			else
				return -1;
		}
	}

	/**
	 * This method is significant in persistent connections processing. Shall
	 * call this method before start processing one client request.
	 * 
	 * @param is
	 */

	public void init(InputStream is) {
		iStream = new BufferedInputStream(is);
		next();
	}

	/**
	 * end of the connection just release the resources
	 */

	public void resets() {
		iStream = null;
		next();
	}

	/**
	 * This method is significant in persistent connection processing. call this
	 * for each request so can prepare for next request.
	 */

	public void next() {
		limit = -1;
		consumed = 0;
	}

	/**
	 * Ensure all input is consumed.
	 * 
	 * 
	 * @exception IOException
	 *                on input read error.
	 */

	public void finish() throws IOException {

		// Unread body bytes are skipped, so the next request on a persistent connection starts at
		// its own first byte. skip may skip fewer bytes than asked, so it is repeated.
		if (limit > 0 && consumed < limit) {
			try {
				long left = limit - consumed;
				for (long skipped; left > 0 && (skipped = iStream.skip(left)) > 0;)
					left -= skipped;
			} catch (SocketException se) {
				String message = se.getMessage();
				if (message != null
						&& message.indexOf("Connection reset") < 0
						&& message.indexOf("socket closed") < 0)
					throw se;
			}
		}
	}
}
