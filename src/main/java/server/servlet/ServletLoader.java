package server.servlet;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.servlet.Servlet;
import javax.servlet.ServletConfig;
import javax.servlet.ServletException;

/**
 * Loads servlet classes from a folder and the class path, initializes each once and keeps it
 * under its class name.
 */
public class ServletLoader
{
	private Hashtable servlets = new Hashtable();
	private ClassLoader classLoader;

	public ServletLoader(String dir)
	{
		URL[] urls = new URL[0];
		try
		{
			// If the folder cannot form a URL, the loader has no URLs and finds classes through
			// its parent only.
			urls = new URL[] { new File(dir).toURI().toURL() };
		}
		catch (java.net.MalformedURLException e)
		{
		}
		// URLClassLoader asks its parent first, so a class on the class path wins over one of the
		// same name in the folder.
		classLoader = new URLClassLoader(urls, ServletLoader.class.getClassLoader());
	}

	/**
	 * Returns the servlet already loaded under className, or loads, initializes and keeps it.
	 */
	public synchronized Servlet loadServlet(String className, ServletConfig config) throws ServletException
	{
		Servlet servlet = (Servlet)servlets.get(className);
		if (servlet != null)
			return servlet;
		try
		{
			// Any failure, linkage errors included, becomes a ServletException that keeps the
			// cause.
			servlet = (Servlet)classLoader.loadClass(className).newInstance();
		}
		catch (Throwable e)
		{
			throw new ServletException("Cannot load servlet " + className, e);
		}
		// init runs while the lock is held, so other callers wait. If init throws, nothing is kept
		// and the next call loads the class again.
		servlet.init(config);
		servlets.put(className, servlet);
		return servlet;
	}

	public Enumeration getServlets()
	{
		return servlets.elements();
	}

	public Enumeration getServletNames()
	{
		return servlets.keys();
	}
}
