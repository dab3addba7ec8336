package jet.server.util;

import java.net.FileNameMap;
import java.net.URLConnection;

/**
 * Maps a file extension such as ".css" to its MIME type, from the Java runtime's table.
 */
public class MIMETypeTable
{
	private static MIMETypeTable defaultTable;

	private FileNameMap map = URLConnection.getFileNameMap();

	public static synchronized MIMETypeTable getDefaultMIMETypeTable()
	{
		// Made on first use; synchronized so only one table is created.
		if (defaultTable == null)
			defaultTable = new MIMETypeTable();
		return defaultTable;
	}

	/**
	 * The extension includes its dot and is matched without regard to case; an unknown one gives
	 * application/octet-stream.
	 */
	public String getMimeType(String extension)
	{
		// The runtime map looks up whole file names, so "file" is put before the extension: ".CSS"
		// becomes "file.css".
		String type = map.getContentTypeFor("file" + extension.toLowerCase());
		return type == null ? "application/octet-stream" : type;
	}
}
