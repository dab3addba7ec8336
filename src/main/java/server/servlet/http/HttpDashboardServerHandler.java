/*
 * Serves requests on the dashboard port by routing them through the main HttpServer's servlet
 * mappings. service defaults an empty path to the dashboard entry page, validates it, and
 * substitutes an expiry page when a virtual licence has expired. It refuses admin paths and
 * script-laden paths, then tries each mapping: keys beginning with a dot match the end of the
 * path, and other keys match a prefix. The first matching servlet handles the request; when none
 * matches, serveFile streams the resource from the dashboard server's own resources.
 */
package server.servlet.http;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Properties;

import javax.servlet.Servlet;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import jet.server.ServerEnv;
import jet.server.log.ServiceLogger;
import jet.server.util.HtmlEncoder;
import jet.server.util.ServerUtil;

public class HttpDashboardServerHandler extends HttpServerHandlerBase {
	private HttpServer httpServer;

	/**
	 * Read once at construction; when set, prefix mappings never claim paths beneath it.
	 */
	private String dhtmlJspPath;
	
	public HttpDashboardServerHandler(HttpDashboardServer server,
			HttpServer httpServer) {
		super(server);
		this.httpServer=httpServer;
		dhtmlJspPath=server.getServerPorps().getProperty("web.dhtml_jsp_path");
	}
	
	protected void service(HttpRequest req, HttpResponse res)
			throws ServletException, IOException {
		// A restart hands the dashboard server a new main server; each request follows it.
		httpServer = ((HttpDashboardServer) server).getServer();
		MessageBytes pathMsgBytes = req.getRequestPath();
		String path = parsePath(pathMsgBytes, req);
		ServiceLogger.logDebug(6680040, path, 6);
		// The root URL is replaced before validation, so it lands on the dashboard entry page.
		if (path == null || path.equals("") || path.equals("/")) {

			path = "/dashboardEntry.jsp";
		}

		String pathvalue = getValidPath(path);

		// When the licence has expired, only .gif and .css files still pass, and everything else,
		// including invalid paths, shows the expiry page.
		if (ServerEnv.isVirtualLicence()) {
			if (ServerEnv.checkExpired() != null) {
				if (pathvalue == null
						|| !(pathvalue.endsWith(".gif") || pathvalue
								.endsWith(".css"))) {
					pathvalue = "/jinfonet/expired.jsp";
				}
			}

		}
		if (pathvalue == null) {
			res
					.sendError(HttpServletResponse.SC_NOT_FOUND,
							"The requested resource ("
									+ HtmlEncoder.encode(pathMsgBytes.toString())
									+ ") is not available.");

			return;
		}
		path = pathvalue;
		req.setServletPath(path);

		// The lower-cased path is checked for a script tag, its URL-encoded form, or a javascript:
		// or vbscript: scheme; any hit becomes a 404.
		boolean filtered = path.toLowerCase().indexOf("<script>") != -1;
		if (!filtered)
			filtered = path.toLowerCase().indexOf("%3cscript%3e") != -1;
		if (!filtered)
			filtered = path.toLowerCase().indexOf("javascript:") != -1;
		if (!filtered)
			filtered = path.toLowerCase().indexOf("vbscript:") != -1;

		// Admin paths are refused with 403, and the message names the configured admin port.
		if (path.startsWith("/jradmin") || path.startsWith("/admin")) {
			res.sendError(HttpServletResponse.SC_FORBIDDEN,
					"Please use http admin server port "
							+ server.adminport + " to access it!");
			return;
		} else if (filtered) {
		
			res.sendError(HttpServletResponse.SC_NOT_FOUND,
					"File not found!");
			return;
		} else {
			boolean servletfound = false;

		
			Properties mappings=httpServer.getMappings();
			// Properties is a Hashtable, so keys come in no defined order; when two mappings both
			// match a path, which one is used is not fixed.
			Enumeration e=mappings.keys();
			while(e.hasMoreElements())
			{
				String servletPath=(String)e.nextElement();
				String servletName=(String)mappings.get(servletPath);
				if (servletPath.startsWith(".")) {
					if (path.toLowerCase().endsWith(
							servletPath.toLowerCase())) {

					
						// Only the .jsp mapping checks that the file exists; other extension
						// mappings go straight to their servlet, keeping the full path as servlet
						// path.
						if (servletPath.equals(".jsp")) {
								File file = new File(server
										.getRealPath(path));
								if (!file.exists()) {
									res
											.sendError(
													HttpServletResponse.SC_NOT_FOUND,
													"File not found: "
															+ HtmlEncoder
																	.encode(path));
									return;
								}
							}
						
							Servlet servlet = httpServer
							.getServlet(servletName);
							if (servlet == null) {
								res.sendError(HttpServletResponse.SC_NOT_FOUND,
										"Cannot load servlet " + servletName+" for serving request");
								return;
							}
							try {
								servlet.service(req, res);
							} catch (ServletException ex) {
								// Only a ServletException with this message is swallowed; any
								// other, including one with no message, is rethrown.
								String exmsg = ex.getMessage();
								// "can't mix text and binary input" is ignored
								if (exmsg == null
										|| exmsg
												.indexOf("can't mix text and binary input") < 0)
									throw ex;
							}
							servletfound = true;
							break;

						
					}
				} else {

					// Prefix mappings skip anything under the DHTML JSP path, if that property is
					// set, so those requests fall to later mappings or to file serving.
					if (path.startsWith(servletPath)&&(dhtmlJspPath == null || !path.startsWith(dhtmlJspPath))) {
						Servlet servlet = null;
					
							String pathInfo = path.substring(servletPath
									.length());
							// The prefix must end at a separator. "/foo" matches "/foo/x" but not
							// "/foobar". A partial match tries the further mappings.
							if (pathInfo.length() == 0
									|| pathInfo.charAt(0) == '/'
									|| pathInfo.charAt(0) == '\\'){
									servlet=httpServer
									.getServlet(servletName);
							}
							else
								continue;
						if (servlet == null) {
							res.sendError(HttpServletResponse.SC_NOT_FOUND,
									"Cannot load servlet " + servletName+" for serving request");
							return;
						}
						req.setServletPath(servletPath);
						// For mapping /report and path /report/a/b, the servlet path becomes
						// /report and the path info /a/b; an exact match or a trailing slash gives
						// null path info.
						String newPathInfo = path.substring(servletPath
								.length());
						if (newPathInfo.equals("")
								|| newPathInfo.equals("/"))
							newPathInfo = null;
						req.setPathInfo(newPathInfo);
						// Unlike the extension branch, a ServletException from a prefix-mapped
						// servlet is not filtered and propagates to the caller.
						servlet.service(req, res);
						servletfound = true;
						break;
					}

				}
			}
		
			
		
			if (!servletfound) {
				serveFile(req, res, path);
			}
		}
	}

	/**
	 * Streams a resource that no mapping claimed. Paths ending in a separator, starting with /..,
	 * naming a .jsp.bak file, or pointing at a directory are answered with 404.
	 */
	private void serveFile(HttpServletRequest req, HttpServletResponse res,
			String path) throws IOException {
		ServiceLogger.logDebug(6680041, path, 6);

		String extname = "";

		int pos = path.lastIndexOf('.');

		if (pos > 0)
			extname = path.substring(pos);

		String contentType = ServerEnv.getMimeTypeTable().getMimeType(extname);

		res.setContentType(contentType);

		try {

			if (path.endsWith("/") || path.endsWith(File.separator)
					|| path.startsWith("/..")
					|| path.endsWith(".jsp.bak")) {

				res.sendError(HttpServletResponse.SC_NOT_FOUND, "File " + HtmlEncoder.encode(path)
						+ " not found!");
				return;
			} else if (path.indexOf("<script>") > 0
					|| path.indexOf("javascript:") > 0) {
			
				res.sendError(HttpServletResponse.SC_NOT_FOUND,
						"File not found!");
				return;
			}

			File f = new File(server.getRealPath(path));
			if (f.isDirectory()) {

				res.sendError(HttpServletResponse.SC_NOT_FOUND, "File " + HtmlEncoder.encode(path)
						+ " not found!");
				return;
			} else if (ServerUtil.isFileNotModified(f, req, res)) {
				HttpSession session = req.getSession(false);
				String sessionid = session == null ? null : session.getId();
				ServiceLogger.logAccessSuccessEvent(ServerEnv.getActiveRealm(), req.getRemoteUser(),
						sessionid, 5680042, path, 5);
				return;
			}

		} catch (Throwable ex) {
				// A failure during these checks is only logged, and the copy below still runs.
				ServiceLogger.logError(ex);
		}
		res.setStatus(HttpServletResponse.SC_OK);
		OutputStream os = res.getOutputStream();

		InputStream is = server.getResourceAsStream(path);
		if (is == null) {
			res.sendError(HttpServletResponse.SC_NOT_FOUND, "File " + HtmlEncoder.encode(path)
					+ " not found!");
		
			return;
		}
		int count = is.available();
		
		res.setContentLength(count);

		// Bytes are copied in 8192-byte chunks until read returns zero or end of stream. On a
		// failure the input is closed and the error rethrown, so no success is logged.
		byte[] buffer = new byte[8192];
		try {
			int bytes = is.read(buffer);
			while (bytes > 0) {
				os.write(buffer, 0, bytes);
				bytes = is.read(buffer);
			}
		} catch (Throwable ex) {
			// a failed copy is not logged as a success
			ServiceLogger.logError(ex);
			is.close();
			throw ex;
		}
		is.close();

		os.close();
		HttpSession session = req.getSession(false);
		String sessionid = session == null ? null : session.getId();
		ServiceLogger.logAccessSuccessEvent(ServerEnv.getActiveRealm(), req.getRemoteUser(),
				sessionid, 5680043, path, 6);
	}

}
