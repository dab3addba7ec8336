/*
 * Builds the HTTP server from saved settings merged with any passed in, and runs it with an admin
 * server and a dashboard server. The constructor calls loadProperties. That method writes the
 * passed settings into the server properties file, checks the environment, works out the host
 * addresses and ports, then loads the servlet properties and saves. startAll parses the
 * command-line arguments, wires the admin and dashboard servers to the main server, and starts all
 * three. needRestart sets a static flag and calls restart on a new thread. restart shuts this
 * server down, builds a fresh one from the saved file and points the admin and dashboard servers
 * at it.
 */
package server.servlet.http;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Enumeration;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.servlet.Servlet;

import jet.cs.ExProperties;
import jet.server.ServerEnv;
import jet.server.log.ServiceLogger;
import jet.server.servlets.JRServlet;
import jet.server.util.ServerUtil;
import jet.server.util.SortExProperties;
import jet.util.AsciiProperties;

import server.servlet.ServletLoader;

/**
* The main http server class.
*/
public class HttpServer extends HttpServerBase
{
        private JRServlet jrServlet;
        private HttpAdminServer adminServer;
        
	private HttpDashboardServer dashboardServer;
        

        public HttpServer(ExProperties props, boolean restart) throws Exception
        {
                // Defaults of 100 handlers and 150 connections are set before loadProperties,
                // which reads httpserver.max.handlers with the current value as its default. Both
                // limits are then read again with the same defaults.
                super(props);
				maxHandlers = 100;
				maxConnections = 150;
                // Read in properties
				loadProperties(props, restart);
				maxHandlers = serverProps.getProperty("httpserver.max.handlers", 100);
				maxConnections = serverProps.getProperty("httpserver.max.connections", 150);
						// Handlers are capped at the connection limit; for example, 200 handlers
						// with 150 connections gives 150 handlers.
						if (maxHandlers > maxConnections) {
								maxHandlers = maxConnections;
						}
				mimeTypeTable = ServerEnv.getMimeTypeTable();
				shutdownTimeout = ServerEnv.getShutdownTimeout();
				htmlPath = ServerEnv.htmlPath;
				JRequestDispatcherImpl.useOldForwardMethod = ServerEnv.isUseOldForwardMethod();
				HttpResponse.outputEncoding = ServerEnv.getOutputEncoding(); 
        }
        
        public void setAdminServer(HttpAdminServer adminServer)
        {
                this.adminServer = adminServer;
        }
        
        public HttpAdminServer getAdminServer()
        {
                return adminServer;
        }
        
	public void setDashboardServer(HttpDashboardServer dashboardServer)
        {
                this.dashboardServer = dashboardServer;
        }

		private Properties mappings = null;
        public Properties getMappings(){
				// The mapping file is read only once. On an IOException the error is logged and
				// the empty table is kept, so later calls return it without trying again.
				if(mappings == null) {
						mappings = new AsciiProperties();
						try{
								String propFile = ServerEnv.homePath + "bin" +
												File.separator + "mapping.properties";
								FileInputStream in = new FileInputStream(propFile);
								try {
										mappings.load(in);
								} finally {
										in.close();
								}
						}catch (IOException ex){
								ServiceLogger.logError(2680075,2);
								ServiceLogger.logError(ex);
						}
				}
				return mappings;
        }
        
        public void loadProperties(ExProperties props, boolean restart) throws Exception
        {
				// Settings are only written when some were passed. restart passes an empty set, so
				// the file stays as it is and is read back unchanged.
				if(props.size() > 0) {//save parameters to servProp
						servPropName = ServerEnv.getServPropName();
						SortExProperties charSortProps = new SortExProperties();
						File servPropFile = new File(servPropName);
						if(servPropFile.exists())
								charSortProps.load(servPropName);
						charSortProps.merge(props);//用参数覆盖配置文件的
						charSortProps.save(servPropName,"");
				}
				// check runs on the first start and recheck runs on a restart.
				if(!restart)
						ServerEnv.check();
				else
						ServerEnv.recheck();
				servPropName = ServerEnv.getServPropName();
				serverProps = ServerEnv.getServerProps();
				// Set host address
				useAllHosts = serverProps.getProperty("httpserver.host.all", true);
				hostName = serverProps.getProperty("httpserver.host.name");
				// A missing or blank host name becomes "*", which, like httpserver.host.all
				// (default true), binds every local address.
				if(hostName == null || hostName.trim().length() == 0)
						hostName = "*";
				if (useAllHosts || hostName.equals("*")){
						try{
								hostAddrs = (InetAddress[])ServerUtil.getAllLocalAddresses().toArray(new InetAddress[0]);
						}catch (UnknownHostException e){
								System.err.println("Unknown host address " + e.getMessage());
						}
				}else{
						// Names are split on spaces, tabs and semicolons. A name that fails to
						// resolve is printed and skipped, and an address reached through two names
						// is kept once.
						StringTokenizer st = new StringTokenizer( hostName, " \t;");
						InetAddress address;
						Vector hosts = new Vector();
						while (st.hasMoreElements()){
								String host = st.nextToken();
								try{
										address = InetAddress.getByName(host);
										if (!hosts.contains(address)) 
												hosts.addElement(address);
								}catch (UnknownHostException e){
										System.err.println("Unknown host address " + host);
								}
								hostAddrs = new InetAddress[hosts.size()];
								hosts.copyInto(hostAddrs);
						}
				}
				port = serverProps.getProperty("httpserver.port", port);
				// The SSL port defaults to the HTTP port just read, not to its earlier value.
				securePort = serverProps.getProperty("httpserver.ssl.port", port);
				adminport = serverProps.getProperty("httpserver.admin.port", adminport);
				backlog = serverProps.getProperty("httpserver.backlog", backlog);
				maxHandlers = serverProps.getProperty("httpserver.max.handlers", maxHandlers);
				timeout = serverProps.getProperty("httpserver.timeout", timeout);
				name = serverProps.getProperty("httpserver.name", name);
				// The default path is the reporthome system property (or ".") followed by
				// bin/servlet.properties.
				servletPropFile = serverProps.getProperty("httpserver.servlet.propfile", 
						System.getProperty("reporthome",".") + File.separator +"bin" + File.separator + "servlet.properties");
				loadServletProps();
				saveProperties();
        }
        
        public void initLoader()
        {
				setAttribute(ServerEnv.ID_SERVER, this);
				// adminServer must be set before this runs, or null is registered; startAll sets
				// it before start.
				setAttribute(ServerEnv.ID_ADMINSERVER, adminServer);
				loader = new ServletLoader(".");
				// Each auto-started servlet is loaded now. If several are JRServlet instances, the
				// last one is kept.
				if (autoStartedServlets != null) {
						for(int i=0; i < autoStartedServlets.length; i++){
								Servlet o = getServletEx(autoStartedServlets[i]);
								if (o instanceof JRServlet) 
									this.jrServlet = (JRServlet) o;
						}
				}
        }

        protected int getServicePort() 
        {
				return this.port;
        }
            
        protected int getSecureServicePort()
        {
				return this.securePort;
        }
        
        JRServlet getJRServlet()
        {
				return this.jrServlet;
        }
        
		protected String getThreadGroupName()
		{ 
        return "Server Service"; 
		}
		
		public void startHandler()
		{
				// Each handler is recorded in handlerThreads and runs on its own thread in the
				// handlers group.
				HttpServerHandler handler = new HttpServerHandler(this);
				handlerThreads.addElement(handler);
				Thread t = new Thread(handlers, handler);
				t.start();
		}
	
        public void start()
        {
                super.start();
        }
		
		/**
		 * quit also releases the preview lock and ends the JVM; quitWithoutExit only stops the
		 * server and closes the loggers.
		 */
		public void quit(){
				super.quit();
				ServiceLogger.closeAll();
				PreviewServerLocker.newInstance().destory();
				PreviewServerLocker.releaseInstance();
				System.exit(0);
		}
		
		public void quitWithoutExit(){
				super.quit();
				ServiceLogger.closeAll();
		}
		
		/**
		 * The flag is static, so it is shared by the old and new server instances across a
		 * restart.
		 */
		static boolean restartPending = false;
		public void restart(){
			// The new server gets empty properties, so loadProperties skips the merge and reads
			// the saved file through recheck. If construction or start fails, the error is logged
			// and this server stays shut down.
			shutdown();
			ExProperties prop = new ExProperties();
			try{
					HttpServer server = new HttpServer(prop,true);
					adminServer.setServer(server);
					dashboardServer.setServer(server);
					server.setAdminServer(adminServer);
					server.setDashboardServer(dashboardServer);
					server.start();
					// restartPending is cleared only when the new server starts. After a failure it
					// stays true.
					restartPending = false;
			}catch(Exception e){
					ServiceLogger.logError(e);
			}
		}
		
		/**
		 * restart runs on a separate thread, so this call returns before the shutdown begins.
		 */
		public void needRestart(){
            restartPending = true;
            RestartWaiter waiter = new RestartWaiter(this);
            (new Thread(waiter)).start();
		}
		
		class RestartWaiter implements Runnable
		{
				HttpServer server = null;
				RestartWaiter(HttpServer s)
				{
						this.server = s;
				}
				public void run(){
						server.restart();
				}
		}

		public String getInitParameter(String name)
		{
				// Initialization parameters are looked up in the table returned by
				// getAppInitParameters.
				return (String)getAppInitParameters().get(name);
		}
		
		public Enumeration getInitParameterNames()
		{
				return getAppInitParameters().keys();
		}
		/**
		 * Starts the main, admin and dashboard servers. Each key=value argument is a setting
		 * that is merged into bin/server.properties.
		 */
		public static void main(String[] args) throws Exception
		{
				startAll(args);
		}

		static HttpServer startAll(String[] args) throws Exception
		{
				ExProperties props = new ExProperties();
				// Only arguments with '=' after the first character count: "port=8080" sets port
				// to 8080, "a=b=c" sets a to "b=c", and "=x" or "debug" is ignored.
				for (int i = 0; i < args.length; i++) {
						int eq = args[i].indexOf('=');
						if (eq > 0)
								props.setProperty(args[i].substring(0, eq), args[i].substring(eq + 1));
				}
				HttpServer server = new HttpServer(props, false);
				// The admin and dashboard servers share the main server's loaded properties.
				HttpAdminServer adminServer = new HttpAdminServer(server.getServerPorps(), server);
				HttpDashboardServer dashboardServer = new HttpDashboardServer(server.getServerPorps(), server);
				// initLoader registers the admin server, so both are set before start.
				server.setAdminServer(adminServer);
				server.setDashboardServer(dashboardServer);
				server.printSettings();
				// The main server starts first, then the admin server, then the dashboard server.
				server.start();
				adminServer.start();
				dashboardServer.start();
				return server;
		}

		public void lockForPreviewServer(){
				// Takes the preview lock that quit destroys and releases.
				PreviewServerLocker.newInstance().lock();
		}
        
}
