package server.servlet;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * One client connection as a request and its response see it.
 */
public interface ServletConnection
{
	String getServerName();

	int getServerPort();

	String getRemoteHost();

	String getRemoteAddr();

	String getRealPath(String virtualPath);

	/**
	 * The client connection's streams: a request reads from the input, its response writes to the
	 * output.
	 */
	InputStream getInputStream() throws IOException;

	OutputStream getOutputStream() throws IOException;
}
