/*
 * Configures the dashboard HTTP service. The constructor reads host, port, limit, timeout and name
 * settings from the server properties, and startHandler starts each HttpDashboardServerHandler
 * thread. The main HttpServer reference can be replaced through setServer, and handlers read it
 * through getServer on every request.
 */
package server.servlet.http;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.StringTokenizer;
import java.util.Vector;

import jet.cs.ExProperties;
import jet.server.ServerEnv;
import jet.server.util.ServerUtil;

public class HttpDashboardServer extends HttpServerBase {
	private HttpServer httpServer;

	public HttpDashboardServer(ExProperties serverProps,HttpServer httpServer) {
		super(serverProps);
		this.serverProps = serverProps;
		loadProperties();
		// These reads use fixed defaults of 100 and 150 and replace what loadProperties set;
		// handlers are then capped at connections, so 200 handlers and 150 connections give 150.
		maxHandlers = this.serverProps.getProperty("httpserver.max.handlers",
				100);
		maxConnections = this.serverProps.getProperty(
				"httpserver.max.connections", 150);
		if (maxHandlers > maxConnections)
			maxHandlers = maxConnections;
		mimeTypeTable = ServerEnv.getMimeTypeTable();
		shutdownTimeout = ServerEnv.getShutdownTimeout();
		htmlPath = ServerEnv.htmlPath;
		this.httpServer=httpServer;
	}
	public void setServer(HttpServer httpServer){this.httpServer=httpServer;}
	
	public HttpServer getServer(){return this.httpServer;}
	private void loadProperties() {
		useAllHosts = serverProps.getProperty("httpserver.host.all", true);
		hostName = serverProps.getProperty("httpserver.host.name");
		if (hostName == null || hostName.trim().length() == 0)
			hostName = "*";
		if (!useAllHosts && !hostName.equals("*")) {
			// The host setting is split on spaces, tabs and semicolons. An unknown name is
			// reported and skipped, and a second name that resolves to an address already listed
			// is not added again.
			StringTokenizer st = new StringTokenizer(hostName, " \t;");
			Vector hosts = new Vector();
			InetAddress address = null;
			while (st.hasMoreElements()) {
				String host = st.nextToken();
				try {
					address = InetAddress.getByName(host);
					if (!hosts.contains(address))
						hosts.addElement(address);
				} catch (UnknownHostException ex) {

					System.err.println("Unknown host address " + host);
				}
				hostAddrs = new InetAddress[hosts.size()];
				hosts.copyInto(hostAddrs);
			}
		} else {

			try {
				// With all hosts, or a host name of *, every local address is used.
				hostAddrs = (InetAddress[]) ServerUtil.getAllLocalAddresses()
						.toArray(new InetAddress[0]);
			} catch (UnknownHostException ex) {

				System.err.println("Unknown host address " + ex.getMessage());
			}
		}
		// Without settings the dashboard uses port 8887 and secure port 6887. The remaining
		// settings keep their current field values as defaults.
		port = serverProps.getProperty("httpserver.dashboard.port",8887);
		securePort = serverProps.getProperty("httpserver.ssl.dashboard.port",
				6887);
		// The admin port is named when admin paths are refused on this port.
		adminport = serverProps.getProperty("httpserver.admin.port", adminport);
		backlog = serverProps.getProperty("httpserver.backlog", backlog);
		maxHandlers = serverProps.getProperty("httpserver.max.handlers",
				maxHandlers);
		maxConnections = serverProps.getProperty("httpserver.max.connections",
				maxConnections);
		if (maxHandlers > maxConnections)
			maxHandlers = maxConnections;
		timeout = serverProps.getProperty("httpserver.timeout", timeout);
		name = serverProps.getProperty("httpserver.name", name);

	}
	
	public void initLoader(){
		
	}

	protected int getServicePort() {
		return port;
	}

	protected int getSecureServicePort() {
		return securePort;
	}

	protected String getThreadGroupName() {
		return "Dashboard Service";
	}

	/**
	 * Each call adds one handler to handlerThreads and runs it in the handlers thread group.
	 */
	public void startHandler() {
		HttpDashboardServerHandler handler = new HttpDashboardServerHandler(
				this,httpServer);
		handlerThreads.addElement(handler);
		new Thread(handlers, handler).start();
	}
}
