/*
 * Stand-in for the report engine's JSP servlet, which is not part of this program. No JSP engine
 * runs: the JSP file at the servlet path is sent as it is, as text/html.
 */
package jet.server.servlets;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class JspServlet extends SendFileServlet
{
	protected void service(HttpServletRequest req, HttpServletResponse res) throws IOException
	{
		sendFile(req.getServletPath(), "text/html", res);
	}
}
