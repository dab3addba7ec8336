/*
 * Routes each HTTP request either to a servlet chosen from the server's mapping table or to a
 * static file under the server's document root. service gets the path from parsePath and
 * getValidPath in the base class and turns away forbidden or script-like paths. It then makes one
 * pass over the mappings, trying extension keys (those starting with '.') and path-prefix keys,
 * and sets the servlet path and path info on the request before the chosen servlet runs. If no key
 * matches, serveStaticFile copies the resource to the response.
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

public class HttpServerHandler extends HttpServerHandlerBase
{
	private String jspPath = null;
	/**
	 * Read from the "web.dhtml_jsp_path" server property. Paths under this prefix skip prefix
	 * mappings and fall through to extension keys or static serving. When the property is absent
	 * the field stays null and nothing is excluded.
	 */
	private String dhtmlJspPath = null;

	protected HttpServerHandler( HttpServer server )
	{
		super(server);
		jspPath = server.getJRServlet().getJspPath();
		dhtmlJspPath = server.getServerPorps().getProperty("web.dhtml_jsp_path");
	}

    protected void service(HttpRequest req, HttpResponse res) throws ServletException, IOException {
        MessageBytes bs = req.getRequestPath();

        // parsePath also stores the raw bytes as servlet path and path info, and the returned
        // string has escapes converted. getValidPath then normalises that string or yields null.
        String path = parsePath(bs, req);
        ServiceLogger.logDebug(6680040, path, 6);
        path = getValidPath(path);

		// With an expired virtual licence, all requests except .gif and .css go to the expired page.
        if (ServerEnv.isVirtualLicence() && (ServerEnv.checkExpired() != null) &&
            ((path == null) || (!path.endsWith(".gif") && !path.endsWith(".css")))) {
			path = "/jinfonet/expired.jsp";
        }
		
        if (path == null) {
            // The message echoes the raw request path, HTML-encoded before it goes into the error
            // page.
            res.sendError(HttpServletResponse.SC_NOT_FOUND, "The requested resource (" + HtmlEncoder.encode(bs.toString()) + ") is not available.");
			return;
	    }
        
        String servletPath = path;
   		// Set here so that static and extension-mapped requests keep the full path; a matching
   		// prefix key later overwrites it with the key.
   		req.setServletPath(servletPath);

		if (servletPath.startsWith("/jradmin" ) || servletPath.startsWith("/admin" ))
		{
			res.sendError(HttpServletResponse.SC_FORBIDDEN, "Please use http admin server port " + server.adminport + " to access it!");
			return;
		}
		
        // Lower-casing catches mixed-case markers such as "<ScRiPt>" or "JavaScript:". Both the
        // literal and the percent-escaped tag are checked.
        if (servletPath.toLowerCase().indexOf("<script>") != -1 ||
			servletPath.toLowerCase().indexOf("%3cscript%3e") != -1 ||
			servletPath.toLowerCase().indexOf("javascript:") != -1 ||
			servletPath.toLowerCase().indexOf("vbscript:") != -1)
		{
			res.sendError(HttpServletResponse.SC_NOT_FOUND, "File not found!");
			
			return;
		}

        boolean handled = false;
        // get mappings
        Properties mappings = ((HttpServer)server).getMappings();
        // Properties is a Hashtable, so keys come in no fixed order. When several keys match, the
        // first one enumerated wins, not the longest.
        Enumeration en = mappings.keys();

        while (en.hasMoreElements()) {
            String key = (String)en.nextElement();
            String value = (String)mappings.get(key);
			Servlet servlet = null;
			if (key.startsWith("."))       // extension mapping
			{
                // Extension keys match the end of the path ignoring case, so a path ending in
                // ".JSP" matches a ".jsp" key.
                if (servletPath.toLowerCase().endsWith(key.toLowerCase())) {
                    // Only .jsp requests are checked against the real file first, so a missing
                    // page gets a 404 here rather than inside the servlet.
                    if ((key.equals(".jsp")) && (!(new File(server.getRealPath(servletPath))).exists())) {
                        res.sendError(HttpServletResponse.SC_NOT_FOUND, "File not found: " + HtmlEncoder.encode(servletPath));
                        return;
                    }
					servlet = server.getServlet(value);
					if (servlet == null)
					{
					    res.sendError(HttpServletResponse.SC_NOT_FOUND, "Cannot load servlet " + value + " for serving request");
					    return;
					}
                    try {
                        servlet.service(req, res);
                    } catch (ServletException e) {
                        String msg = e.getMessage();
                        // a "can't mix text and binary input" failure is ignored
                        if (msg == null || msg.indexOf("can't mix text and binary input") < 0)
                            throw e;
                    }
					// Also reached when the servlet failed with the ignored message, so the
					// request counts as handled and no static fallback runs.
					handled = true;
					break;
				}
			}
			else
			{
       			// Prefix keys match only whole leading segments, and only outside the DHTML JSP
       			// prefix.
       			if (servletPath.startsWith(key) && (dhtmlJspPath == null || !servletPath.startsWith(dhtmlJspPath)))
       			{
       				String rest = servletPath.substring(key.length());
       				if ((rest.length() == 0) || (rest.charAt(0) == '/') ||
       					(rest.charAt(0) == '\\'))
       					servlet = server.getServlet(value);
       				else
       					continue;	// the key is only a part of a segment, e.g. "/foo" of "/foobar"
       				if (servlet == null)
       				{
       					res.sendError(HttpServletResponse.SC_NOT_FOUND, "Cannot load servlet " + value + " for serving request");
       					return;
       				}

            	   	// Example: key "/servlet" and path "/servlet/Foo/bar" give servlet path
            	   	// "/servlet" and path info "/Foo/bar". A path of "/servlet" or "/servlet/"
            	   	// gives null path info.
            	   	req.setServletPath(key);
            	   	servletPath = servletPath.substring(key.length());
            		if ((servletPath.equals("")) || (servletPath.equals("/")))
            			servletPath = null;
            		req.setPathInfo(servletPath);
            		// Unlike the extension branch, exceptions from this servlet are not filtered
            		// and propagate to the caller.
            		servlet.service(req, res);
            		handled = true;
   					break;
   				}
			}
        }
        if (!handled) // serve as a static file
        {
        	// servletPath is still the full validated path here, since only a matching prefix key
        	// changes it.
        	serveStaticFile(req, res, servletPath);
        	return;
        }
    }

	/**
	 * Serves one file named by a validated virtual path. The server resolves the path both as a
	 * real file, for the checks and modification time, and as a resource stream, for the bytes.
	 */
	private void serveStaticFile(HttpServletRequest request,
		HttpServletResponse response, String path) throws IOException
	{
		ServiceLogger.logDebug(6680041, path, 6);
		// An empty or root path is served as "/index.htm".
		if (path == null || path.equals("") || path.equals("/"))
			path = "/index.htm";

		String extension = "";
		// The extension runs from the last dot, e.g. "/css/site.css" gives ".css". With no dot, or
		// a dot only at index 0, it stays empty and the MIME table is asked for "".
		int offset = path.lastIndexOf('.');
		if (offset > 0)
		{
			extension = path.substring(offset);
		}

		response.setContentType(ServerEnv.getMimeTypeTable().getMimeType(extension));

	    try
	    {
	    	// Paths ending in a slash or separator, paths beginning with "/..", and .jsp.bak
	    	// copies all get a 404.
	    	if ((path.endsWith("/")) || (path.endsWith(File.separator)) ||
	    		(path.startsWith("/..")) || (path.endsWith(".jsp.bak")))
	    	{
	    		response.sendError( HttpServletResponse.SC_NOT_FOUND, "File " + HtmlEncoder.encode(path) + " not found!");
	            return;
	        }

	        if (path.indexOf("<script>") > 0 || path.indexOf("javascript:") > 0)
			{
				response.sendError(HttpServletResponse.SC_NOT_FOUND, "File not found!");
				return;
			}
			File file = new File(server.getRealPath(path));
			if (file.isDirectory())
			{
	    		response.sendError( HttpServletResponse.SC_NOT_FOUND, "File " + HtmlEncoder.encode(path) + " not found!");
	            return;
			}
			// When the helper finds the file unchanged for this request, the access is logged with
			// its own event code and no body is written.
			if(ServerUtil.isFileNotModified(file, request, response))
       		{
       			HttpSession session = request.getSession(false);

	        	String sessionID = (session == null ? null : session.getId());
       			ServiceLogger.logAccessSuccessEvent(ServerEnv.getActiveRealm(), request.getRemoteUser(), sessionID, 5680042, path, 5);
       			return;
       		}
	    }
	    catch (Throwable ex)
	    {
	    	// Any failure in the checks above is only logged; serving continues below with the
	    	// same path.
	    	ServiceLogger.logError(ex);
	    }
		response.setStatus(HttpServletResponse.SC_OK);
		OutputStream out = response.getOutputStream();
		InputStream in = server.getResourceAsStream(path);
		// A null stream from the server means the resource does not exist.
		if (in == null)
		{
	    	response.sendError( HttpServletResponse.SC_NOT_FOUND, "File " + HtmlEncoder.encode(path) + " not found!");
	        return;
		}
		// The content length comes from available() on the freshly opened stream.
		response.setContentLength(in.available());
		byte[] bytes = new byte[8192];
		try
		{
			// Copies in 8192-byte chunks until read returns 0 or -1.
			for (int bytesRead = in.read(bytes); bytesRead > 0; bytesRead = in.read(bytes))
				out.write(bytes, 0, bytesRead);
			in.close();
			out.close();
		}
		catch (Throwable ex)
		{
			// a failed copy is not logged as a success
			ServiceLogger.logError(ex);
			// Only the input is closed before the exception is rethrown.
			in.close();
			throw ex;
		}

	    HttpSession session = request.getSession(false);

	    String sessionID = (session == null ? null : session.getId());

        // Success is logged only after a full copy, with a different event code from the
        // not-modified case.
        ServiceLogger.logAccessSuccessEvent(ServerEnv.getActiveRealm(), request.getRemoteUser(), sessionID, 5680043, path, 6);
	}

}
