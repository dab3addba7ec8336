/*
 * Serves requests arriving on the admin port. service validates the path, swaps in the expiry page
 * when a virtual licence has expired, and routes the request: paths under /jradmin go to the
 * server's RcServlet, .jsp paths to the main server's jspservlet, and paths containing /help/ to
 * its sendfile servlet. Anything else goes to serveFile, which streams the resource itself. Errors
 * are sent as 404 or 403 responses and the method returns instead of throwing.
 */
package server.servlet.http;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.servlet.Servlet;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import jet.server.ServerEnv;
import jet.server.log.ServiceLogger;
import jet.server.servlets.RcServlet;
import jet.server.util.HtmlEncoder;
import jet.server.util.ServerUtil;

/**
 * The server passed in must be an HttpAdminServer, since service casts it to reach the RcServlet
 * and the main server's servlets.
 */
public class HttpAdminServerHandler extends HttpServerHandlerBase {
	protected HttpAdminServerHandler(HttpAdminServer server) {
		super(server);
	}
	protected void service(HttpRequest req, HttpResponse res)
			throws ServletException, IOException {
		MessageBytes pathMsgBytes = req.getRequestPath();
		String path = parsePath(pathMsgBytes, req);
		ServiceLogger.logDebug(6680135, path, 6);
	
		// A null result is answered below with 404, quoting the encoded raw request path.
		String pathvalue = getValidPath(path);
		
		// When the licence has expired, every path except .gif and .css files is sent to the
		// expiry page, including paths that failed validation, so that page can still load its
		// images and styles.
		if (ServerEnv.isVirtualLicence()){
			if (ServerEnv.checkExpired() != null) {
				if (pathvalue == null
						|| !(pathvalue.endsWith(".gif") || pathvalue
								.endsWith(".css"))) {
					pathvalue = "/admin/expired.jsp";
				}
			}

		}
		if (pathvalue == null) {
			res
					.sendError(HttpServletResponse.SC_NOT_FOUND,
							"The requested resource (" + HtmlEncoder.encode(pathMsgBytes.toString())
									+ ") is not available.");
			
			return;
		}
		path = pathvalue;
		req.setServletPath(path);
		boolean servletfound = false;
		

		// The lower-cased path is checked for a script tag, its URL-encoded form, or a javascript:
		// or vbscript: scheme; any hit is answered as not found.
		boolean filtered = path.toLowerCase().indexOf("<script>") != -1;
		if (!filtered)
			filtered = path.toLowerCase().indexOf("%3cscript%3e") != -1;
		if (!filtered)
			filtered = path.toLowerCase().indexOf("javascript:") != -1;
		if (!filtered)
			filtered = path.toLowerCase().indexOf("vbscript:") != -1;
		// These two prefixes are refused with 403, and the message names this server's port as the
		// one to use.
		if (path.startsWith("/jinfonet") || path.startsWith("/adhoc")) {
			res.sendError(HttpServletResponse.SC_FORBIDDEN,
					"Please use http server port " + server.port
							+ " to access it!");
			return;
		} else if (filtered) {
			res.sendError(HttpServletResponse.SC_NOT_FOUND,
					"File not found!");
			return;
		} else {
			String rcServletPath = "/jradmin";
			String sendFileServletPath = "/servlet/sendfile";
			if (path.startsWith(rcServletPath)) {
				req.setServletPath(rcServletPath);
				// The rest of the path becomes the path info: /jradmin/status gives /status, while
				// /jradmin or /jradmin/ gives null.
				String newPathInfo = path.substring(rcServletPath
						.length());
				if (newPathInfo.equals("") || newPathInfo.equals("/"))
					newPathInfo = null;
				req.setPathInfo(newPathInfo);
				RcServlet rcServlet = ((HttpAdminServer) server)
						.getRcServlet();
				if (rcServlet != null) {
					rcServlet.service(req, res);
				} else {

					res.sendError(HttpServletResponse.SC_NOT_FOUND,
							"Cannot load jrservlet for serving request");
				}
				// The request counts as handled even when no RcServlet exists and a 404 was sent,
				// so serveFile is skipped.
				servletfound = true;
			} else if (path.toLowerCase().endsWith(".jsp")) {
				File file = new File(server.getRealPath(path));
				if (!file.exists()) {
					res.sendError(HttpServletResponse.SC_NOT_FOUND,
							"File not found: " + HtmlEncoder.encode(path));
					return;
				}
				Servlet servlet = ((HttpAdminServer) server).getServer()
						.getServlet("jspservlet");
				if (servlet == null) {
					res
							.sendError(HttpServletResponse.SC_NOT_FOUND,
									"Cannot load servlet jspservlet for serving request");
					return;
				}
				try {
					servlet.service(req, res);
				} catch (ServletException ex) {
					// A ServletException with this message is swallowed. Any other, with or
					// without a message, is rethrown.
					String exmsg = ex.getMessage();
					// "can't mix text and binary input" is ignored
					if (exmsg == null
							|| exmsg.indexOf("can't mix text and binary input") < 0)
						throw ex;
				}
				servletfound = true;
			} else if (path.indexOf("/help/") != -1) {
				Servlet servlet = ((HttpAdminServer) server).getServer()
						.getServlet("sendfile");
					if (servlet == null) {
						res
								.sendError(HttpServletResponse.SC_NOT_FOUND,
										"Cannot load sendfile jspservlet for serving request");
						return;
					}
					try {
						// Path info is set the same way as in the rc branch:
						// /servlet/sendfile/help/a.htm gives /help/a.htm, and /doc/help/a.htm
						// passes whole.
						req.setServletPath(sendFileServletPath);
						// Path info is the path after "/servlet/sendfile", or the whole path
						// when it does not start with that prefix.
						String newPathInfo = path.startsWith(sendFileServletPath) ? path.substring(sendFileServletPath
								.length()) : path;
						if (newPathInfo.equals("") || newPathInfo.equals("/"))
							newPathInfo = null;
						req.setPathInfo(newPathInfo);
						servlet.service(req, res);
					} catch (ServletException ex) {
						String exmsg = ex.getMessage();
						// "can't mix text and binary input" is ignored
						if (exmsg == null
								|| exmsg
										.indexOf("can't mix text and binary input") < 0)
							throw ex;
					}
					servletfound = true;
				
					
				}

			if (!servletfound) {
				serveFile(req, res, path);
			}
		}
	}

	
	
	private void serveFile(HttpRequest req, HttpResponse res, String path)
			throws IOException {
		
		ServiceLogger.logDebug(6680029, path, 6);
	

	
		// An empty path or / falls back to the admin select page.
		if (path == null || path.equals("") || path.equals("/")) {
			path = "/admin/select.htm";
		}
		String extname = "";
		// The extension keeps its dot: /admin/logo.gif gives .gif, while a path with no dot, or
		// only a leading one, looks up the empty extension.
		int pos = path.lastIndexOf('.');

		if (pos > 0)
			extname = path.substring(pos);

		String contentType = ServerEnv.getMimeTypeTable()
				.getMimeType(extname);

		res.setContentType(contentType);

		try {
			
			if (path.endsWith("/") || path.endsWith(File.separator)
					|| path.startsWith("/..")
					|| path.endsWith(".jsp.bak")) {

				res.sendError(HttpServletResponse.SC_NOT_FOUND, "File "
						+ HtmlEncoder.encode(path) + " not found!");
				return;
			} else if (path.indexOf("<script>") > 0
					|| path.indexOf("javascript:") > 0) {
				res.sendError(HttpServletResponse.SC_NOT_FOUND,
						"File not found!");
				return;
			}

			File f = new File(server.getRealPath(path));
			if (f.isDirectory()) {
				res.sendError(HttpServletResponse.SC_NOT_FOUND, "File "
						+ HtmlEncoder.encode(path) + " not found!");
				return;
			} else if (ServerUtil.isFileNotModified(f, req, res)) {
				HttpSession session = req.getSession(false);
				String sessionid =
					session==null ? null:session.getId();
				ServiceLogger.logAccessSuccessEvent( ServerEnv.getActiveRealm(),req.getRemoteUser(),sessionid,5680030,path,5);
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
		// The content length is whatever the stream reports as available before reading starts.
		int count = is.available();
			res.setContentLength(count);

		byte[] buffer = new byte[8192];
		try
		{
			int bytes = is.read(buffer);
			while (bytes > 0) {
				os.write(buffer, 0, bytes);
				bytes = is.read(buffer);
			}
		}catch(Throwable ex)
		{
			// a failed copy is not logged as a success
			ServiceLogger.logError(ex);
			is.close();
			throw ex;
		}
		is.close();

		os.close();	
		HttpSession session = req.getSession(false);
		String sessionid =
			session==null ? null:session.getId();
		ServiceLogger.logAccessSuccessEvent( ServerEnv.getActiveRealm(),req.getRemoteUser(),sessionid,5680031,path,
				6);
	}

}
