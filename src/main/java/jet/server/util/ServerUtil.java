package jet.server.util;

import java.io.File;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ServerUtil
{
	/**
	 * Every address of every local network interface.
	 */
	public static List getAllLocalAddresses() throws UnknownHostException
	{
		Vector addresses = new Vector();
		try {
			Enumeration nis = NetworkInterface.getNetworkInterfaces();
			while (nis != null && nis.hasMoreElements())
				addresses.addAll(Collections.list(((NetworkInterface) nis.nextElement()).getInetAddresses()));
		} catch (SocketException e) {
			// A SocketException is passed on as UnknownHostException to keep the declared throws
			// clause.
			throw new UnknownHostException(e.getMessage());
		}
		return addresses;
	}

	/**
	 * When the request's If-Modified-Since is not older than the file, sets status 304 and
	 * returns true. Otherwise sets Last-Modified and returns false. Dates are compared in whole
	 * seconds, as HTTP dates carry no milliseconds.
	 */
	public static boolean isFileNotModified(File file, HttpServletRequest req, HttpServletResponse res)
	{
		// A missing file is never reported as unmodified and gets no Last-Modified.
		if (!file.exists())
			return false;
		// Milliseconds are cut off, e.g. 12345 becomes 12000, so a date sent back from
		// Last-Modified compares equal.
		long modified = file.lastModified() / 1000 * 1000;
		// -1 when the header is absent, which is older than any file, so the file is sent.
		long since = req.getDateHeader("If-Modified-Since");
		if (since >= modified) {
			res.setStatus(HttpServletResponse.SC_NOT_MODIFIED);
			return true;
		}
		res.setDateHeader("Last-Modified", modified);
		return false;
	}
}
