/*
 * Runs one worker thread's loop over accepted sockets and drives the HTTP request/response cycle
 * on each, leaving routing to the abstract service method. run takes sockets from the server until
 * it hands back null, and handleConnection serves keep-alive requests one after another on each
 * socket. Before service runs, each request passes a version check, user extraction from the
 * Authorization header and session validation. The handler owns one HttpRequest and HttpResponse
 * pair and reuses it for every request, so it serves one connection at a time. getValidPath
 * normalises paths for subclasses.
 */
package server.servlet.http;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.StringTokenizer;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import jet.JSRuntimeException;
import jet.cs.CSUtil;
import jet.server.log.ServiceLogger;
import jet.util.Base64;

import server.servlet.ServletConnection;
import server.servlet.util.Ascii;

public abstract class HttpServerHandlerBase implements Runnable, ServletConnection
{
	protected HttpServerBase server;
	/**
	 * Created once per handler and re-initialised per connection and per request. The constructor
	 * binds the request to the response and to the server's session context.
	 */
	protected final HttpRequest req = new HttpRequest(this);
	protected final HttpResponse res = new HttpResponse();
	protected Socket socket;
	protected byte[] buf = new byte[512];

	protected static String prefix = "";
	protected static int prefixLength = prefix.length();

	protected HttpServerHandlerBase( HttpServerBase server )
	{
		this.server = server;
		req.setSessionContext(server.getSessionContext());
		req.setResponse(res);
	}

	public void run()
	{
		Socket socket;
		// Loops until the server hands back null. The handler then removes itself from the
		// server's thread list and the thread ends.
		while( (socket = (Socket)server.getConnection()) != null )
		{
		  try
		  {
		    // Stored in the field so the ServletConnection methods below answer for the current
		    // socket.
		    this.socket = socket;
		    handleConnection(socket);
		  }
		  catch( IOException ioExc ) { ServiceLogger.logError(ioExc, 6); }
		  catch (Throwable ex) { ServiceLogger.logError(ex, 5); }
  	      // Closed whether handling returned normally or threw.
  	      try { socket.close(); }
  	        catch (IOException ioExc) { }
		}
		server.handlerThreads.removeElement(this);
	}

	protected void handleConnection( Socket socket ) throws IOException
	{
		req.init(this);
		res.init(this);

		// One iteration per request on this connection. The loop ends when req.next() reports no
		// more requests or the response is not keep-alive.
		while (req.next())
		{
			res.next();
			// A major version below 1 gets no protocol or Server header set. Any major version
			// other than 0 or 1 gets a 505 over HTTP/1.0, and the connection is dropped.
			if (req.getMajorVersion() < 1)
			{
				res.printKeepAlive();
			}
			else if (req.getMajorVersion() != 1)
			{
				res.setProtocol("HTTP/1.0");
				res.setHeader("Server", server.name);
				res.sendError(HttpServletResponse.SC_HTTP_VERSION_NOT_SUPPORTED);
				server.httpLog.write(req, res);
				return;
			}
			else
			{
				res.printKeepAlive();
				res.setProtocol("HTTP/1.1");
				res.setHeader("Server", server.name);
			}

			// Keep-alive follows what each request asks for.
			res.setKeepAlive(req.getKeepAlive());
  	      try {
			setRemoteUserFromAuthorization(req);
			HttpSession session = req.getSession();
			if (session != null) {
				HttpSessionImpl sessionImpl = (HttpSessionImpl)session;
				// An invalidated session gets a 401 instead of reaching service.
				if (!sessionImpl.isValid())
					res.sendError(HttpServletResponse.SC_UNAUTHORIZED);
				else
					service(req, res);
			}
			else {
	            service(req, res);
			}
		  }catch (Exception e)	{
		  	// A 500 is sent only if nothing has been written yet; otherwise the partial response
		  	// stands and the error is only logged.
		  	if (res.getTotalBytes () == 0) {
 		        try {
 		        	res.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
 		        } catch(IOException ioe) { }
	        }
        	ServiceLogger.logError(e, 2);
		  }
		  // Every request is finished and logged, including failed ones.
		  req.finish();
		  res.finish();
		  server.httpLog.write(req, res);

			if (!res.getKeepAlive())
				return;
		}
	}

	private void setRemoteUserFromAuthorization(HttpRequest req)
	{
		String auth = req.getHeader("Authorization");
		if (auth == null)
			return;
		String user = null;

		// Only the user name is taken. The text after the first space is decoded with the URL
		// encoding if one is configured, else ISO-8859-1, and decoded credentials "user:secret"
		// yield "user".
		if (auth.startsWith("Basic"))
		{
			String userpass = auth.substring(auth.indexOf(' ') + 1, auth.length());
			try {
				if (CSUtil.getUrlEncoding() != null)
					userpass = new String(Base64.decode(userpass), CSUtil.getUrlEncoding());
				else
					userpass = new String(Base64.decode(userpass), "ISO-8859-1");
			} catch (IOException e) {
				// Credentials that cannot be decoded leave the remote user unset.
				return;
			}
			if (userpass.indexOf(':') < 0)
				return;
			user = userpass.substring(0, userpass.indexOf(':'));
		}
		else if (auth.startsWith("Digest"))
		{
			// Spaces, commas, equals signs and quotes all split tokens. For Digest
			// username="admin", realm="x", the token after "username" is admin.
			StringTokenizer tokens = new StringTokenizer(auth, " ,=\"");
			tokens.nextToken();	// Digest
			while(tokens.hasMoreTokens())
				if (tokens.nextToken().equals("username"))
				{
					user = tokens.nextToken();
					break;
				}
		}

		if (user != null)
			req.setRemoteUser(user);
	}

    abstract protected void service(HttpRequest req, HttpResponse res) throws ServletException, IOException;

	protected String parsePath(MessageBytes bs, HttpRequest req)
	{
		byte[] buf = bs.getBytes();
		// The path info and servlet path both get the raw bytes first, and service overwrites them
		// once the mapping is known.
		req.setPathInfo(buf, bs.getOffset(), bs.getLength());
		req.setServletPath(buf, bs.getOffset(), bs.getLength());
		return CSUtil.convertEscapes(bs.toString());
	}

	public String getServerName()
	{
		// Always throws; this connection reports no server name.
		throw new JSRuntimeException(670018);
	}

	public int getServerPort()
	{
		return server.getServicePort();
	}

	public String getRemoteHost()
	{
		return socket.getInetAddress().getHostName();
	}

	public String getRemoteAddr()
	{
		return socket.getInetAddress().getHostAddress();
	}

	public String getRealPath(String virtualPath)
	{
		return server.getRealPath(virtualPath);
	}

	public InputStream getInputStream() throws IOException
	{
		return socket.getInputStream();
	}

	public OutputStream getOutputStream() throws IOException
	{
		return socket.getOutputStream();
	}

	protected String getValidPath(String path)
	{
		// A null path, or one with a '%' anywhere past the first character, is rejected.
		if (path == null || path.indexOf("%") > 0)
			return null;

		int index = -1;

		// Only the first ".jsp" is checked. If it is not at the end and the next character is
		// neither a letter nor a digit, the path is rejected, e.g. "/a.jsp/x" but not "/a.jspx".
		if ((index = path.indexOf(".jsp")) > 0 && !path.endsWith(".jsp"))
		{
			char nextChar = path.charAt(index + 4);
			if (!Ascii.isAlpha( nextChar ) && !Ascii.isDigit( nextChar))
				path = null;
		}
		if (path != null)
		{
    		if (path.equals("/."))
    			path = "/";
		    if( path.indexOf( '\\' ) >= 0 )
		      path = path.replace( '\\', '/' );

		    if( !path.startsWith( "/" ) )
		        path = "/" + path;

		    // Collapses repeated slashes, e.g. "/a//b" becomes "/a/b".
		    while( (index = path.indexOf( "//" )) >= 0 )
		      path = path.substring( 0, index ) + path.substring( index + 1 );

		    // a trailing "/." or "/.." is a segment too
		    if( path.endsWith( "/." ) || path.endsWith( "/.." ) )
		      path = path + "/";

		    // Removes "/./" segments, e.g. "/a/./b" becomes "/a/b".
		    while( (index = path.indexOf( "/./" )) >= 0 )
		      path = path.substring( 0, index ) + path.substring( index + 2 );

		    // we have to be careful with ".." - it is forbidden to
		    // back out of the root, but we may be compared to "/.."
		    while( (index = path.indexOf( "/../" )) > 0 )
		    {
		      // Each pass drops one "/../" along with the segment before it. For "/a/b/../c",
		      // index is 4, lastIndexOf gives 2, and the result is "/a/c". "/a/../../b" reduces to
		      // "/../b", where the match at 0 stops the loop with index 0.
		      int oldindex = index;
		      index = path.lastIndexOf( '/', index - 1 );
		      path = path.substring( 0, index ) + path.substring( oldindex + 3 );
		    }

		    if( index==0 )
		    {
		      // attempt to back out of the root happened, with or without an anchor
		      path = null;
			}
			else if ((index = path.indexOf("#")) > 0 && !"Enable".equals(req.getParameter("support.Anchor")))
			{
				// Reached for a '#' past the first character, unless the support.Anchor request
				// parameter is "Enable".
				path = null;
			}
			else
			{
				// A folderTree sendfile path found later in the string is cut to start there, e.g.
				// "/x/servlet/sendfile/folderTree" becomes "/servlet/sendfile/folderTree".
				if((index = path.indexOf("/servlet/sendfile/folderTree")) > 0)
				{
					path = path.substring(index);
				}
			}
		}
	    return path;
  	}

}
