/*
 * Stand-in for the report engine's admin console servlet (RcServlet), which is not part of this
 * program. It answers a page naming the path info and the remote user that it received.
 */
package jet.server.servlets;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jet.server.util.HtmlEncoder;

public class RcServlet extends HttpServlet
{
	protected void service(HttpServletRequest req, HttpServletResponse res) throws IOException
	{
		res.setContentType("text/html");
		PrintWriter out = res.getWriter();
		out.println("<html><head><title>Admin console</title></head><body>");
		out.println("<p>path info: " + HtmlEncoder.encode(req.getPathInfo()) + "</p>");
		out.println("<p>user: " + HtmlEncoder.encode(req.getRemoteUser()) + "</p>");
		out.println("</body></html>");
	}
}
