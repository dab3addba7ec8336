/*
 * Runs an abstract servlet HTTP server that is also its own ServletContext and its own
 * ServerListener. run() opens a ServiceHandler per host address, plus a secure one when SSL is
 * enabled, then loops: it waits for an idle handler, starting handlers up to maxHandlers, takes a
 * socket handed in through offerSocket with accept(), and queues it with putConnection for a
 * handler blocked in getConnection. The instance monitor guards avail, total, aliveSockets and
 * sockets, while the connections queue has its own monitor. Subclasses supply the ports, thread
 * group name, handler start and loader, and start() must run after serverProps and htmlPath are
 * set. shutdown() sets stopping, closes every listening and pending socket, and blocks until
 * processStop ends the server thread.
 */
package server.servlet.http;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.URL;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.servlet.RequestDispatcher;
import javax.servlet.Servlet;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;

import jet.JSRuntimeException;
import jet.cs.ExProperties;
import jet.server.ServerEnv;
import jet.server.log.ServiceLogger;
import jet.server.util.MIMETypeTable;
import jet.server.util.TypeUtil;
import jet.util.AsciiProperties;

import server.servlet.ServletLoader;
import server.servlet.log.HttpLog;
import server.servlet.util.Queue;
import server.servlet.util.QueueEmptyException;
import server.servlet.util.QueueFullException;

/**
 * HttpServer initializes the socket port that listens for connections and
 * passes new connections to handler threads.
 */
public abstract class HttpServerBase implements Runnable, ServletContext,
		ServerListener {
	
	/**
	 * Joined with SERVER_VERSION as "name/version" for the busy response's Server header and for
	 * the default name that getServerInfo returns.
	 */
	public static final String SERVER_NAME = "JRServer";

	public static final String SERVER_VERSION = "2.0 Technology Preview";
	
	/** queue for getting servlet pool workers to handle incoming connections */
	protected Queue connections;

	/** handlers maintained in pool */
	protected ThreadGroup handlers;

	/**
	 * Holds HttpServerHandlerBase objects; shutdown closes each one's socket and empties the
	 * vector while holding the vector's own lock.
	 */
	protected Vector handlerThreads = new Vector();

	/**
	 * Limit on handler threads that run() starts, and also the capacity of the connections queue.
	 */
	protected int maxHandlers = 0;

	/**
	 * offerSocket admits a new socket only while total plus aliveSockets stays below this value.
	 */
	protected int maxConnections = 0;

	/**
	 * Count of sockets parked in the sockets vector; offerSocket raises it, accept lowers it, both
	 * under the instance lock.
	 */
	protected int aliveSockets = 0;
	/**
	 * the response sent to connections that are rejected because the
	 * connection limit is reached
	 */
	public static byte[] busyHead = new byte[256];
	/**
	 * The static block replaces both arrays with the encoded header and page, so these initial
	 * sizes only remain if encoding fails.
	 */
	public static byte[] busyContent = new byte[512];
	static {
		final String errCode = "503 Service Unavailable";
		StringBuffer buffer = new StringBuffer(100);
		buffer.append("<html><head><title>");
		buffer.append(errCode);
		buffer.append("</title></head>\n");
		buffer.append("<h1>");
		buffer.append(errCode);
		buffer.append("</h1><body>\n");
		buffer.append("<pre>\n");
		buffer.append("Server is busy now, please try again later!");
		buffer.append("\n</pre>\n");
		buffer.append("<p>");
		buffer.append("</body></html>\n");
		// Content-Length counts characters; the page is plain ASCII, so this matches the byte
		// count under any ASCII-compatible default charset.
		int contentLength = buffer.length();
		StringBuffer header = new StringBuffer(100);
		header.append("HTTP/1.0 " + errCode);
		header.append("\nServer: " + SERVER_NAME + "/" + SERVER_VERSION);
		header.append("\nContent-Type: " + "text/html");
		header.append("\nContent-Length: " + contentLength);
		header.append("\nConnection: close");
		// The date is fixed once at class load, so every busy response carries the same time; the
		// blank line after it ends the header block.
		header.append("\nDate: " + new Date());
		header.append("\n\n");
		try {
			busyHead = header.toString().getBytes();
			busyContent = buffer.toString().getBytes();
		} catch (Exception e) {
		}
	}

	/**
	 * Milliseconds getConnection waits for a queued connection before the handler gives up, 500 by
	 * default.
	 */
	protected int timeout = 500;

	protected int port = 8888;

	protected int securePort = 6888;

	protected int adminport = 8889;

	protected int secureAdminPort = 6889;

	/**
	 * Listen backlog passed to every ServiceHandler that run() creates.
	 */
	protected int backlog = 50;

	/**
	 * Handlers waiting in getConnection minus connections run() has already reserved; run() blocks
	 * while this is zero or less.
	 */
	protected int avail;

	/**
	 * Handler threads started and not yet timed out; run() starts a new one only while this is
	 * below maxHandlers.
	 */
	protected int total;

	protected String name = SERVER_NAME + "/" + SERVER_VERSION;

	/**
	 * Filled by loadServletProps with servlet.<name>.code, servlet.<name>.initArgs,
	 * context-param.* and autostart.servlet entries.
	 */
	protected Properties servletProps = new AsciiProperties();

	protected String servletPropFile;

	protected ServletLoader loader;

	protected SessionContextImpl sessionContext = new SessionContextImpl();

	/**
	 * Stays null when servlet.properties has no autostart.servlet entry.
	 */
	protected String[] autoStartedServlets;

	protected String servPropName;

	protected ExProperties serverProps;

	protected boolean useAllHosts;

	protected String hostName;

	protected boolean ssl = false;

	/**
	 * Must be set before run(); one plain service, and possibly a secure one, is opened per
	 * element.
	 */
	protected InetAddress[] hostAddrs;

	/**
	 * Cleared at each run(); waitForHandlers keeps waiting while it is not empty.
	 */
	protected Vector serviceHandlers = new Vector();

	/**
	 * Accepted sockets awaiting run(); accept takes the last one added, so it works as a stack.
	 */
	protected Vector sockets = new Vector();

	protected Thread serverThread;

	/**
	 * If no thread of this group is still active right after startup, run() treats it as no usable
	 * address.
	 */
	protected ThreadGroup serviceHandlerGroup;

	/**
	 * Contains this server itself, added by both public constructors.
	 */
	private Vector listeners = new Vector();

	protected int state = ServerNotStarted;

	/**
	 * Last failure; processStop picks ServerStoppedWithError when it is non-null.
	 */
	protected Exception errMsg = null;
	/**
	 * Set by shutdown; ends the run() loop and the wait inside accept.
	 */
	boolean stopping;

	private long handlerWaitMillis = 1000 * 15;

	/**
	 * States run through ServerNotStarted, ServerPreparetoStarting, ServerStarted, then one of the
	 * two stopped values.
	 */
	public static final int ServerNotStarted = 0;

	public static final int ServerPreparetoStarting = 1;

	public static final int ServerStarted = 2;

	public static final int ServerStopped = 3;

	public static final int ServerStoppedWithError = 4;

	/**
	 * Together with getMinorVersion this reports servlet API version 2.1.
	 */
	public int getMajorVersion() { return 2; }
    public int getMinorVersion() { return 1; }

	public ServletContext getContext(String uripath) {
		throw new JSRuntimeException(670018);
	}
	/**
	 * Maps the path through getRealPath and returns null when the canonical file lies outside
	 * htmlPath or is a directory. For example, "/../x" becomes htmlPath + "../x", which
	 * canonicalises outside the root. The file does not have to exist for a URL to be returned.
	 */
	public URL getResource(String path) {
		try {
			String realPath = getRealPath(path);
			File file = new File(realPath);
			if ( !isUnderBase(this.htmlPath, file) ) return null;
			if ( file.isDirectory() ) return null;
			return new URL("file:" + realPath);
		} catch (MalformedURLException e) {
			ServiceLogger.logError(e);
		} catch (IOException e) {
			ServiceLogger.logError(e);
		}
		return null;
	}

	/**
	 * Compares canonical paths; the base itself counts as inside, and the separator appended
	 * before the prefix test keeps "/www2/a" from matching base "/www".
	 */
	private static boolean isUnderBase(String base, File target) throws IOException {
		if (!base.endsWith(File.separator))
			base += File.separator;
		String basePath = new File(base).getCanonicalPath();
		String targetPath = target.getCanonicalPath();
		if (targetPath.equals(basePath))
			return true;
		// getCanonicalPath drops the trailing separator added earlier, so it is appended again
		// here.
		if (!basePath.endsWith(File.separator))
			basePath += File.separator;
		return targetPath.startsWith(basePath);
	}

	/**
	 * Returns null when getResource rejects the path, and also when opening the stream fails.
	 */
	public InputStream getResourceAsStream(String path) {
		try {
			URL url = getResource(path);
			if ( url == null) return null;
			return url.openStream();
		} catch (MalformedURLException e) {
		} catch (IOException e) {
		}
		return null;
	}

	/**
	 * Builds a fresh dispatcher bound to this server on every call.
	 */
	public RequestDispatcher getRequestDispatcher(String path) {
		JRequestDispatcherImpl dispatcher = new JRequestDispatcherImpl(path);
		dispatcher.setServer(this);
		return dispatcher;
	}

	/**
	 * Only the throwable is logged; msg is ignored.
	 */
	public void log(String msg, Throwable ex) {
		ServiceLogger.logError(ex);
	}

	public Enumeration getAttributeNames() {
		return htAttr.keys();
	}

	/**
	 * Hashtable rejects a null name or object with NullPointerException.
	 */
	public void setAttribute(String name, Object object) {
		htAttr.put(name, object);
	}

	public void removeAttribute(String name) {
		htAttr.remove(name);
	}

	public int getState() {
		return state;
	}

	public int getMaxHandlers() {
		return maxHandlers;
	}

	public int getMaxConnections() {
		return maxConnections;
	}

	/**
	 * A listener already present, compared by equals, is not added twice.
	 */
	public void addServerListener(ServerListener listener) {
		if (!listeners.contains(listener))
			listeners.addElement(listener);

	}

	public void removeServerListener(ServerListener listener) {
		if (listeners.contains(listener))
			listeners.removeElement(listener);
	}

	public int getPort() {
		return port;
	}

	public int getTimeout() {
		return timeout;
	}

	public int getBacklog() {
		return backlog;
	}

	public ExProperties getServerPorps() {
		return serverProps;
	}

	public String getServletPropFile() {
		return servletPropFile;
	}

	public SessionContextImpl getSessionContext() {
		return sessionContext;
	}

	public String getServPropName() {
		return servPropName;
	}

	public String getHostName() {
		return hostName;
	}

	public Vector getServiceHandlers() {
		return serviceHandlers;
	}

	public InetAddress[] getHostAddrs() {
		return hostAddrs;
	}

	public boolean useAllHosts() {
		return useAllHosts;
	}

	/**
	 * Does nothing if the file is missing or unreadable. Loaded keys merge into servletProps,
	 * overriding entries with the same key from earlier loads.
	 */
	protected void loadServletProps() {
		File fileProps = new File(servletPropFile);
		if (fileProps.exists() && fileProps.canRead()) {
			try {
				FileInputStream stream = new FileInputStream(fileProps);
				try {
					servletProps.load(stream);
					String slist = servletProps.getProperty(
							"autostart.servlet", null);
					if (slist != null)
						autoStartedServlets = TypeUtil.stringToArray(slist, " ");
				} catch (IOException ie) {
					System.err.println("Could not load servlet properites file");
				}
				// Reached even when load fails, because the inner catch handles that IOException.
				stream.close();

			} catch (IOException ie) {
				ServiceLogger.logError(ie);
			}
		}
	}

	/**
	 * Writes the current field values as server properties, and places both servlet property files
	 * under <reporthome>/bin, where reporthome defaults to ".". For example, reporthome=/opt/r
	 * gives /opt/r/bin/servlet.properties.
	 */
	protected void loadDefProps() {
		serverProps.setProperty("httpserver.port", port);
		serverProps.setProperty("httpserver.admin.port", adminport);
		serverProps.setProperty("httpserver.backlog", backlog);
		serverProps.setProperty("httpserver.timeout", timeout);
		serverProps.setProperty("httpserver.name", name);
		serverProps.setProperty("httpserver.max.handlers", maxHandlers);
		serverProps.setProperty("server.realm.active", "defaultRealm");
		serverProps.setProperty("httpserver.host.all", "true");
		serverProps.setProperty("httpserver.servlet.propfile", System
				.getProperty("reporthome", ".")
				+ File.separator + "bin" + File.separator + "servlet.properties");
		serverProps.setProperty(
				"httpserver.servlet.admin.propfile",
				System.getProperty("reporthome", ".") + File.separator + "bin"
						+ File.separator + "admin.properties");
	}


	/**
	 * A failed save is printed and logged, not thrown to the caller.
	 */
	public void saveProperties()
	{
		try
		{
			serverProps.save(servPropName,null);
		}
		catch(IOException e)
		{
			System.err.println("Could not save server propfile due to '"+e.getMessage()+"'");
			ServiceLogger.logError(2680032,e.getMessage(),2);
		}
	}

	/**
	 * Every fire method calls listeners in registration order, including this server's own
	 * handlers below; a listener that throws stops delivery to the ones after it.
	 */
	public void fireFatalError(Object e) {
		for (int i = 0; i < listeners.size(); i++)
			((ServerListener) listeners.elementAt(i)).fatalError(this, e);
	}

	public void fireError(Object e) {
		for (int i = 0; i < listeners.size(); i++)
			((ServerListener) listeners.elementAt(i)).error(this, e);
	}

	public void fireWarning(Object e) {
		for (int i = 0; i < listeners.size(); i++)
			((ServerListener) listeners.elementAt(i)).warning(this, e);
	}

	public void fireMessage(Object e) {
		for (int i = 0; i < listeners.size(); i++)
			((ServerListener) listeners.elementAt(i)).message(this, e);
	}

	public void fireServiceStarted(ServiceHandler sh, Object result) {
		for (int i = 0; i < listeners.size(); i++)
			((ServerListener) listeners.elementAt(i))
					.serviceStarted(sh, result);
	}

	public void fireServiceStopped(ServiceHandler sh, Object result) {
		for (int i = 0; i < listeners.size(); i++)
			((ServerListener) listeners.elementAt(i))
					.serviceStopped(sh, result);
	}

	public void fireServerStarted(Object result) {
		for (int i = 0; i < listeners.size(); i++)
			((ServerListener) listeners.elementAt(i)).serverStarted(this, result);
	}

	public void fireServerStopped(Object result) {
		for (int i = 0; i < listeners.size(); i++)
			((ServerListener) listeners.elementAt(i)).serverStopped(this, result);
	}

	/**
	 * Called by start() before the server thread begins; it must set loader, which processStop and
	 * getServlet use.
	 */
	public abstract void initLoader();
	
	public void run() {
		errMsg = null;
		state = ServerPreparetoStarting;
		// Capacity maxHandlers fits because run() queues a connection only after reserving one
		// waiting handler through avail; putConnection turns an overflow into InternalError.
		connections = new Queue(maxHandlers);
		handlers = new ThreadGroup("JRServer-");
		serviceHandlerGroup = new ThreadGroup(getThreadGroupName());
		serviceHandlers.removeAllElements();
		stopping = false;
		/**
		 * bind to the port
		 */
		int socketTimeout = 0;
		// The socket timeout comes from ServerEnv unless the two-argument constructor passed
		// true.
		if (!noSocketTimeout){
			// ServerEnv gives seconds; ServiceHandler receives milliseconds.
			socketTimeout = ServerEnv.getSocketTimeout() * 1000;
		}
		String errmsg = "";
		boolean sslLicense = false;
		// A NullPointerException from ServerEnv is treated as SSL disabled.
		try {
			sslLicense = ServerEnv.getSSLEnable();
		}catch(NullPointerException ne)
		{
		}
		
		// The secure service shares the try with the plain one, so it is attempted only after the
		// plain service at that address started; the error text always names the plain port.
		for (int i = 0; i < hostAddrs.length; i++) {
			ServiceHandler sh = null;
			try {
				sh = new ServiceHandler(this, getServicePort(), backlog,
						hostAddrs[i], socketTimeout);
				serviceHandlers.addElement(sh);
				new Thread(serviceHandlerGroup, sh).start();
				
				// process ssl
				if (sslLicense) {
					sh = new ServiceHandler(this, getSecureServicePort(), 
							backlog, hostAddrs[i], sslLicense, socketTimeout);
					serviceHandlers.addElement(sh);
					new Thread(serviceHandlerGroup, sh).start();
				}
				// end ssl
			} catch (IOException ex) {
				errmsg += "FAILURE on starting service at address:"
						+ hostAddrs[i] + " port:" + getServicePort()
						+ ", Error:" + ex.getMessage() + "\n";
			}
			// sh holds the last handler created: with SSL only the secure service is reported, and
			// if the secure one failed the plain one is reported.
			if (sh != null)
				fireServiceStarted(sh, null);
		}
		if (!"".equals(errmsg)) {
			errMsg = new Exception(errmsg);
			fireError(errMsg);
		}
		// Stops when no service was created, or when all service threads have already ended.
		if (serviceHandlers.size() == 0
				|| serviceHandlerGroup.activeCount() == 0) {
			fireError("No host address is available.");
			processStop();
			return;
		}
		/** this server thread starts */
		errMsg = null;
		state = ServerStarted;

		fireServerStarted(null);
		// Handshake with getConnection: with maxHandlers 2, avail 0 and total 0, run starts a
		// handler (total 1) and waits; that handler's getConnection raises avail to 1 and
		// notifies; run wakes, takes the slot back to 0, and accepts one socket.
		while (!stopping) {
			Socket socket = null;
			synchronized (this) {
				while (avail <= 0) {
					if (total < maxHandlers) {
						startHandler();
						total++;
					}
					// Wait until a handler is available.
					try {
						wait();
					} catch (InterruptedException ie) {
					}
				}
				avail--;
			}
			try {
				// accept returns null once stopping is set; the loop condition then ends the loop.
				socket = accept();
				// Hand it off
				putConnection(socket);
			} catch (IOException e) {
				// If we weren't stopping - report the error
				if (!stopping) {
					if (socket != null) {
						try {
							socket.close();
						} catch (IOException ce) {
						}
					}
					fireError(e);
					errMsg = e;
				}
			}
		}

		// A deliberate stop clears any error recorded during the loop, so processStop reports a
		// normal stop.
		if (stopping)
			errMsg = null;

		processStop();
		return;
	}

	protected abstract int getServicePort() ;
	
	protected abstract int getSecureServicePort();

	protected abstract String getThreadGroupName();
	
	public abstract void startHandler();

	
	 /**
	  * Admits the socket while total + aliveSockets < maxConnections. With maxConnections 10,
	  * total 4 and aliveSockets 5, it is admitted (9 < 10); at 6 parked sockets (10) the next one
	  * gets the busy response and is closed while the lock is held.
	  */
	 void offerSocket(Socket sc)
	    {
	        synchronized(this)
	        {
	            if( total + aliveSockets < maxConnections)
	            {
	                sockets.addElement(sc);
	                aliveSockets++;
	                notifyAll();
	            }
	            else
	            {
	                try
	                {
	                	OutputStream out = sc.getOutputStream();
	                    out.write( busyHead );
	                    out.write( busyContent );
	                    out.close();
	                    sc.close();
	                }
	                catch(Exception e)
	                {
	                	e.printStackTrace();
	                }
	                // Logged after the attempt, whether or not writing the busy page succeeded.
	                ServiceLogger.logError(2680033,2);
	            }
	        }
	    }

	/**
	 * Waits on the instance monitor that offerSocket and shutdown notify, and takes the newest
	 * parked socket. notifyAll lets offerSocket callers see the lower aliveSockets.
	 */
	public Socket accept() throws IOException {
		/** this replaces PlainSocketImpl.accept() */
		synchronized (this) {
			while (!stopping) {
				if (sockets.size() > 0) {
					Socket ret = (Socket) sockets.lastElement();
					sockets.removeElementAt(sockets.size() - 1);
					aliveSockets--;
					notifyAll();
					return ret;
				}
				try {
					wait();
				} catch (InterruptedException ie) {
				}
			}
		}
		return null;
	}

	/** The access log, on standard output with the options of httpserver.log.options. */
	protected HttpLog httpLog;

	/**
	 * Order matters: the access log and loader must exist before the server thread calls run().
	 */
	public void start() {
		httpLog = new HttpLog(System.out);
		httpLog.setOptions(serverProps.getProperty("httpserver.log.options", ""));
		initLoader();
		new Thread(this).start();
	}

	/**
	 * Waits at most handlerWaitMillis milliseconds (15 s) in total for the handlers to finish. The
	 * deadline is measured from the first call, not reset on each wake-up.
	 */
	private void waitForHandlers() {
		long timeToWait = handlerWaitMillis;
		long mark = System.currentTimeMillis();

		// Ends early once the state has left ServerStarted and serviceHandlers is empty; the
		// notifyAll in processStop wakes this wait.
		while (state == ServerStarted || serviceHandlers.size() > 0) {
			synchronized (this) {
				try {
					wait(timeToWait);
				} catch (InterruptedException ex) {
				}
			}
			// Deadline arithmetic: if 6 s have passed since mark, the next wait is 9 s; past 15 s
			// the value goes negative and the loop breaks.
			timeToWait = handlerWaitMillis
					- (System.currentTimeMillis() - mark);

			if (timeToWait < 0)
				break;
		}
	}

	/**
	 * When positive, shutdown starts a ServerThread with this value and marks it done once all
	 * sockets are closed.
	 */
	protected int shutdownTimeout = 0;

	/**
	 * Closes listening sockets first, then parked sockets, then handler sockets, then waits for
	 * the services and for processStop.
	 */
	protected void shutdown() {
		String errmsg = "";
		stopping = true;
		ServerThread st = null;
		if (shutdownTimeout > 0) {
			st = new ServerThread(this, shutdownTimeout);
			st.start();
		}

		if (state == ServerStarted) {
			// Iterates over a copy so that changes to serviceHandlers during the loop do not shift
			// the indices.
			Vector clones = (Vector) serviceHandlers.clone();
			for (int i = 0; i < clones.size(); i++) {
				// Reset per handler so each serviceStopped event carries only that handler's close
				// failure.
				errMsg = null;
				ServiceHandler sh = (ServiceHandler) clones.elementAt(i);
				try {
					sh.serverSocket.close();
				} catch (IOException e) {
					errMsg = e;
					errmsg += "Close " + sh.port + " failed due to '"
							+ e.getMessage() + "'. ";
				}
				synchronized (this) {
					notifyAll(); // wake up waiting threads so they see the shutdown
				}
				fireServiceStopped(sh, errMsg);
			}
		}

		synchronized (this) {
			for (int i = sockets.size() - 1; i >= 0; i--) {
				Socket s = (Socket) sockets.elementAt(i);
				sockets.removeElementAt(i);
				try {
					s.close();
				} catch (IOException ce) {
				}

			}
		}
		synchronized (handlerThreads) {

			for (int i = handlerThreads.size() - 1; i >= 0; i--) {
				HttpServerHandlerBase h = (HttpServerHandlerBase) handlerThreads.elementAt(i);
				try {
					h.socket.close();
				} catch (Throwable e) {
				}
				handlerThreads.removeElement(h);
			}

		}
		// Close failures from all handlers are combined into one exception message.
		if (!"".equals(errmsg))
			errMsg = new Exception(errmsg);
		else
			errMsg = null;
		if (shutdownTimeout > 0) {
			st.markDone(true);
			synchronized (st) {
				st.notifyAll();
			}
		}

		waitForHandlers();

		// The server stops logging its own events only after the handlers have finished.
		synchronized (listeners) {
			removeServerListener(this);
		}

		// Polls every 100 ms until processStop, run at the end of run(), sets stopped, so shutdown
		// returns only after the server thread ends.
		while (!stopped) {
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
			}
		}
	}



	public void quit() {
		shutdown();
	}
	
	/**
	 * Destroys every servlet the loader reports, logging each failure and continuing, then closes
	 * any parked sockets. It sets the final state and notifies listeners and waiters; stopped is
	 * set last, which releases shutdown.
	 */
	protected void processStop()	{
		Enumeration servlets = loader.getServlets();
		while ( servlets.hasMoreElements())
		{
			try	{
				((Servlet)servlets.nextElement()).destroy();
			}
			catch(Exception e) {
				ServiceLogger.logError(e);
			}
		}
		for ( int i=0;i < sockets.size();i++ )
		{
			try	{
				((Socket)sockets.elementAt(i)).close();
			} catch(IOException e){
				ServiceLogger.logError(e);
			}
		}
		sockets.removeAllElements();
		Runtime.getRuntime().gc();
		state = (errMsg!=null) ? ServerStoppedWithError : ServerStopped;
		synchronized( listeners ) {fireServerStopped(errMsg);}
		synchronized( this ) {notifyAll();} 
		ServiceLogger.logDebug(6680034 ,6);
		stopped = true;
	}

	/**
	 * notify wakes one handler waiting in getConnection; the connections monitor is separate from
	 * the instance lock.
	 */
	protected void putConnection(Object connection) {
		try {
			synchronized (connections) {
				connections.add(connection);
				connections.notify();
			}
		} catch (QueueFullException e) {
			throw new InternalError("putConnection, connection queue overflow");
		}
	}

	/**
	 * Get one connection from queue.
	 */
	public Object getConnection() {
		long t;
		// Registers this handler as available and wakes run(), which may be waiting for avail to
		// become positive.
		synchronized (this) {
			t = timeout;
			avail++;
			this.notify();
		}
		long mark = System.currentTimeMillis();
		long elapsed = 0;
		synchronized (connections) {

			// Waits up to timeout in total: with 500 ms, waking after 200 ms on an empty queue
			// leaves 300 ms of wait.
			while (elapsed < t && connections.empty()) {
				try {
					connections.wait(t - elapsed);
				} catch (InterruptedException e) {
				}

				// Try again. If timed out, return null.
				elapsed = System.currentTimeMillis() - mark;
			}
			// Removing from an empty queue throws QueueEmptyException, which leads to the timeout
			// path below.
			try {
				return connections.remove();
			} catch (QueueEmptyException e) {
			}
		}
		// Timed out, return null
		synchronized (this) {
			// Undoes this handler's registration and drops it from total, so run() may start a
			// replacement later.
			total--;
			avail--;
		}
		return null;
	}

	/**
	 * Finds the first servlet.<name>.code entry whose value equals servletCode; Properties
	 * enumeration order is unspecified. substring drops "servlet." (8 chars) and ".code" (5), so
	 * "servlet.foo.code" gives "foo".
	 */
	public Servlet getServletByClassName(String servletCode)
	{
		Enumeration en = servletProps.propertyNames();
		while (en.hasMoreElements())
		{
			String prop = (String)en.nextElement();
			if (prop.startsWith("servlet.") && prop.endsWith(".code")) {
				if (servletProps.getProperty(prop).equals(servletCode))
				{
					String name = prop.substring(8,prop.length()-5);
					return getServlet(name);
				}
			}
		}
		return null;
	}
	
	/**
	 * With no code entry the name itself is loaded as the servlet; otherwise the code value is
	 * used as both load key and config name. A ServletException is printed and null is returned.
	 */
	public Servlet getServlet(String name) {

		String code = servletProps.getProperty("servlet." + name + ".code");
		String initargs = servletProps.getProperty("servlet." + name
				+ ".initArgs");
		try {
			if ( code == null)
			{
				return loader.loadServlet(name, new HttpServletConfig(this,
						initargs, name));
			}
			//As a special feature of URL Mapping,
			//Name here stands for classname
			return loader.loadServlet(code, new HttpServletConfig(this,
						initargs, code));
		} catch (ServletException e) {
			e.printStackTrace();
		}
		return null;
	}

	public Servlet getServletEx(String name) {
		return getServlet(name);
	}

	public Enumeration getServlets() {
		return loader.getServlets();
	}

	public Enumeration getServletsEx() {
		return this.getServlets();
	}

	public Enumeration getServletNames() {
		return loader.getServletNames();
	}

	public Enumeration getServletNamesEx() {
		return this.getServletNames();
	}

	public void log(String msg) {
		ServiceLogger.logEvent(msg);
	}

	/**
	 * Ignores both the exception and the message.
	 */
	public void log(Exception e, String msg) {

	}

	/**
	 * Example: htmlPath "/www" and path "/a/b.html" give "/www/a/b.html" on Unix. Only one leading
	 * separator is removed and ".." is not resolved, which getResource checks through isUnderBase.
	 */
	public String getRealPath(String path) {
		String htmlpath = this.htmlPath;
		if (!htmlpath.endsWith(File.separator))
			htmlpath += File.separator;
		String realpath = path.replace('/', File.separatorChar);
		if (realpath.startsWith(File.separator))
			realpath = realpath.substring(1);
		return htmlpath + realpath;
	}

	public String getServerInfo() {
		return name;
	}

	/**
	 * Backs getAttribute, setAttribute, removeAttribute and getAttributeNames.
	 */
	protected Hashtable htAttr = new Hashtable();

	public Object getAttribute(String name) {
		return htAttr.get(name);
	}

	/**
	 * Volatile because shutdown polls it from a thread other than the one where processStop sets
	 * it.
	 */
	private volatile boolean stopped = false;

	private boolean noSocketTimeout = false;

	private HttpServerBase() {
	}

	public HttpServerBase(ExProperties serverProps) {
		this.addServerListener(this);
	}

	/**
	 * Passing true makes run() give every service a socket timeout of 0 instead of the ServerEnv
	 * value.
	 */
	public HttpServerBase(ExProperties serverProps, boolean noSocketTimeout ) {
		this.noSocketTimeout = noSocketTimeout;
		this.addServerListener(this);
	}
	
	protected void printSettings() {
		PrintStream out = System.err;
		out.println("JRServer starting with settings:");
		out.println("  port = " + port);
		out.println("  max handlers = " + maxHandlers);
		out.println("  backlog = " + backlog);
		out.println("  timeout = " + timeout);
		out.println("  servlet propfile = " + servletPropFile);
	}


	/**
	 * Logs the host address, the secure flag and the parameter, or "" when it is null.
	 */
	public void serviceStarted(ServiceHandler sh, Object param) {
		ServiceLogger.logEvent(4680035,new Object[]{
				sh.getHostAddr(),String.valueOf(sh.secure),(param==null)?"":param},4);
	}public void serviceStopped(ServiceHandler sh, Object param) 
		{	ServiceLogger.logEvent(4680036,new Object[]{sh.getHostAddr(),String.valueOf(port),(param==null)?"":param},4);} 


	public void serverStarted(HttpServerBase server, Object param) 
	{	ServiceLogger.logEvent(4680037,(param==null)?"":param,4);}public void serverStopped(HttpServerBase server, Object param) 
	{	ServiceLogger.logEvent(4680038,(param==null)?"":param,4);} 


	/**
	 * These four listener methods log and print only Exception parameters, so string events such
	 * as "No host address is available." are not logged here.
	 */
	public void fatalError(HttpServerBase server, Object param) 
	{	if ( param instanceof Exception ) {
		ServiceLogger.logError((Exception)param);
		((Exception)param).printStackTrace();
		}
	}public void error(HttpServerBase server, Object param) 
	{	if ( param instanceof Exception ) {
		ServiceLogger.logError((Exception)param);
		((Exception)param).printStackTrace();
		}
	}public void warning(HttpServerBase server, Object param) 
	{	if ( param instanceof Exception ) {
		ServiceLogger.logError((Exception)param,5);
		((Exception)param).printStackTrace();
		}
	}public void message(HttpServerBase server, Object param) 
	{	if ( param instanceof Exception ) {
		ServiceLogger.logError((Exception)param,6);
		((Exception)param).printStackTrace();
		}
	}

	/**
	 * Filled lazily with the default table on the first getMimeType call.
	 */
	protected MIMETypeTable mimeTypeTable = null;

	/**
	 * Root for getRealPath and getResource; it must be set before either is used.
	 */
	protected String htmlPath = null;

	/**
	 * Uses the text from the last dot, dot included, so "a/b.html" looks up ".html"; a name
	 * starting with its only dot, such as ".cfg", looks up "".
	 */
	public String getMimeType(String file) {
		if (file == null)
			return null;

		String extension = "";

		int dot = file.lastIndexOf('.');
		if (dot > 0)
			extension = file.substring(dot);

		if (mimeTypeTable == null) {
			mimeTypeTable = MIMETypeTable.getDefaultMIMETypeTable();
		}

		return mimeTypeTable.getMimeType(extension);
	}

	/**
	 * A path that does not start with "/" maps to the HTML root itself. Otherwise each segment is
	 * appended to the root. The result is used only if it exists and lies under the root;
	 * otherwise null is returned.
	 */
	private String resolveResourceBase(String path) {
		// Reads the static ServerEnv.htmlPath, which this local shadows; getRealPath uses the
		// instance field instead.
		String htmlPath = ServerEnv.htmlPath;
		String fileSep = File.separator;
		if (!path.startsWith("/")) {
			return htmlPath;
		} else {
			String vpath = htmlPath;
			StringTokenizer tkn = new StringTokenizer(path, "/");
			while (tkn.hasMoreTokens()) {
				if (!vpath.endsWith(fileSep))
					vpath += fileSep;
				vpath += tkn.nextToken();
			}
			// no directory when the resolved path does not exist
			try {
				File resolved = new File(vpath);
				if (resolved.exists() && isUnderBase(htmlPath, resolved)) {
					return vpath;
				}
			} catch (IOException e) {
				ServiceLogger.logError(e);
			}
			return null;
		}
		
	}

	/**
	 * Lists a directory's direct children, each prefixed with the requested path plus a trailing
	 * slash, with directories marked by a trailing slash. For "/img" holding a.png and sub, it
	 * gives "/img/a.png" and "/img/sub/". An unresolvable path or a non-directory gives an empty
	 * set.
	 */
	public Set getResourcePaths(String path) {

		String separator = "/";
		String vpath = path;
		if (!vpath.endsWith(separator)) {
			vpath += separator;
		}
		String base = resolveResourceBase(path);

		Set paths = new HashSet();
		if (base == null)
			return paths;

		File dir = new File(base);
		File[] files = dir.listFiles();
		if ((files != null) && (files.length > 0)) {
			for (int i = 0; i < files.length; i++) {
				File file = files[i];
				String childPath = vpath + file.getName();
				if (file.isDirectory()) {
					childPath += separator;
				}
				paths.add(childPath);
			}
		}
		return paths;
	}
	
	/**
	 * only the init parameters of WEB-APP are supported
	 * Application init parameters is defined as following format
	 * context-param.[name]=[value]
	 * It is implemented via properties file: servlet.properties
	 */
	public Hashtable getAppInitParameters()
	{
		// Rebuilt from servletProps on every call, so getInitParameter and getInitParameterNames
		// reflect the properties as currently loaded.
		Hashtable hashtable = new Hashtable();
		String startWith = "context-param.";
		String name = "";
		String value = "";
		Enumeration enu = servletProps.propertyNames();
		while (enu.hasMoreElements())
		{
			name = (String)enu.nextElement();
			if (name.startsWith(startWith))
			{
				value = servletProps.getProperty(name);
				value = value.trim();
				// Both the stripped name and the value are trimmed: "context-param.mode" with
				// value " test " maps "mode" to "test".
				hashtable.put(name.substring(startWith.length()).trim(),value);
			}
		}
		return hashtable;
	}

	public RequestDispatcher getNamedDispatcher(String arg0) {
		// named dispatchers are not supported
		return null;
	}
	public String getInitParameter(String name)
	{
		// Returns null for an unknown name; every lookup rescans all properties.
		return (String)getAppInitParameters().get(name);
	}
	public Enumeration getInitParameterNames()
	{
		return getAppInitParameters().keys();
	}
	public String getServletContextName() {
			
		// No context name is configured, so null is returned.
		return null;
	}
}
