package server.servlet.http;

import java.io.File;

import javax.servlet.Servlet;

import jet.cs.ExProperties;
import jet.server.ServerEnv;
import jet.server.servlets.RcServlet;

import server.servlet.ServletLoader;

/**
 * Admin listener. It listens on the admin ports of the main server's host addresses, and serves
 * the admin console (RcServlet) with the servlets of its own servlet properties file.
 */
public class HttpAdminServer extends HttpServerBase {
	private HttpServer httpServer;

	private RcServlet rcServlet;

	public HttpAdminServer(ExProperties serverProps, HttpServer httpServer) {
		super(serverProps);
		this.serverProps = serverProps;
		this.httpServer = httpServer;
		// The admin server shares the main server's settings; port stays the main port, which
		// the admin handler names when it refuses the main server's paths.
		hostAddrs = httpServer.getHostAddrs();
		port = httpServer.getPort();
		adminport = httpServer.adminport;
		// Only the secure admin port has a key of its own; without that key the value already set
		// is kept.
		secureAdminPort = serverProps.getProperty("httpserver.ssl.admin.port",
				secureAdminPort);
		backlog = httpServer.getBacklog();
		maxHandlers = httpServer.getMaxHandlers();
		maxConnections = httpServer.getMaxConnections();
		timeout = httpServer.getTimeout();
		name = httpServer.getServerInfo();
		mimeTypeTable = ServerEnv.getMimeTypeTable();
		shutdownTimeout = ServerEnv.getShutdownTimeout();
		htmlPath = ServerEnv.htmlPath;
	}

	public void setServer(HttpServer httpServer) {
		this.httpServer = httpServer;
	}

	public HttpServer getServer() {
		return this.httpServer;
	}

	public RcServlet getRcServlet() {
		return rcServlet;
	}

	public void initLoader() {
		// Admin servlets are loaded from the working folder.
		loader = new ServletLoader(".");
		// Defaults to bin/admin.properties under reporthome.
		servletPropFile = serverProps.getProperty(
				"httpserver.servlet.admin.propfile",
				System.getProperty("reporthome", ".") + File.separator + "bin"
						+ File.separator + "admin.properties");
		loadServletProps();
		// When several auto-started servlets are RcServlets, the last one found is kept for
		// getRcServlet.
		if (autoStartedServlets != null) {
			for (int i = 0; i < autoStartedServlets.length; i++) {
				Servlet o = getServletEx(autoStartedServlets[i]);
				if (o instanceof RcServlet)
					this.rcServlet = (RcServlet) o;
			}
		}
	}

	protected int getServicePort() {
		return adminport;
	}

	protected int getSecureServicePort() {
		return secureAdminPort;
	}

	protected String getThreadGroupName() {
		return "Admin Service";
	}

	public void startHandler() {
		HttpAdminServerHandler handler = new HttpAdminServerHandler(this);
		// Each handler is recorded before its thread starts, and it runs in the handlers thread
		// group.
		handlerThreads.addElement(handler);
		new Thread(handlers, handler).start();
	}
}
