/*
 * Drives the server classes directly to pin down their rules: path validation, escape decoding,
 * request-line parsing, per-request input limits, several requests on one connection, response
 * framing, dates, init arguments, session ids, the connection limit and resource lookup. The
 * nested Connection feeds fixed bytes to the request side and collects what the response writes.
 * Most tests need no sockets; the connection-limit test uses loopback sockets and the resource
 * test a temporary directory.
 */
package server.servlet.http;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.SequenceInputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;

import jet.cs.CSUtil;
import jet.cs.ExProperties;

import org.junit.Test;

import server.servlet.ServletConnection;

/**
 * The rules that the servers rest on, tested on the classes themselves.
 */
public class RulesTest
{
	/**
	 * Each call gives a fresh server on empty properties, so field changes in one test don't reach
	 * another.
	 */
	static HttpDashboardServer server()
	{
		return new HttpDashboardServer(new ExProperties(), null);
	}

	/** A connection that reads the given bytes and collects what is written. */
	static class Connection implements ServletConnection
	{
		InputStream in;
		/**
		 * Collects every byte written; responseFraming reads it back as text.
		 */
		ByteArrayOutputStream out = new ByteArrayOutputStream();

		Connection(String input)
		{
			in = new ByteArrayInputStream(input.getBytes());
		}

		public String getServerName() { return "localhost"; }
		public int getServerPort() { return 80; }
		public String getRemoteHost() { return "localhost"; }
		public String getRemoteAddr() { return "127.0.0.1"; }
		public String getRealPath(String path) { return path; }
		public InputStream getInputStream() { return in; }
		public OutputStream getOutputStream() { return out; }
	}

	@Test
	public void validPathsStayUnderTheRoot() throws IOException
	{
		HttpServerHandlerBase handler = new HttpServerHandlerBase(server())
		{
			protected void service(HttpRequest req, HttpResponse res) {}
		};
		// Dot segments are resolved, doubled slashes collapsed and backslashes turned into
		// slashes; /a/../b.gif leaves a and lands on /b.gif.
		assertEquals("/b.gif", handler.getValidPath("/a/../b.gif"));
		assertEquals("/a/b.gif", handler.getValidPath("//a/./b.gif"));
		assertEquals("/a/b.gif", handler.getValidPath("\\a\\b.gif"));
		assertEquals("/", handler.getValidPath("/."));
		// Any path that climbs above the root yields null: in /x.jspx/../../b.gif the first ..
		// returns to the root and the second goes above it.
		assertNull(handler.getValidPath("/../a.gif"));
		assertNull(handler.getValidPath("/a/../../b.gif"));
		assertNull(handler.getValidPath("/a/../.."));
		assertNull(handler.getValidPath("/x.jspx/../../b.gif"));
		// By default a percent sign, a '#' or a ';' also yields null.
		assertNull(handler.getValidPath("/a%b.gif"));
		assertNull(handler.getValidPath("/a.gif#top"));
		assertNull(handler.getValidPath("/x.jsp;.gif"));
		assertEquals("/x.jspx", handler.getValidPath("/x.jspx"));
		assertEquals("/x.jsp", handler.getValidPath("/x.jsp"));
		// Once a request carries support.Anchor=Enable in its query, a '#' is allowed in a path,
		// but climbing above the root is still refused.
		handler.req.init(new Connection("GET /?support.Anchor=Enable HTTP/1.1\r\n\r\n"));
		assertTrue(handler.req.next());
		assertEquals("/a#b.gif", handler.getValidPath("/a#b.gif"));
		assertNull(handler.getValidPath("/../a#b.gif"));
	}

	@Test
	public void escapesDecodeInTheUrlEncoding()
	{
		// Escapes decode as UTF-8 bytes: %C3%A9 becomes one character and %20 a space.
		assertEquals("/a b\u00e9", CSUtil.convertEscapes("/a%20b%C3%A9"));
		// Malformed escapes such as %zz or a trailing %4 are kept as written.
		assertEquals("/a%zz%4", CSUtil.convertEscapes("/a%zz%4"));
	}

	/**
	 * Fails the test unless parse reports that a request line was found.
	 */
	static HttpRequestLine parse(String line) throws IOException
	{
		HttpRequestLine requestLine = new HttpRequestLine();
		assertTrue(requestLine.parse(new HttpInputStream(new ByteArrayInputStream(line.getBytes()))));
		return requestLine;
	}

	@Test
	public void requestLines() throws IOException
	{
		HttpRequestLine full = parse("GET /a?x=1 HTTP/1.1\r\n");
		assertEquals("GET", full.getMethod().toString());
		assertEquals("/a", full.getRequestPath().toString());
		assertEquals("x=1", full.getQueryString().toString());
		assertEquals("HTTP/1.1", full.getProtocol().toString());
		assertTrue(full.isFullRequest());
		// A line with no version is a simple request reported as HTTP/0.9 with no query, so its
		// query's toString gives null.
		HttpRequestLine simple = parse("GET /x\r\n");
		assertFalse(simple.isFullRequest());
		assertEquals("HTTP/0.9", simple.getProtocol().toString());
		assertEquals("/x", simple.getRequestPath().toString());
		assertNull(simple.getQueryString().toString());
		// A blank line gives false, not an exception.
		assertFalse(new HttpRequestLine().parse(new HttpInputStream(new ByteArrayInputStream("\r\n".getBytes()))));
		// A method starting with a digit, a method with no path and a 40,000-character path must
		// each throw IllegalArgumentException.
		for (String bad : new String[] {"1GET / HTTP/1.1\r\n", "GET\r\n", "GET /" + new String(new char[40000]).replace('\0', 'a')}) {
			try {
				parse(bad);
				fail(bad);
			} catch (IllegalArgumentException e) {
			}
		}
	}

	@Test
	public void inputLimitEndsEachBodyForTheNextRequest() throws IOException
	{
		// With limit 3, a 10-byte read returns only abc, and the next read gives -1 though input
		// remains.
		HttpInputStream in = new HttpInputStream(new ByteArrayInputStream("abcdefXYZ".getBytes()));
		byte[] b = new byte[10];
		in.setLimit(3);
		assertEquals(3, in.read(b, 0, 10));
		assertEquals(-1, in.read());
		// finish then next skips the unread rest of the body: after d is read under limit 3, e and
		// f are discarded so the next request starts at X.
		in.finish();
		in.next();
		in.setLimit(3);
		assertEquals('d', in.read());
		in.finish();
		in.next();
		// With no limit set, reads are not capped; a limit of 5 with only Y and Z left returns 2,
		// then -1 at the end of input.
		assertEquals('X', in.read());
		in.setLimit(5);
		assertEquals(2, in.read(b, 0, 10));
		assertEquals(-1, in.read(b, 0, 10));

		in = new HttpInputStream(new SequenceInputStream(new ByteArrayInputStream("abcdef".getBytes()),
				new ByteArrayInputStream("ghiXYZ".getBytes())));
		// The limit of 9 spans both joined streams, so finish must keep skipping past the first
		// stream's end; after a, it discards bcdefghi and X follows.
		in.setLimit(9);
		assertEquals('a', in.read());
		in.finish();
		in.next();
		assertEquals('X', in.read());
	}

	@Test
	public void requestsOnOneConnection() throws IOException
	{
		// The body b=2&a=%C3%A9 is exactly 12 bytes, so the second request begins right after it.
		Connection conn = new Connection("POST /f?a=1 HTTP/1.0\r\nConnection: keep-alive\r\n"
				+ "Content-Type: application/x-www-form-urlencoded\r\nContent-Length: 12\r\n\r\n"
				+ "b=2&a=%C3%A9GET /next HTTP/1.1\r\nCONNECTION: close\r\n\r\n");
		HttpRequest req = new HttpRequest(conn);
		req.init(conn);
		assertTrue(req.next());
		assertEquals(1, req.getMajorVersion());
		assertTrue(req.getKeepAlive());
		// Values from the query and from the form body merge under one name, the query's first,
		// and the body decodes as UTF-8.
		assertArrayEquals(new String[] {"1", "\u00e9"}, req.getParameterValues("a"));
		assertEquals("2", req.getParameter("b"));
		req.finish();
		assertTrue(req.next());
		assertEquals("/next", req.getRequestURI());
		assertNull(req.getParameter("a"));
		// Header names match regardless of case, so CONNECTION: close turns keep-alive off.
		assertFalse(req.getKeepAlive());
		req.finish();
		// next gives false once the input is used up.
		assertFalse(req.next());
	}

	@Test
	public void responseFraming() throws IOException
	{
		Connection conn = new Connection("");
		HttpResponse res = new HttpResponse();
		res.init(conn);
		res.next();
		res.setProtocol("HTTP/1.1");
		res.setKeepAlive(true);
		// Writer output stays buffered, so nothing is sent before finish; finish then knows the
		// whole body, writes Content-Length 5 and leaves keep-alive on.
		res.getWriter().print("hello");
		assertEquals(0, res.getTotalBytes());
		res.finish();
		String small = conn.out.toString();
		assertTrue(small, small.contains("\r\nContent-Length: 5\r\n") && small.endsWith("\r\n\r\nhello"));
		assertFalse(small.contains("Connection: close"));
		assertTrue(res.getKeepAlive());

		res.next();
		res.setProtocol("HTTP/1.1");
		res.setKeepAlive(true);
		// A write one byte larger than the buffer makes flush send the head while the length is
		// unknown, so keep-alive goes off, Connection: close is sent and no Content-Length.
		res.getOutputStream().write(new byte[res.getBufferSize() + 1]);
		assertTrue(res.isCommitted());
		assertFalse(res.getKeepAlive());
		// Cutting off the first response's text leaves only the second response's bytes.
		String large = conn.out.toString().substring(small.length());
		assertTrue(large.contains("\r\nConnection: close\r\n"));
		assertFalse(large.contains("Content-Length"));
		try {
			// After commit, sendError fails in resetBuffer with IllegalStateException.
			res.sendError(500);
			fail("sendError after commit");
		} catch (IllegalStateException e) {
		}
	}

	@Test
	public void datesAreRfc1123InGmt()
	{
		HttpDate date = new HttpDate();
		date.setTime(784111777000L);
		byte[] b = new byte[40];
		assertEquals("Sun, 06 Nov 1994 08:49:37 GMT", new String(b, 0, date.getBytes(b, 0, b.length)));
	}

	@Test
	public void initArgsAreCommaSeparatedPairs()
	{
		// Entries split on commas and are trimmed; c has no '=' and gets no value, and only the
		// first '=' splits, so d keeps x=y.
		HttpServletConfig config = new HttpServletConfig(null, "a=1, b = 2,c,d=x=y", "s");
		assertEquals("1", config.getInitParameter("a"));
		assertEquals("2", config.getInitParameter("b"));
		assertNull(config.getInitParameter("c"));
		assertEquals("x=y", config.getInitParameter("d"));
	}

	@Test
	public void sessionIdsAreUnique()
	{
		SessionContextImpl context = new SessionContextImpl();
		Set<String> ids = new HashSet<String>();
		// Each of a thousand sessions needs a new id of 23 characters from A-Z and 0-5 then 4
		// digits, found again in the context by that id.
		for (int i = 0; i < 1000; i++) {
			HttpSessionImpl session = new HttpSessionImpl(context, new javax.servlet.http.Cookie("JSESSIONID", ""));
			assertTrue(session.getId().matches("[A-Z0-5]{23}[0-9]{4}"));
			assertTrue(ids.add(session.getId()));
			assertSame(session, context.getSession(session.getId()));
		}
	}

	@Test
	public void connectionsPastTheLimitGetTheBusyPage() throws IOException
	{
		HttpDashboardServer server = server();
		// With a limit of 3 and one connection already counted, two sockets are queued and the
		// third gets the busy page, an HTTP/1.0 503.
		server.maxConnections = 3;
		server.total = 1;
		ServerSocket listener = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
		Socket[] clients = new Socket[3];
		for (int i = 0; i < 3; i++) {
			clients[i] = new Socket("127.0.0.1", listener.getLocalPort());
			server.offerSocket(listener.accept());
		}
		listener.close();
		assertEquals(2, server.sockets.size());
		clients[2].setSoTimeout(5000);
		assertTrue(ServersTest.readAll(clients[2].getInputStream()).startsWith("HTTP/1.0 503"));
		for (Socket s : clients)
			s.close();
	}

	@Test
	public void resourcesStayUnderTheHtmlRoot() throws IOException
	{
		File root = Files.createTempDirectory("root").toFile();
		File html = new File(root, "public_html");
		// public_htmlx starts with the html root's own name, and link points back to the parent;
		// lookups reaching either must give null.
		new File(root, "public_htmlx").mkdirs();
		new File(html, "dir").mkdirs();
		Files.write(new File(html, "a.txt").toPath(), "a".getBytes());
		Files.write(new File(root, "public_htmlx/b.txt").toPath(), "b".getBytes());
		Files.createSymbolicLink(new File(html, "link").toPath(), root.toPath());
		HttpDashboardServer server = server();
		server.htmlPath = html.getPath();
		assertNotNull(server.getResource("/a.txt"));
		assertNull(server.getResource("/../public_htmlx/b.txt"));
		assertNull(server.getResource("/link/public_htmlx/b.txt"));
		// A directory is not a resource, and a missing file gives a null stream, not an exception.
		assertNull(server.getResource("/dir"));
		assertNull(server.getResourceAsStream("/missing.txt"));
	}
}
