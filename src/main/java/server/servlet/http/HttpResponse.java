package server.servlet.http;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.Locale;
import java.util.Vector;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletResponse;

import jet.server.log.ServiceLogger;

import server.servlet.ServletConnection;

/**
 * The response to a request on a connection. One instance serves every request of every
 * connection of its handler: init once per connection, next once per request, finish after it.
 * The body is buffered; until the protocol is set, as for HTTP/0.9, only the body is sent.
 */
public class HttpResponse implements HttpServletResponse
{
	/** The writer charset when the content type names none; null means ISO-8859-1. */
	public static String outputEncoding;

	/**
	 * Created once and handed out for every request, so it must not hold per-request state.
	 */
	private OutputStream out;
	private ServletOutputStream body = new BodyStream();
	private PrintWriter writer;
	/**
	 * Default 8192 bytes; setBufferSize replaces it only before any body byte is buffered or the
	 * head is sent.
	 */
	private byte[] buffer = new byte[8192];
	private int count;
	private HttpDate date = new HttpDate();

	private String protocol;
	private int status;
	private Vector headerNames = new Vector();
	private Vector headerValues = new Vector();
	private Vector cookies = new Vector();
	private String contentType;
	/**
	 * -1 while the body length is unknown; reset sets it back to -1.
	 */
	private int contentLength;
	private Locale locale;
	private boolean keepAlive;
	private boolean committed;
	/**
	 * Set once the body has ended; writeBody then drops further bytes and finish does nothing.
	 */
	private boolean finished;
	private int requests;
	private int entityBytes;
	private int totalBytes;

	public void init(ServletConnection conn) throws IOException
	{
		// Head and body both pass through this buffered stream; flush pushes them on to the
		// connection.
		out = new BufferedOutputStream(conn.getOutputStream());
		requests = 0;
	}

	public void next()
	{
		requests++;
		protocol = null;
		keepAlive = false;
		// Cleared before reset, which calls resetBuffer and would throw if the previous response
		// were still marked committed.
		committed = false;
		finished = false;
		entityBytes = 0;
		totalBytes = 0;
		reset();
	}

	public void setProtocol(String protocol)
	{
		this.protocol = protocol;
	}

	/**
	 * Logs how many requests this connection has carried.
	 */
	public void printKeepAlive()
	{
		ServiceLogger.logDebug(6680039, String.valueOf(requests), 6);
	}

	public void setKeepAlive(boolean keepAlive)
	{
		this.keepAlive = keepAlive;
	}

	public boolean getKeepAlive()
	{
		return keepAlive;
	}

	public int getStatus()
	{
		return status;
	}

	/** Body bytes sent. */
	public int getEntityBytes()
	{
		return entityBytes;
	}

	/** All bytes sent for this response, head included; 0 while nothing is sent. */
	public int getTotalBytes()
	{
		return totalBytes;
	}

	/**
	 * Sends the head if it is not sent yet, then the buffered body. A body that is all buffered
	 * by now is sent with its length, so the connection can carry the next request.
	 */
	public void finish() throws IOException
	{
		if (finished)
			return;
		// Characters still held by the writer must reach the body buffer before its count is taken
		// as the length.
		if (writer != null)
			writer.flush();
		// Only a body that never overflowed the buffer gets a length: "hello" buffered whole gives
		// Content-Length: 5.
		if (!committed && contentLength < 0)
			contentLength = count;
		flush();
		finished = true;
	}

	/**
	 * Commits the head and sends the buffer. A head sent before the body's length is known
	 * ends the body with the connection.
	 */
	private void flush() throws IOException
	{
		if (!committed)
		{
			// Without a length the client can only find the body's end when the connection closes.
			if (contentLength < 0)
				keepAlive = false;
			sendHead();
		}
		if (count > 0)
		{
			out.write(buffer, 0, count);
			entityBytes += count;
			totalBytes += count;
			count = 0;
		}
		out.flush();
	}

	private void sendHead() throws IOException
	{
		// Set even when no head is written, so a protocol-less response counts as committed too.
		committed = true;
		if (protocol == null)
			return;
		StringBuffer head = new StringBuffer(256);
		head.append(protocol).append(' ').append(status).append(' ').append(getReason(status));
		head.append("\r\nDate: ").append(formatDate(System.currentTimeMillis()));
		for (int i = 0; i < headerNames.size(); i++)
			head.append("\r\n").append(headerNames.elementAt(i)).append(": ").append(headerValues.elementAt(i));
		if (contentType != null)
			head.append("\r\nContent-Type: ").append(contentType);
		// A 304 never carries Content-Length, even when a length was set.
		if (contentLength >= 0 && status != SC_NOT_MODIFIED)
			head.append("\r\nContent-Length: ").append(contentLength);
		for (int i = 0; i < cookies.size(); i++)
			head.append("\r\nSet-Cookie: ").append(cookieText((Cookie)cookies.elementAt(i)));
		if (!keepAlive)
			head.append("\r\nConnection: close");
		head.append("\r\n\r\n");
		byte[] bytes = head.toString().getBytes("ISO-8859-1");
		out.write(bytes);
		totalBytes += bytes.length;
	}

	private String cookieText(Cookie cookie)
	{
		StringBuffer text = new StringBuffer(cookie.getName()).append('=');
		if (cookie.getValue() != null)
			text.append(cookie.getValue());
		if (cookie.getDomain() != null)
			text.append("; Domain=").append(cookie.getDomain());
		if (cookie.getPath() != null)
			text.append("; Path=").append(cookie.getPath());
		// A negative max age gives no Expires, so the cookie lasts the session; 0 expires it now.
		// The long multiply keeps large ages from overflowing int.
		if (cookie.getMaxAge() >= 0)
			text.append("; Expires=").append(formatDate(System.currentTimeMillis() + cookie.getMaxAge() * 1000L));
		if (cookie.getSecure())
			text.append("; Secure");
		return text.toString();
	}

	private String formatDate(long time)
	{
		// 29 bytes holds the fixed-width date text: day name, day, month, year, time and zone
		// always take 29 characters.
		byte[] bytes = new byte[29];
		date.setTime(time);
		// The hibyte-0 String constructor maps each byte to the char of the same value.
		return new String(bytes, 0, 0, date.getBytes(bytes, 0, bytes.length));
	}

	private static String getReason(int status)
	{
		switch (status)
		{
		case SC_OK: return "OK";
		case SC_MOVED_TEMPORARILY: return "Moved Temporarily";
		case SC_NOT_MODIFIED: return "Not Modified";
		case SC_BAD_REQUEST: return "Bad Request";
		case SC_UNAUTHORIZED: return "Unauthorized";
		case SC_FORBIDDEN: return "Forbidden";
		case SC_NOT_FOUND: return "Not Found";
		case SC_METHOD_NOT_ALLOWED: return "Method Not Allowed";
		case SC_INTERNAL_SERVER_ERROR: return "Internal Server Error";
		case SC_SERVICE_UNAVAILABLE: return "Service Unavailable";
		case SC_HTTP_VERSION_NOT_SUPPORTED: return "HTTP Version Not Supported";
		// Codes not listed get a generic phrase: below 400 "OK", otherwise "Error".
		default: return status < 400 ? "OK" : "Error";
		}
	}

	/**
	 * Body bytes are buffered. When the buffer would overflow it is sent first, and a write
	 * larger than the buffer goes straight out. Writes after the body has ended are dropped.
	 */
	private void writeBody(byte[] bytes, int off, int len) throws IOException
	{
		if (finished)
			return;
		// With 8192 bytes, count 8000 plus a write of 500 sends the 8000 first; that flush commits
		// the head, without a length unless one was set.
		if (count + len > buffer.length)
		{
			flush();
			// After the flush the buffer is empty, so only a write larger than the whole buffer
			// bypasses it; the order on the wire is kept.
			if (len > buffer.length)
			{
				out.write(bytes, off, len);
				entityBytes += len;
				totalBytes += len;
				return;
			}
		}
		System.arraycopy(bytes, off, buffer, count, len);
		count += len;
	}

	/**
	 * The body stream. Its flush leaves the body buffered, and its close ends this response's
	 * body, never the connection.
	 */
	private class BodyStream extends ServletOutputStream
	{
		public void write(int b) throws IOException
		{
			writeBody(new byte[] { (byte)b }, 0, 1);
		}

		public void write(byte[] bytes, int off, int len) throws IOException
		{
			writeBody(bytes, off, len);
		}

		public void close() throws IOException
		{
			// Ends this request's body; the connection stream stays open for the next request.
			finish();
		}
	}

	public void sendError(int sc) throws IOException
	{
		sendError(sc, getReason(sc));
	}

	/**
	 * Drops what is buffered and sends at once a whole page naming the error.
	 */
	public void sendError(int sc, String msg) throws IOException
	{
		// Throws IllegalStateException once committed, so the page can only replace a body not yet
		// sent. Headers and cookies set earlier stay.
		resetBuffer();
		String error = sc + " " + getReason(sc);
		String page = "<html><head><title>" + error + "</title></head>\n<h1>" + error
				+ "</h1><body>\n<pre>\n" + msg + "\n</pre>\n<p></body></html>\n";
		byte[] bytes = page.getBytes("ISO-8859-1");
		// Dropped so finish does not flush earlier writer text after the page.
		writer = null;
		status = sc;
		contentType = "text/html";
		// With the length known, the connection can stay open after the error.
		contentLength = bytes.length;
		writeBody(bytes, 0, bytes.length);
		finish();
	}

	public void sendRedirect(String location) throws IOException
	{
		// The redirect has no body; finish then sends Content-Length: 0 unless a length was set.
		resetBuffer();
		status = SC_MOVED_TEMPORARILY;
		setHeader("Location", location);
		finish();
	}

	public void setStatus(int sc)
	{
		status = sc;
	}

	public void setStatus(int sc, String sm)
	{
		setStatus(sc);
	}

	public void setHeader(String name, String value)
	{
		// Content-Type and Content-Length live in fields, not in the header list, so the head
		// writes each once. A non-numeric length throws NumberFormatException.
		if (name.equalsIgnoreCase("Content-Type"))
		{
			setContentType(value);
			return;
		}
		if (name.equalsIgnoreCase("Content-Length"))
		{
			setContentLength(Integer.parseInt(value));
			return;
		}
		// Walks backwards so a removal does not shift entries still to be checked; every
		// case-insensitive match is removed.
		for (int i = headerNames.size() - 1; i >= 0; i--)
		{
			if (((String)headerNames.elementAt(i)).equalsIgnoreCase(name))
			{
				headerNames.removeElementAt(i);
				headerValues.removeElementAt(i);
			}
		}
		addHeader(name, value);
	}

	public void addHeader(String name, String value)
	{
		headerNames.addElement(name);
		headerValues.addElement(value);
	}

	public void setIntHeader(String name, int value)
	{
		setHeader(name, String.valueOf(value));
	}

	public void addIntHeader(String name, int value)
	{
		addHeader(name, String.valueOf(value));
	}

	public void setDateHeader(String name, long value)
	{
		setHeader(name, formatDate(value));
	}

	public void addDateHeader(String name, long value)
	{
		addHeader(name, formatDate(value));
	}

	public boolean containsHeader(String name)
	{
		for (int i = 0; i < headerNames.size(); i++)
			if (((String)headerNames.elementAt(i)).equalsIgnoreCase(name))
				return true;
		return false;
	}

	public void addCookie(Cookie cookie)
	{
		cookies.addElement(cookie);
	}

	public void setContentType(String type)
	{
		contentType = type;
	}

	public void setContentLength(int len)
	{
		contentLength = len;
	}

	/**
	 * The charset named by the content type, else the output encoding, else ISO-8859-1.
	 */
	public String getCharacterEncoding()
	{
		// The search is case-insensitive, and the rest of the type after "charset=" is the name:
		// "text/html; charset=UTF-8" gives "UTF-8".
		int charset = contentType == null ? -1 : contentType.toLowerCase().indexOf("charset=");
		if (charset >= 0)
			return contentType.substring(charset + 8).trim();
		return outputEncoding != null ? outputEncoding : "ISO-8859-1";
	}

	public ServletOutputStream getOutputStream() throws IOException
	{
		return body;
	}

	public PrintWriter getWriter() throws IOException
	{
		if (writer == null)
			writer = new PrintWriter(new OutputStreamWriter(body, getCharacterEncoding()));
		return writer;
	}

	public void setBufferSize(int size)
	{
		if (committed || count > 0)
			throw new IllegalStateException("Buffer size set after the body was written");
		buffer = new byte[size];
	}

	public int getBufferSize()
	{
		return buffer.length;
	}

	public void flushBuffer() throws IOException
	{
		if (writer != null)
			writer.flush();
		flush();
	}

	public void resetBuffer()
	{
		if (committed)
			throw new IllegalStateException("Response already committed");
		count = 0;
	}

	public boolean isCommitted()
	{
		return committed;
	}

	/**
	 * Clears the status, headers, cookies and buffered body.
	 */
	public void reset()
	{
		resetBuffer();
		status = SC_OK;
		headerNames.removeAllElements();
		headerValues.removeAllElements();
		cookies.removeAllElements();
		contentType = null;
		contentLength = -1;
		locale = null;
		writer = null;
	}

	public void setLocale(Locale locale)
	{
		this.locale = locale;
	}

	public Locale getLocale()
	{
		// Without setLocale, the JVM default locale is reported.
		return locale != null ? locale : Locale.getDefault();
	}

	public String encodeURL(String url)
	{
		return url;
	}

	public String encodeRedirectURL(String url)
	{
		return url;
	}

	public String encodeUrl(String url)
	{
		return url;
	}

	public String encodeRedirectUrl(String url)
	{
		return url;
	}
}
