package jet.server;

import java.io.File;
import java.io.IOException;

import jet.cs.ExProperties;
import jet.server.util.MIMETypeTable;
import jet.server.util.SortExProperties;

/**
 * The server's environment: its home, its HTML root, the settings of bin/server.properties and
 * the licence state.
 */
public class ServerEnv
{
	/** Attribute names under which the servers register themselves in the context. */
	public static final String ID_SERVER = "jet.server.httpserver";
	public static final String ID_ADMINSERVER = "jet.server.adminserver";

	/** The home folder (system property reporthome), ending with a separator. */
	public static String homePath;

	/** The HTML root, home/public_html. */
	public static String htmlPath;

	private static ExProperties serverProps = new SortExProperties();

	/**
	 * Sets the home from the system property reporthome and loads bin/server.properties.
	 */
	public static void check() throws IOException
	{
		// A missing reporthome means the working folder; the separator is added so paths can be
		// joined by plain concatenation.
		homePath = System.getProperty("reporthome", ".");
		if (!homePath.endsWith(File.separator))
			homePath += File.separator;
		htmlPath = homePath + "public_html";
		recheck();
	}

	/**
	 * Loads bin/server.properties again.
	 */
	public static void recheck() throws IOException
	{
		// The settings in use are replaced only once loading has finished, so a load that throws
		// leaves the earlier settings in force. A missing file yields empty settings, and so every
		// default.
		ExProperties props = new SortExProperties();
		if (new File(getServPropName()).exists())
			props.load(getServPropName());
		serverProps = props;
	}

	public static String getServPropName()
	{
		// This reads reporthome itself rather than homePath, so it works before check has run.
		return System.getProperty("reporthome", ".") + File.separator + "bin" + File.separator
				+ "server.properties";
	}

	public static ExProperties getServerProps()
	{
		return serverProps;
	}

	/** Read timeout of accepted sockets, in seconds; 0 waits forever. */
	public static int getSocketTimeout()
	{
		// The default of 60 also applies when the value is not a number.
		return serverProps.getProperty("httpserver.socket.timeout", 60);
	}

	/** Seconds a shutdown may take before a warning is given; 0 gives none. */
	public static int getShutdownTimeout()
	{
		return serverProps.getProperty("httpserver.shutdown.timeout", 0);
	}

	public static boolean isUseOldForwardMethod()
	{
		return serverProps.getProperty("httpserver.forward.old", false);
	}

	/** The writer charset of responses whose content type names none; null means ISO-8859-1. */
	public static String getOutputEncoding()
	{
		return serverProps.getProperty("httpserver.output.encoding");
	}

	public static String getActiveRealm()
	{
		return serverProps.getProperty("server.realm.active", "defaultRealm");
	}

	public static MIMETypeTable getMimeTypeTable()
	{
		return MIMETypeTable.getDefaultMIMETypeTable();
	}

	/**
	 * No licence key is installed with this program, so the licence in force is the virtual
	 * (evaluation) licence.
	 */
	public static boolean isVirtualLicence()
	{
		return true;
	}

	/**
	 * Returns why the licence has expired, or null while it is valid. The virtual licence has no
	 * key that would extend it, so it counts as expired.
	 */
	public static String checkExpired()
	{
		return "The evaluation licence has expired.";
	}

	/** SSL is a licensed feature; the virtual licence does not include it. */
	public static boolean getSSLEnable()
	{
		return false;
	}
}
