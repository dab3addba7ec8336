/*
 * Implements the servlet request over a handler's connection. init binds the connection's input
 * stream, next parses the request line and headers into parallel name and value lists, and finish
 * is called on the stream after each request. Headers, cookies, locales and dates are parsed from
 * those lists on each call, while parameters are parsed once per request and cached. Sessions come
 * from the shared context given to setSessionContext, and a new session's cookie is added to the
 * response given to setResponse, so both setters must run before getSession. Server port, remote
 * address and real paths are taken from the connection.
 */
package server.servlet.http;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.security.Principal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.TimeZone;
import java.util.Vector;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletInputStream;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import jet.cs.CSUtil;

import server.servlet.ServletConnection;

/**
 * A request read from a connection. One instance serves every request of every connection of
 * its handler: init once per connection, next once per request, finish after it.
 */
public class HttpRequest implements HttpServletRequest
{
	/**
	 * Cookie that carries the session id both ways: getRequestedSessionId reads it and getSession
	 * sets it on new sessions.
	 */
	private static final String SESSION_COOKIE = "JSESSIONID";

	/** RFC 1123, RFC 850 and asctime dates. */
	private static final String[] DATE_FORMATS = {
		"EEE, dd MMM yyyy HH:mm:ss zzz", "EEEE, dd-MMM-yy HH:mm:ss zzz", "EEE MMM d HH:mm:ss yyyy"
	};

	/**
	 * Replaced by init for each connection; the server-side accessors delegate to it.
	 */
	private ServletConnection conn;
	/**
	 * Reused for every request: init attaches it to the connection's stream and next readies it
	 * for the next message.
	 */
	private HttpInputStream in = new HttpInputStream();
	/**
	 * Reset before each parse in next; method, protocol, path and query all come from it.
	 */
	private HttpRequestLine line = new HttpRequestLine();
	/**
	 * Scratch space for readHeaderLine; a header longer than 512 bytes is read in several chunks.
	 */
	private byte[] buf = new byte[512];
	private SessionContextImpl sessionContext;
	private HttpResponse response;

	/**
	 * Parallel lists: the name at index i belongs to the value at the same index, and repeated
	 * headers are kept in arrival order.
	 */
	private Vector headerNames = new Vector();
	private Vector headerValues = new Vector();
	/**
	 * Set by next from the protocol; 0 with minor 9 stands for a simple HTTP/0.9 request or an
	 * unreadable version.
	 */
	private int majorVersion;
	private int minorVersion;
	private String servletPath;
	private String pathInfo;
	private String remoteUser;
	private String characterEncoding;
	private Hashtable attributes = new Hashtable();
	/**
	 * Null until the first parameter call of each request, then the cached name to String[] table.
	 */
	private Hashtable parameters;
	/**
	 * The session found or made during this request; next clears it, so a session never carries
	 * over to the following request.
	 */
	private HttpSessionImpl session;

	public HttpRequest(ServletConnection conn)
	{
		this.conn = conn;
	}

	public void setSessionContext(SessionContextImpl sessionContext)
	{
		this.sessionContext = sessionContext;
	}

	public void setResponse(HttpResponse response)
	{
		this.response = response;
	}

	/**
	 * Called once per connection, before the first next.
	 */
	public void init(ServletConnection conn) throws IOException
	{
		this.conn = conn;
		in.init(conn.getInputStream());
	}

	/**
	 * Reads the next request line and, for a full request, its headers, and limits the body to
	 * its Content-Length. Returns false at end of stream or on a request line that is rejected.
	 */
	public boolean next() throws IOException
	{
		// Every per-request field is reset here because the same object serves all requests on the
		// connection.
		headerNames.removeAllElements();
		headerValues.removeAllElements();
		attributes.clear();
		parameters = null;
		session = null;
		servletPath = null;
		pathInfo = null;
		remoteUser = null;
		characterEncoding = null;
		majorVersion = 0;
		minorVersion = 9;
		in.next();
		line.reset();
		try
		{
			if (!line.parse(in))
				return false;
		}
		catch (IllegalArgumentException e)
		{
			// A malformed request line ends the connection the same way as end of stream.
			return false;
		}
		// Only a full request, one with a protocol, has a version and headers; a simple request
		// keeps version 0.9 and no headers.
		if (line.isFullRequest())
		{
			String protocol = getProtocol();
			int dot = protocol.indexOf('.');
			try
			{
				// For "HTTP/1.1" the dot is at 6, so major is substring 5 to 6, giving 1, and
				// minor is 1; "HTTP/.9" has its dot at 5 and keeps 0.9.
				if (protocol.startsWith("HTTP/") && dot > 5)
				{
					majorVersion = Integer.parseInt(protocol.substring(5, dot));
					minorVersion = Integer.parseInt(protocol.substring(dot + 1));
				}
			}
			catch (NumberFormatException e)
			{
				// A non-numeric version counts as 0, so getKeepAlive then closes the connection.
				majorVersion = 0;
			}
			String header;
			// The blank line that ends the headers comes back as an empty string; null means the
			// stream ended first.
			while ((header = readHeaderLine()) != null && header.length() > 0)
			{
				int colon = header.indexOf(':');
				// A line with no colon, or one that starts with it, is skipped.
				if (colon > 0)
				{
					headerNames.addElement(header.substring(0, colon).trim());
					headerValues.addElement(header.substring(colon + 1).trim());
				}
			}
		}
		// A missing or invalid Content-Length gives -1, clamped to 0, so such a request has no
		// readable body.
		in.setLimit(Math.max(getContentLength(), 0));
		return true;
	}

	/**
	 * One header line without its line end; null at end of stream.
	 */
	private String readHeaderLine() throws IOException
	{
		StringBuffer text = new StringBuffer();
		int n;
		// Loops because readLine stops when the buffer fills; a chunk ending in '\n' completes the
		// line. ISO-8859-1 maps each byte to one char, so chunks join without splitting
		// characters.
		while ((n = in.readLine(buf, 0, buf.length)) > 0)
		{
			text.append(new String(buf, 0, n, "ISO-8859-1"));
			if (buf[n - 1] == '\n')
				break;
		}
		// Null only when nothing was read before end of stream; a partial last line is still
		// returned.
		if (n < 0 && text.length() == 0)
			return null;
		int end = text.length();
		// Strips both CRLF and bare LF endings.
		while (end > 0 && (text.charAt(end - 1) == '\n' || text.charAt(end - 1) == '\r'))
			end--;
		return text.substring(0, end);
	}

	public void finish() throws IOException
	{
		in.finish();
	}

	public int getMajorVersion()
	{
		return majorVersion;
	}

	/**
	 * HTTP/1.1 keeps the connection unless "Connection: close" is sent, HTTP/1.0 only with
	 * "Connection: keep-alive", HTTP/0.9 never.
	 */
	public boolean getKeepAlive()
	{
		String connection = getHeader("Connection");
		// E.g. HTTP/1.1 with no Connection header keeps the connection, while HTTP/1.0 with none
		// closes it.
		if (majorVersion == 1 && minorVersion >= 1)
			return connection == null || !connection.equalsIgnoreCase("close");
		if (majorVersion == 1)
			return "keep-alive".equalsIgnoreCase(connection);
		return false;
	}

	public MessageBytes getRequestPath()
	{
		return line.getRequestPath();
	}

	public MessageBytes getRequestLine()
	{
		return line.getRequestLine();
	}

	public void setServletPath(String servletPath)
	{
		this.servletPath = servletPath;
	}

	public void setServletPath(byte[] bytes, int off, int len)
	{
		// The String constructor with high byte 0 turns each byte into the char of the same value,
		// as ISO-8859-1 does.
		setServletPath(new String(bytes, 0, off, len));
	}

	public void setPathInfo(String pathInfo)
	{
		this.pathInfo = pathInfo;
	}

	public void setPathInfo(byte[] bytes, int off, int len)
	{
		setPathInfo(new String(bytes, 0, off, len));
	}

	public void setRemoteUser(String remoteUser)
	{
		this.remoteUser = remoteUser;
	}

	public HttpSession getSession()
	{
		return getSession(true);
	}

	/**
	 * The session named by the JSESSIONID cookie; else, when create is set, a new session whose
	 * cookie goes out with the response.
	 */
	public HttpSession getSession(boolean create)
	{
		// Kept for the rest of the request while still valid; an invalidated session leads to a
		// fresh lookup.
		if (session != null && session.isValid())
			return session;
		String id = getRequestedSessionId();
		// The cookie id is looked up in the shared context; an id the context does not return
		// counts as absent.
		HttpSessionImpl found = id == null ? null : (HttpSessionImpl)sessionContext.getSession(id);
		if (found != null)
		{
			// A session returned by the context was made by an earlier request, so it is no longer
			// new; its access time is refreshed.
			found.setNew(false);
			found.setLastAccessedTime();
			session = found;
		}
		else if (create)
		{
			// The cookie starts with an empty value and is handed to the new session before it is
			// added to the response.
			Cookie cookie = new Cookie(SESSION_COOKIE, "");
			cookie.setPath("/");
			session = new HttpSessionImpl(sessionContext, cookie);
			response.addCookie(cookie);
		}
		return session;
	}

	public String getRequestedSessionId()
	{
		Cookie[] cookies = getCookies();
		// The first JSESSIONID cookie wins when several are sent.
		for (int i = 0; cookies != null && i < cookies.length; i++)
			if (cookies[i].getName().equals(SESSION_COOKIE))
				return cookies[i].getValue();
		return null;
	}

	public boolean isRequestedSessionIdValid()
	{
		String id = getRequestedSessionId();
		return id != null && sessionContext.getSession(id) != null;
	}

	public boolean isRequestedSessionIdFromCookie()
	{
		return getRequestedSessionId() != null;
	}

	public boolean isRequestedSessionIdFromURL()
	{
		// Session ids are only taken from cookies, never from rewritten URLs.
		return false;
	}

	public boolean isRequestedSessionIdFromUrl()
	{
		return isRequestedSessionIdFromURL();
	}

	public Cookie[] getCookies()
	{
		Vector cookies = new Vector();
		Enumeration values = getHeaders("Cookie");
		while (values.hasMoreElements())
		{
			// Both ';' and ',' separate pairs, so "a=1; $Path=/, b=\"x\"" gives a=1 and b=x.
			StringTokenizer st = new StringTokenizer((String)values.nextElement(), ";,");
			while (st.hasMoreTokens())
			{
				String pair = st.nextToken().trim();
				int eq = pair.indexOf('=');
				// Pairs without a name, and $-prefixed attributes such as $Version or $Path, are
				// skipped.
				if (eq <= 0 || pair.startsWith("$"))
					continue;
				String value = pair.substring(eq + 1).trim();
				if (value.length() > 1 && value.startsWith("\"") && value.endsWith("\""))
					value = value.substring(1, value.length() - 1);
				try
				{
					// Names the Cookie class rejects are dropped instead of failing the whole
					// header.
					cookies.addElement(new Cookie(pair.substring(0, eq).trim(), value));
				}
				catch (IllegalArgumentException e)
				{
				}
			}
		}
		// Null rather than an empty array when no cookie is found, as the servlet API expects.
		if (cookies.isEmpty())
			return null;
		Cookie[] result = new Cookie[cookies.size()];
		cookies.copyInto(result);
		return result;
	}

	public String getHeader(String name)
	{
		// Names match without regard to case; the first of repeated headers is returned.
		for (int i = 0; i < headerNames.size(); i++)
			if (((String)headerNames.elementAt(i)).equalsIgnoreCase(name))
				return (String)headerValues.elementAt(i);
		return null;
	}

	public Enumeration getHeaders(String name)
	{
		Vector values = new Vector();
		for (int i = 0; i < headerNames.size(); i++)
			if (((String)headerNames.elementAt(i)).equalsIgnoreCase(name))
				values.addElement(headerValues.elementAt(i));
		return values.elements();
	}

	public Enumeration getHeaderNames()
	{
		Vector names = new Vector();
		for (int i = 0; i < headerNames.size(); i++)
			if (!names.contains(headerNames.elementAt(i)))
				names.addElement(headerNames.elementAt(i));
		return names.elements();
	}

	public int getIntHeader(String name)
	{
		String value = getHeader(name);
		// -1 when absent; a non-numeric value throws NumberFormatException.
		return value == null ? -1 : Integer.parseInt(value);
	}

	public long getDateHeader(String name)
	{
		String value = getHeader(name);
		if (value == null)
			return -1;
		// Tries RFC 1123, then RFC 850, then asctime, each in GMT with English names.
		for (int i = 0; i < DATE_FORMATS.length; i++)
		{
			SimpleDateFormat format = new SimpleDateFormat(DATE_FORMATS[i], Locale.US);
			format.setTimeZone(TimeZone.getTimeZone("GMT"));
			try
			{
				return format.parse(value).getTime();
			}
			catch (ParseException e)
			{
			}
		}
		// No format matched, so IllegalArgumentException is thrown as the servlet API requires.
		throw new IllegalArgumentException(value);
	}

	public String getParameter(String name)
	{
		String[] values = getParameterValues(name);
		// The first value in arrival order.
		return values == null ? null : values[0];
	}

	public Enumeration getParameterNames()
	{
		return getParameterTable().keys();
	}

	public String[] getParameterValues(String name)
	{
		return (String[])getParameterTable().get(name);
	}

	public Map getParameterMap()
	{
		return getParameterTable();
	}

	/**
	 * The parameters of the query string and of a form posted as
	 * application/x-www-form-urlencoded, read on first use.
	 */
	private Hashtable getParameterTable()
	{
		// Parsed once per request, so setCharacterEncoding after this has no effect on the values.
		if (parameters != null)
			return parameters;
		parameters = new Hashtable();
		// Query parameters go in first, so their values come before posted ones under the same
		// name.
		addParameters(getQueryString());
		String type = getContentType();
		if ("POST".equals(getMethod()) && type != null
				&& type.toLowerCase().startsWith("application/x-www-form-urlencoded"))
		{
			// Reads up to Content-Length bytes once from the stream getInputStream returns; a read
			// of -1 yields no posted parameters, and a read error is ignored.
			byte[] body = new byte[Math.max(getContentLength(), 0)];
			try
			{
				int n = in.read(body, 0, body.length);
				// ISO-8859-1 keeps each byte as one char; percent escapes are decoded afterwards
				// with the chosen encoding.
				addParameters(new String(body, 0, Math.max(n, 0), "ISO-8859-1"));
			}
			catch (IOException e)
			{
			}
		}
		return parameters;
	}

	private void addParameters(String query)
	{
		if (query == null)
			return;
		// Encoding set with setCharacterEncoding, else the url.encoding property, else UTF-8; a
		// Content-Type charset is not used here.
		String enc = characterEncoding != null ? characterEncoding
				: CSUtil.getUrlEncoding() != null ? CSUtil.getUrlEncoding() : "UTF-8";
		StringTokenizer st = new StringTokenizer(query, "&");
		while (st.hasMoreTokens())
		{
			String pair = st.nextToken();
			int eq = pair.indexOf('=');
			// A pair without '=' becomes a name with an empty value, e.g. "flag" gives flag="".
			String name = eq < 0 ? pair : pair.substring(0, eq);
			String value = eq < 0 ? "" : pair.substring(eq + 1);
			// A malformed escape leaves the name and value as received.
			try
			{
				name = URLDecoder.decode(name, enc);
				value = URLDecoder.decode(value, enc);
			}
			catch (Exception e)
			{
			}
			// Repeated names grow the array in order: "a=1&a=2" gives a -> {"1", "2"}.
			String[] old = (String[])parameters.get(name);
			String[] values = new String[old == null ? 1 : old.length + 1];
			if (old != null)
				System.arraycopy(old, 0, values, 0, old.length);
			values[values.length - 1] = value;
			parameters.put(name, values);
		}
	}

	public Object getAttribute(String name)
	{
		return attributes.get(name);
	}

	public Enumeration getAttributeNames()
	{
		return attributes.keys();
	}

	public void setAttribute(String name, Object value)
	{
		// A null value removes the attribute, as the servlet API specifies.
		if (value == null)
			attributes.remove(name);
		else
			attributes.put(name, value);
	}

	public void removeAttribute(String name)
	{
		attributes.remove(name);
	}

	public ServletInputStream getInputStream() throws IOException
	{
		// The same stream that a posted form is read from during parameter parsing.
		return in;
	}

	public BufferedReader getReader() throws IOException
	{
		String enc = getCharacterEncoding();
		// ISO-8859-1 when no charset is known.
		return new BufferedReader(new InputStreamReader(in, enc == null ? "ISO-8859-1" : enc));
	}

	/**
	 * The Content-Length header; -1 when it is absent or not a number.
	 */
	public int getContentLength()
	{
		try
		{
			return getIntHeader("Content-Length");
		}
		catch (NumberFormatException e)
		{
			return -1;
		}
	}

	public String getContentType()
	{
		return getHeader("Content-Type");
	}

	public String getCharacterEncoding()
	{
		// An explicit setCharacterEncoding wins over the Content-Type header.
		if (characterEncoding != null)
			return characterEncoding;
		String type = getContentType();
		int charset = type == null ? -1 : type.toLowerCase().indexOf("charset=");
		if (charset < 0)
			return null;
		// Quotes, semicolons and spaces end the name: "text/html; charset=\"utf-8\"" gives utf-8.
		return new StringTokenizer(type.substring(charset + 8), "; \"").nextToken();
	}

	/**
	 * Checks the name by encoding an empty string, which throws UnsupportedEncodingException for
	 * an unknown charset before anything is stored.
	 */
	public void setCharacterEncoding(String enc) throws UnsupportedEncodingException
	{
		"".getBytes(enc);
		characterEncoding = enc;
	}

	public String getMethod()
	{
		return line.getMethod().toString();
	}

	public String getProtocol()
	{
		return line.getProtocol().toString();
	}

	public String getScheme()
	{
		// Always plain HTTP; isSecure agrees.
		return "http";
	}

	/**
	 * The host named by the Host header, else this machine's name.
	 */
	public String getServerName()
	{
		String host = getHeader("Host");
		// With no Host header, as in HTTP/1.0 or 0.9, the name falls back to the local host's name
		// from the session context.
		if (host == null || host.length() == 0)
			return sessionContext.getLocalHost().getHostName();
		// A bracketed IPv6 host keeps its brackets and loses the port: "[::1]:8080" gives "[::1]"
		// and "example:80" gives "example".
		int end = host.startsWith("[") ? host.indexOf(']') + 1 : host.indexOf(':');
		return end > 0 ? host.substring(0, end) : host;
	}

	public int getServerPort()
	{
		return conn.getServerPort();
	}

	public String getRemoteAddr()
	{
		return conn.getRemoteAddr();
	}

	public String getRemoteHost()
	{
		return conn.getRemoteHost();
	}

	public String getRealPath(String path)
	{
		return conn.getRealPath(path);
	}

	public String getRequestURI()
	{
		return line.getRequestPath().toString();
	}

	public StringBuffer getRequestURL()
	{
		return new StringBuffer(getScheme()).append("://").append(getServerName()).append(':')
				.append(getServerPort()).append(getRequestURI());
	}

	public String getQueryString()
	{
		return line.getQueryString().toString();
	}

	public String getContextPath()
	{
		// Every servlet runs at the root context.
		return "";
	}

	public String getServletPath()
	{
		return servletPath;
	}

	public String getPathInfo()
	{
		return pathInfo;
	}

	public String getPathTranslated()
	{
		// Maps pathInfo to a file path through the connection; null when there is no path info.
		return pathInfo == null ? null : getRealPath(pathInfo);
	}

	public String getAuthType()
	{
		String auth = getHeader("Authorization");
		if (auth == null)
			return null;
		// The scheme word in upper case: "Basic ..." gives BASIC.
		return new StringTokenizer(auth, " ").nextToken().toUpperCase();
	}

	public String getRemoteUser()
	{
		// Null until the handler calls setRemoteUser for this request.
		return remoteUser;
	}

	public boolean isUserInRole(String role)
	{
		return false;
	}

	public Principal getUserPrincipal()
	{
		return null;
	}

	public boolean isSecure()
	{
		return false;
	}

	public Locale getLocale()
	{
		// Never fails, since getLocales always yields at least the default locale.
		return (Locale)getLocales().nextElement();
	}

	/**
	 * The languages of Accept-Language in the order sent, else the default locale.
	 */
	public Enumeration getLocales()
	{
		Vector locales = new Vector();
		String value = getHeader("Accept-Language");
		// Quality values are ignored and the order sent is kept: "en-US;q=0.8, fr" gives en_US
		// then fr, and "*" is skipped.
		StringTokenizer st = new StringTokenizer(value == null ? "" : value, ",");
		while (st.hasMoreTokens())
		{
			String tag = new StringTokenizer(st.nextToken(), ";").nextToken().trim();
			int dash = tag.indexOf('-');
			if (tag.length() > 0 && !tag.equals("*"))
				locales.addElement(dash < 0 ? new Locale(tag)
						: new Locale(tag.substring(0, dash), tag.substring(dash + 1)));
		}
		if (locales.isEmpty())
			locales.addElement(Locale.getDefault());
		return locales.elements();
	}

	public RequestDispatcher getRequestDispatcher(String path)
	{
		// Requires the connection to be an HttpServerHandlerBase; the dispatcher comes from its
		// server.
		return ((HttpServerHandlerBase)conn).server.getRequestDispatcher(path);
	}
}
