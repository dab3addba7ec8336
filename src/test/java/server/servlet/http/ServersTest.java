package server.servlet.http;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.io.RandomAccessFile;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.channels.OverlappingFileLockException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.SSLServerSocket;
import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jet.cs.ExProperties;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * What the servers do, tested against the three servers as HttpServer.main starts them, in a temporary home
 * on 127.0.0.1. Without a licence key every path but .gif and .css shows the expired page.
 */
public class ServersTest
{
	/**
	 * Root of the copied tree; write, append and expired resolve their names against it.
	 */
	static File home;
	/**
	 * Reassigned when the restart test hands over to a new server, so tests read it at the moment
	 * they use it.
	 */
	static HttpServer main;
	static int mainPort, adminPort, dashPort, sslPort;
	/**
	 * Collects everything printed to System.out once startServers redirects it, which is where the
	 * access log lines appear.
	 */
	static ByteArrayOutputStream accessLog = new ByteArrayOutputStream();
	static PrintStream stdout = System.out;

	/** Forwards to, or includes, the page named by its init parameter "target". */
	public static class DispatchServlet extends HttpServlet
	{
		/**
		 * A path info of "/include.css" gives "[" + page + "]"; any other path forwards, and the
		 * test expects the text printed before the forward to be gone from the body.
		 */
		protected void service(HttpServletRequest req, HttpServletResponse res)
				throws ServletException, IOException
		{
			RequestDispatcher rd = getServletContext().getRequestDispatcher(getInitParameter("target"));
			if (req.getPathInfo().startsWith("/include")) {
				res.getOutputStream().print("[");
				rd.include(req, res);
				res.getOutputStream().print("]");
			} else {
				res.getOutputStream().print("dropped by forward");
				rd.forward(req, res);
			}
		}
	}

	@BeforeClass
	public static void startServers() throws Exception
	{
		home = Files.createTempDirectory("home").toFile();
		for (String dir : new String[] {"bin", "public_html"}) {
			Path from = Paths.get(dir);
			// Files.walk lists each directory before its contents, and Files.copy of a directory
			// makes an empty one, so parents exist before children; the relative path, such as
			// bin/x, keeps the same layout under home.
			for (Path p : (Iterable<Path>) Files.walk(from)::iterator)
				Files.copy(p, home.toPath().resolve(p.toString()));
		}
		// Six bytes, so the tests expect a Content-Length of 6 for /a.gif.
		write("public_html/a.gif", "GIF89a");
		write("public_html/help/a.gif", "GIF89a help");
		write("public_html/page.jsp", "<p>page</p>");
		write("public_html/jinfonet/dhtml/img/a.gif", "dhtml");
		// A directory whose name ends in .css, used to check that a directory is answered with 404
		// rather than served.
		new File(home, "public_html/dir.css").mkdirs();
		// Registers DispatchServlet under the name dispatch; the test expects " other = x" to come
		// back as the value x, and context-param.site to come back as the init parameter site.
		append("bin/servlet.properties", "servlet.dispatch.code=" + DispatchServlet.class.getName()
				+ "\nservlet.dispatch.initArgs=target=/page.jsp, other = x\ncontext-param.site=servers\n");
		// /servlet/none points at a servlet name that cannot be loaded, and the dhtml img path is
		// sent to sendfile.
		append("bin/mapping.properties", "/dispatch=dispatch\n/servlet/none=nosuchservlet\n/jinfonet/dhtml/img=sendfile\n");
		System.setProperty("reporthome", home.getPath());
		// Autoflush is on, so each printed log line reaches the buffer at once; the redirect comes
		// before start so the server's output is caught from the beginning.
		System.setOut(new PrintStream(accessLog, true));
		mainPort = freePort();
		adminPort = freePort();
		dashPort = freePort();
		sslPort = freePort();
		// Six connections is the limit the 503 test fills; gmt is why the log pattern expects
		// -0000; the SSL port is asked for but is expected to stay shut without a licence.
		main = HttpServer.startAll(args(mainPort, adminPort, dashPort, "httpserver.ssl.port=" + sslPort,
				"httpserver.max.connections=6", "httpserver.log.options=gmt"));
		// The tests expect startAll to possibly return before the sockets accept, so each port is
		// polled.
		waitForPort(mainPort);
		waitForPort(adminPort);
		waitForPort(dashPort);
	}

	@AfterClass
	public static void restoreStdout()
	{
		System.setOut(stdout);
	}

	static String[] args(int port, int admin, int dash, String... more)
	{
		List<String> args = new ArrayList<String>();
		args.add("httpserver.port=" + port);
		args.add("httpserver.admin.port=" + admin);
		args.add("httpserver.dashboard.port=" + dash);
		args.add("httpserver.host.all=false");
		args.add("httpserver.host.name=127.0.0.1");
		for (String s : more)
			args.add(s);
		return args.toArray(new String[0]);
	}

	static void write(String name, String text) throws IOException
	{
		File file = new File(home, name);
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), text.getBytes("ISO-8859-1"));
	}

	static void append(String name, String text) throws IOException
	{
		FileWriter out = new FileWriter(new File(home, name), true);
		out.write(text);
		out.close();
	}

	static int freePort() throws IOException
	{
		// Port 0 lets the system pick a free port, which is read and then released for the server
		// to bind.
		ServerSocket s = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		int port = s.getLocalPort();
		s.close();
		return port;
	}

	static void waitForPort(int port) throws Exception
	{
		// At most 100 tries, 100 ms apart, so about ten seconds before the test fails.
		for (int i = 0; i < 100; i++) {
			try {
				new Socket("127.0.0.1", port).close();
				return;
			} catch (ConnectException e) {
				Thread.sleep(100);
			}
		}
		fail("port " + port + " does not open");
	}

	/** Sends the raw request and reads until the server closes. */
	static String send(int port, String request) throws IOException
	{
		Socket s = new Socket("127.0.0.1", port);
		// A server that holds the connection open makes the read fail after ten seconds instead of
		// hanging the test.
		s.setSoTimeout(10000);
		s.getOutputStream().write(request.getBytes("ISO-8859-1"));
		String answer = readAll(s.getInputStream());
		s.close();
		return answer;
	}

	static String readAll(InputStream in) throws IOException
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] b = new byte[4096];
		// read returns -1 at the end of the stream, which ends the loop.
		for (int n; (n = in.read(b)) > 0;)
			out.write(b, 0, n);
		// ISO-8859-1 maps each byte to one char, so string lengths equal byte counts, as the 503
		// Content-Length check needs.
		return out.toString("ISO-8859-1");
	}

	static String get(int port, String path, String... headers) throws IOException
	{
		StringBuilder req = new StringBuilder("GET " + path + " HTTP/1.1\r\nHost: 127.0.0.1\r\n");
		for (String h : headers)
			req.append(h).append("\r\n");
		// Connection: close makes the server end the stream, which is what lets readAll return.
		return send(port, req.append("Connection: close\r\n\r\n").toString());
	}

	static String body(String response)
	{
		// Everything after the first blank line; with no blank line indexOf gives -1 and the
		// result starts at index 3.
		return response.substring(response.indexOf("\r\n\r\n") + 4);
	}

	static String header(String response, String name)
	{
		// Requiring the CRLF before the name keeps the status line from matching; the first match
		// wins, letter case is ignored, and an absent header gives null.
		Matcher m = Pattern.compile("\r\n" + name + ": ([^\r]*)\r\n", Pattern.CASE_INSENSITIVE).matcher(response);
		return m.find() ? m.group(1) : null;
	}

	static String expired(String dir) throws IOException
	{
		// The tests compare response bodies byte for byte with this file.
		return new String(Files.readAllBytes(new File(home, "public_html/" + dir + "/expired.jsp").toPath()), "ISO-8859-1");
	}

	@Test
	public void startMergesArgumentsIntoSortedSettings() throws Exception
	{
		List<String> lines = Files.readAllLines(new File(home, "bin/server.properties").toPath());
		assertTrue(lines.contains("httpserver.port=" + mainPort));
		assertTrue(lines.contains("web.dhtml_jsp_path=/jinfonet/dhtml/"));
		List<String> keys = new ArrayList<String>();
		// Comment lines are skipped; the remaining lines must already be in sorted order.
		for (String line : lines)
			if (!line.startsWith("#"))
				keys.add(line);
		List<String> sorted = new ArrayList<String>(keys);
		java.util.Collections.sort(sorted);
		assertEquals(sorted, keys);
		assertEquals(HttpServerBase.ServerStarted, main.getState());
		assertEquals(HttpServerBase.ServerStarted, main.getAdminServer().getState());
	}

	@Test
	public void staticFiles() throws Exception
	{
		String gif = get(mainPort, "/a.gif");
		assertTrue(gif.startsWith("HTTP/1.1 200 OK"));
		assertEquals("image/gif", header(gif, "Content-Type"));
		assertEquals("6", header(gif, "Content-Length"));
		assertEquals("GIF89a", body(gif));
		assertTrue(get(mainPort, "/missing.gif").startsWith("HTTP/1.1 404"));
		assertTrue(get(mainPort, "/dir.css").startsWith("HTTP/1.1 404"));
		// Echoing the file's own Last-Modified must give 304 with an empty body, while the older
		// date at the epoch must give the file again.
		String notModified = get(mainPort, "/a.gif", "If-Modified-Since: " + header(gif, "Last-Modified"));
		assertTrue(notModified.startsWith("HTTP/1.1 304"));
		assertEquals("", body(notModified));
		assertTrue(get(mainPort, "/a.gif", "If-Modified-Since: Thu, 01 Jan 1970 00:00:00 GMT").startsWith("HTTP/1.1 200"));
	}

	@Test
	public void servletMappings() throws Exception
	{
		// The servlet name follows /servlet/, and the rest, /a.gif, is the path info that sendfile
		// serves.
		assertEquals("GIF89a", body(get(mainPort, "/servlet/sendfile/a.gif")));
		// .htm is not one of the free extensions, so the expired page is expected.
		assertEquals(expired("jinfonet"), body(get(mainPort, "/report.htm")));
		String none = get(mainPort, "/servlet/none/a.gif");
		assertTrue(none.startsWith("HTTP/1.1 404"));
		assertTrue(none.contains("Cannot load servlet nosuchservlet"));
		File page = new File(home, "public_html/jinfonet/expired.jsp");
		File moved = new File(home, "expired.jsp");
		// Moving the expired page away checks the 404 text; finally puts it back because later
		// tests read it.
		assertTrue(page.renameTo(moved));
		try {
			String missing = get(mainPort, "/report.htm");
			assertTrue(missing.startsWith("HTTP/1.1 404"));
			assertTrue(missing.contains("File not found: /jinfonet/expired.jsp"));
		} finally {
			moved.renameTo(page);
		}
	}

	@Test
	public void prefixMappingsEndAtASeparatorAndSkipTheDhtmlPath() throws Exception
	{
		// /servlet/sendfilex.gif must not match the sendfile mapping, because a prefix has to end
		// at a separator, so the static file is served.
		write("public_html/servlet/sendfilex.gif", "GIF89a x");
		assertEquals("GIF89a x", body(get(mainPort, "/servlet/sendfilex.gif")));
		assertEquals("dhtml", body(get(mainPort, "/jinfonet/dhtml/img/a.gif")));
		assertEquals("dhtml", body(get(dashPort, "/jinfonet/dhtml/img/a.gif")));
		// Without web.dhtml_jsp_path the prefix mappings apply to every path.
		ExProperties props = new ExProperties();
		int port = freePort();
		props.setProperty("httpserver.dashboard.port", port);
		props.setProperty("httpserver.host.all", "false");
		props.setProperty("httpserver.host.name", "127.0.0.1");
		// Built from only these properties, so it has no dhtml path; the dhtml img mapping then
		// serves /a.gif from the root.
		new HttpDashboardServer(props, main).start();
		waitForPort(port);
		assertEquals("GIF89a", body(get(port, "/jinfonet/dhtml/img/a.gif")));
	}

	@Test
	public void requestGuards() throws Exception
	{
		// Admin paths on the main or dashboard port, and main paths on the admin port, get 403
		// naming the right port.
		String admin = get(mainPort, "/admin/a.gif");
		assertTrue(admin.startsWith("HTTP/1.1 403"));
		assertTrue(admin.contains("admin server port " + adminPort));
		String dashAdmin = get(dashPort, "/jradmin/a.gif");
		assertTrue(dashAdmin.startsWith("HTTP/1.1 403"));
		assertTrue(dashAdmin.contains("admin server port " + adminPort));
		String mainPath = get(adminPort, "/jinfonet/a.gif");
		assertTrue(mainPath.startsWith("HTTP/1.1 403"));
		assertTrue(mainPath.contains("http server port " + mainPort));
		String script = get(mainPort, "/a<script>.gif");
		assertTrue(script.startsWith("HTTP/1.1 404"));
		assertTrue(script.contains("File not found!"));
		// The path is echoed HTML-encoded in the 404 page.
		String markup = get(mainPort, "/<b>x.gif");
		assertTrue(markup.startsWith("HTTP/1.1 404"));
		assertTrue(markup.contains("File /&lt;b&gt;x.gif not found!"));
		// An unknown version gets 505 with an HTTP/1.0 status line.
		assertTrue(send(mainPort, "GET /a.gif HTTP/2.0\r\n\r\n").startsWith("HTTP/1.0 505"));
	}

	@Test
	public void expiredLicenceShowsTheExpiredPage() throws Exception
	{
		assertEquals(expired("jinfonet"), body(get(mainPort, "/index.htm")));
		assertEquals(expired("jinfonet"), body(get(dashPort, "/")));
		assertEquals(expired("admin"), body(get(adminPort, "/jradmin")));
	}

	@Test
	public void connections() throws Exception
	{
		// Two pipelined requests on one socket; split gives n+1 pieces for n matches, hence the
		// -1.
		String two = send(mainPort, "GET /a.gif HTTP/1.1\r\n\r\nGET /a.gif HTTP/1.1\r\nConnection: close\r\n\r\n");
		assertEquals(2, two.split("HTTP/1.1 200 OK").length - 1);
		// The first Connection: close comes after the last status line, so only the second
		// response closes.
		assertTrue(two.indexOf("Connection: close") > two.lastIndexOf("HTTP/1.1 200"));
		assertEquals("close", header(send(mainPort, "GET /a.gif HTTP/1.0\r\n\r\n"), "Connection"));
		String kept = send(mainPort, "GET /a.gif HTTP/1.0\r\nConnection: keep-alive\r\n\r\nGET /a.gif HTTP/1.0\r\n\r\n");
		assertEquals(2, kept.split("HTTP/1.1 200 OK").length - 1);
		// A request line with no version gets the bare body with no status line or headers.
		assertEquals("GIF89a", send(mainPort, "GET /a.gif\r\n"));
	}

	@Test
	public void busyServerAnswers503() throws Exception
	{
		List<Socket> open = new ArrayList<Socket>();
		String answer = "";
		try {
			// Opens idle connections until one is answered; each read waits 300 ms, and the loop
			// stops at the first connection that gets a reply, after at most ten.
			for (int i = 0; i < 10 && answer.isEmpty(); i++) {
				Socket s = new Socket("127.0.0.1", mainPort);
				s.setSoTimeout(300);
				open.add(s);
				try {
					answer = readAll(s.getInputStream());
				} catch (java.net.SocketTimeoutException e) {
				}
			}
		} finally {
			// Closing the sockets lets the handlers end, and the wait on main.total keeps later
			// tests from being refused.
			for (Socket s : open)
				s.close();
			// Idle handlers count against the limit until httpserver.timeout ends them.
			for (int i = 0; i < 100 && main.total > 0; i++)
				Thread.sleep(100);
		}
		// This reply ends lines with a bare LF, so the page is split at LF LF and the header is
		// read after turning LF into CRLF.
		assertTrue(answer.startsWith("HTTP/1.0 503 Service Unavailable\n"));
		String page = answer.substring(answer.indexOf("\n\n") + 2);
		assertTrue(page.startsWith("<html>"));
		assertEquals(header(answer.replace("\n", "\r\n"), "Content-Length"), String.valueOf(page.length()));
	}

	@Test
	public void authorizationNamesTheRemoteUser() throws Exception
	{
		// The test expects these Basic credentials to name the user bob, and the Digest username
		// field to be read as given.
		String basic = get(adminPort, "/jradmin/a.gif", "Authorization: Basic Ym9iOnNlY3JldA==");
		assertTrue(basic.contains("user: bob"));
		String digest = get(adminPort, "/jradmin/a.gif", "Authorization: Digest username=\"alice\", realm=\"r\"");
		assertTrue(digest.contains("user: alice"));
	}

	@Test
	public void sessions() throws Exception
	{
		String first = header(get(mainPort, "/a.gif"), "Set-Cookie");
		// The id lies between "JSESSIONID=" and the first ";".
		String id = first.substring("JSESSIONID=".length(), first.indexOf(';'));
		assertTrue(first.endsWith("; Path=/"));
		// A known session id gets no new cookie, while a request with no cookie gets a different
		// id.
		assertNull(header(get(mainPort, "/a.gif", "Cookie: JSESSIONID=" + id), "Set-Cookie"));
		HttpSessionImpl session = (HttpSessionImpl) main.getSessionContext().getSession(id);
		assertFalse(session.isNew());
		assertFalse(first.equals(header(get(mainPort, "/a.gif"), "Set-Cookie")));
		// Once the session is invalidated, its old id yields a new cookie with another id.
		session.invalidate();
		String renewed = header(get(mainPort, "/a.gif", "Cookie: JSESSIONID=" + id), "Set-Cookie");
		assertFalse(renewed.contains(id));
	}

	@Test
	public void adminServerPaths() throws Exception
	{
		// Under /jradmin the remaining path is passed on as path info.
		assertTrue(body(get(adminPort, "/jradmin/a.gif")).contains("path info: /a.gif"));
		assertEquals("GIF89a help", body(get(adminPort, "/servlet/sendfile/help/a.gif")));
		assertEquals("GIF89a help", body(get(adminPort, "/help/a.gif")));
		assertEquals("GIF89a", body(get(adminPort, "/a.gif")));
	}

	@Test
	public void dashboardServerPaths() throws Exception
	{
		assertEquals("GIF89a", body(get(dashPort, "/servlet/sendfile/a.gif")));
		assertEquals("GIF89a", body(get(dashPort, "/a.gif")));
	}

	@Test
	public void servletsAndContext() throws Exception
	{
		// Checks that init args are trimmed, that lookup by name and by class name return the same
		// instance, and that the servlet names include the JRServlet class name.
		assertEquals("x", main.getServlet("dispatch").getServletConfig().getInitParameter("other"));
		assertSame(main.getServlet("sendfile"), main.getServletByClassName("jet.server.servlets.SendFileServlet"));
		assertTrue(java.util.Collections.list(main.getServletNames()).contains("jet.server.servlets.JRServlet"));
		assertEquals("servers", main.getInitParameter("site"));
		assertEquals("GIF89a", readAll(main.getResourceAsStream("/a.gif")));
		// A path that climbs above the HTML root gives null.
		assertNull(main.getResource("/../bin/server.properties"));
		assertEquals(new File(home, "public_html/a.gif").getPath(), new File(main.getRealPath("/a.gif")).getPath());
		assertTrue(main.getResourcePaths("/").contains("/help/"));
		assertTrue(main.getResourcePaths("/missing/").isEmpty());
		assertEquals("text/css", main.getMimeType("x.css"));
		main.setAttribute("k", "v");
		assertEquals("v", main.getAttribute("k"));
		assertEquals("<p>page</p>", body(get(mainPort, "/dispatch/forward.css")));
		assertEquals("[<p>page</p>]", body(get(mainPort, "/dispatch/include.css")));
	}

	@Test
	public void restartHandsTheNewServerOn() throws Exception
	{
		// The mapping is added before the restart so that the new server reads it.
		append("bin/mapping.properties", "/img=sendfile\n");
		HttpServer old = main;
		old.needRestart();
		HttpAdminServer admin = old.getAdminServer();
		// Waits up to twenty seconds for the admin server to point at a new server that has
		// started.
		for (int i = 0; i < 200 && (admin.getServer() == old || admin.getServer().getState() != HttpServerBase.ServerStarted); i++)
			Thread.sleep(100);
		// Later tests use the new server through this field.
		main = admin.getServer();
		assertNotSame(old, main);
		assertEquals(HttpServerBase.ServerStopped, old.getState());
		assertEquals("GIF89a", body(get(dashPort, "/img/a.gif")));
		assertEquals("GIF89a", body(get(mainPort, "/img/a.gif")));
	}

	/** Run in its own JVM: starts the servers, locks, stops without exit, then quits. */
	public static class QuitMain
	{
		/**
		 * Runs in a child JVM because quit ends the process; the test expects exit status 0.
		 */
		public static void main(String[] args) throws Exception
		{
			HttpServer server = HttpServer.startAll(args);
			while (server.getState() != HttpServerBase.ServerStarted)
				Thread.sleep(50);
			// Takes the preview lock before stopping, so the parent can check that the lock file
			// is removed.
			server.lockForPreviewServer();
			server.quitWithoutExit();
			System.err.println("stopped " + server.getState());
			server.quit();
		}
	}

	@Test
	public void quitStopsReleasesTheLockAndExits() throws Exception
	{
		// A separate home holding only servlet.properties, so the child never touches the shared
		// home or its lock.
		File other = Files.createTempDirectory("quit").toFile();
		new File(other, "bin").mkdirs();
		Files.copy(Paths.get("bin/servlet.properties"), other.toPath().resolve("bin/servlet.properties"));
		ProcessBuilder pb = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
				"-cp", System.getProperty("java.class.path"), "-Dreporthome=" + other, QuitMain.class.getName());
		// Arguments placed after the class name reach QuitMain.main.
		pb.command().addAll(java.util.Arrays.asList(args(freePort(), freePort(), freePort())));
		// Merges stderr into the stream read, so the "stopped" line is part of the output.
		pb.redirectErrorStream(true);
		Process p = pb.start();
		String output = readAll(p.getInputStream());
		assertEquals(output, 0, p.waitFor());
		assertTrue(output, output.contains("stopped " + HttpServerBase.ServerStopped));
		assertFalse(new File(other, "bin/preview.lock").exists());
	}

	@Test
	public void previewLockIsHeld() throws Exception
	{
		main.lockForPreviewServer();
		File lock = new File(home, "bin/preview.lock");
		RandomAccessFile file = new RandomAccessFile(lock, "rw");
		try {
			// Inside the JVM that holds the lock, tryLock throws OverlappingFileLockException;
			// returning normally means the lock was not held here.
			file.getChannel().tryLock();
			fail("the lock file is not locked");
		} catch (OverlappingFileLockException e) {
		} finally {
			file.close();
			// The test expects destory to release the lock and delete the file, which the
			// assertion below checks.
			PreviewServerLocker.newInstance().destory();
			PreviewServerLocker.releaseInstance();
		}
		assertFalse(lock.exists());
	}

	@Test
	public void requestsAreWrittenToTheAccessLog() throws Exception
	{
		get(mainPort, "/a.gif?q=1", "Authorization: Basic Ym9iOnNlY3JldA==");
		// Common log format: host, "-", the user taken from Authorization, the time with a -0000
		// offset from the gmt option, the request line with its query, status 200 and size 6.
		Pattern line = Pattern.compile("127\\.0\\.0\\.1 - bob \\[\\d\\d/\\w{3}/\\d{4}:\\d\\d:\\d\\d:\\d\\d -0000\\] "
				+ "\"GET /a\\.gif\\?q=1 HTTP/1\\.1\" 200 6");
		// The line can appear after the response has been read, so the buffer is polled for up to
		// five seconds.
		for (int i = 0; i < 50 && !line.matcher(accessLog.toString()).find(); i++)
			Thread.sleep(100);
		assertTrue(accessLog.toString(), line.matcher(accessLog.toString()).find());
	}

	@Test
	public void sslStaysBehindTheLicence() throws Exception
	{
		try {
			// The SSL port from startServers must stay closed without a licence.
			new Socket("127.0.0.1", sslPort).close();
			fail("a secure port opened without the licence");
		} catch (ConnectException e) {
		}
		File keystore = new File(home, "keystore.jks");
		// keytool makes a JKS keystore holding an RSA key pair.
		Process keytool = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(),
				"-genkeypair", "-alias", "server", "-keyalg", "RSA", "-storetype", "JKS", "-keystore", keystore.getPath(),
				"-storepass", "secret", "-keypass", "secret", "-dname", "CN=localhost").inheritIO().start();
		assertEquals(0, keytool.waitFor());
		// Set before the handler is built so that it can find the keystore.
		System.setProperty("server.ssl.cacerts", keystore.getPath());
		System.setProperty("server.ssl.cacerts.password", "secret");
		// Port 0 binds any free port; true asks for a secure socket.
		ServiceHandler sh = new ServiceHandler(main, 0, 50, InetAddress.getByName("127.0.0.1"), true, 0);
		assertTrue(sh.serverSocket instanceof SSLServerSocket);
		assertTrue(sh.secure);
		try {
			// Binding a second handler to the same port must throw IOException.
			new ServiceHandler(main, sh.serverSocket.getLocalPort(), 50, InetAddress.getByName("127.0.0.1"), true, 0);
			fail("a secure port opened twice");
		} catch (IOException e) {
		}
		sh.serverSocket.close();
	}
}
