/*
 * Stand-in for the report engine's sendfile servlet, which is not part of this program. It sends
 * the file under the HTML root that the path info names, or 404 when there is none.
 */
package jet.server.servlets;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class SendFileServlet extends HttpServlet
{
	protected void service(HttpServletRequest req, HttpServletResponse res) throws IOException
	{
		String path = req.getPathInfo();
		sendFile(path, getServletContext().getMimeType(String.valueOf(path)), res);
	}

	protected void sendFile(String path, String type, HttpServletResponse res) throws IOException
	{
		File file = path == null ? null : new File(getServletContext().getRealPath(path));
		if (file == null || !file.isFile())
		{
			res.sendError(HttpServletResponse.SC_NOT_FOUND, "File not found");
			return;
		}
		res.setContentType(type);
		res.setContentLength((int)file.length());
		InputStream in = new FileInputStream(file);
		OutputStream out = res.getOutputStream();
		byte[] bytes = new byte[8192];
		for (int n = in.read(bytes); n > 0; n = in.read(bytes))
			out.write(bytes, 0, n);
		in.close();
	}
}
