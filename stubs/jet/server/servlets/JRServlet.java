/*
 * Stand-in for the report engine's servlet (JRServlet), which is not part of this program. It
 * runs no reports; it only gives the server the JSP path that the main handler asks it for.
 */
package jet.server.servlets;

import javax.servlet.http.HttpServlet;

public class JRServlet extends HttpServlet
{
	/** The folder of the report engine's pages under the HTML root. */
	public String getJspPath()
	{
		return "/jinfonet/";
	}
}
