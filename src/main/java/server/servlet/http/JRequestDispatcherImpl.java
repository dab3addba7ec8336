package server.servlet.http;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Properties;

import javax.servlet.RequestDispatcher;
import javax.servlet.Servlet;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

/**
 * Dispatches to a path of the server: to the servlet that the main server's mappings choose for
 * it, or else to the resource itself.
 */
public class JRequestDispatcherImpl implements RequestDispatcher
{
	/**
	 * With the old forward method the target sees the caller's request as it is; otherwise it
	 * sees the dispatched path as its servlet path.
	 */
	public static boolean useOldForwardMethod = false;

	private String path;
	private HttpServerBase server;

	public JRequestDispatcherImpl(String path)
	{
		this.path = path;
	}

	public void setServer(HttpServerBase server)
	{
		this.server = server;
	}

	public void forward(ServletRequest request, ServletResponse response)
			throws ServletException, IOException
	{
		// Checked first because reset throws on a committed response; the target's output replaces
		// what the caller buffered.
		if (response.isCommitted())
			throw new IllegalStateException("Cannot forward after the response is committed");
		response.reset();
		dispatch(request, response);
	}

	/**
	 * The included target writes to the body; its status and headers are ignored.
	 */
	public void include(ServletRequest request, ServletResponse response)
			throws ServletException, IOException
	{
		// Only these setters are silenced; the target can still write the body and call the other
		// response methods.
		dispatch(request, new HttpServletResponseWrapper((HttpServletResponse)response)
		{
			public void setStatus(int sc) {}
			public void setContentType(String type) {}
			public void setContentLength(int len) {}
			public void setHeader(String name, String value) {}
			public void addHeader(String name, String value) {}
		});
	}

	private void dispatch(ServletRequest request, ServletResponse response)
			throws ServletException, IOException
	{
		Servlet servlet = findServlet();
		if (servlet != null)
		{
			// The wrapper is used only for servlets; a plain resource is copied without looking at
			// the request.
			if (!useOldForwardMethod)
				request = new HttpServletRequestWrapper((HttpServletRequest)request)
				{
					public String getServletPath()
					{
						return path;
					}
				};
			servlet.service(request, response);
			return;
		}
		// When no servlet matches, the path is served as a resource of the server, or as a 404
		// naming the path.
		InputStream in = server.getResourceAsStream(path);
		if (in == null)
		{
			((HttpServletResponse)response).sendError(HttpServletResponse.SC_NOT_FOUND, path);
			return;
		}
		OutputStream out = response.getOutputStream();
		byte[] bytes = new byte[8192];
		// read returns -1 at the end of the stream, which stops the copy.
		for (int n = in.read(bytes); n > 0; n = in.read(bytes))
			out.write(bytes, 0, n);
		in.close();
	}

	/**
	 * The servlet of the main server's mapping that matches the path, by extension or by a
	 * prefix that ends at a separator, as the request handlers match them.
	 */
	private Servlet findServlet()
	{
		HttpServer main;
		// Admin and dashboard servers dispatch through the main server's mappings.
		if (server instanceof HttpAdminServer)
			main = ((HttpAdminServer)server).getServer();
		else if (server instanceof HttpDashboardServer)
			main = ((HttpDashboardServer)server).getServer();
		else
			main = (HttpServer)server;
		Properties mappings = main.getMappings();
		Enumeration en = mappings.keys();
		while (en.hasMoreElements())
		{
			String key = (String)en.nextElement();
			boolean matches;
			// Extension keys such as ".jsp" match case-insensitively at the path's end. Prefix
			// keys are case-sensitive and must end at a '/' or at the path's end: "/servlet"
			// matches "/servlet/x" but not "/servlets".
			if (key.startsWith("."))
				matches = path.toLowerCase().endsWith(key.toLowerCase());
			else
				matches = path.startsWith(key) && (path.length() == key.length()
						|| path.charAt(key.length()) == '/');
			if (matches)
				return main.getServlet(mappings.getProperty(key));
		}
		return null;
	}
}
