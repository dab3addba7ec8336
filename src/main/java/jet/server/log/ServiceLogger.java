package jet.server.log;

import java.io.PrintStream;

/**
 * The service log. A message is its numeric code followed by its arguments; lines of level 4
 * and below (errors, warnings and events) are written to standard error, the more detailed
 * levels are dropped.
 */
public class ServiceLogger
{
	private static final int MAX_LEVEL = 4;

	private static void write(int level, String text)
	{
		// Only levels above 4 are dropped, so zero and negative levels print too.
		if (level > MAX_LEVEL)
			return;
		PrintStream out = System.err;
		out.println("[" + level + "] " + text);
	}

	private static String args(int code, Object arg)
	{
		// A single argument follows the code; an array gives each element after a space, e.g. code
		// 12 with {"a", null} gives "12 a null".
		if (!(arg instanceof Object[]))
			return code + " " + arg;
		StringBuffer buf = new StringBuffer(String.valueOf(code));
		Object[] list = (Object[]) arg;
		for (int i = 0; i < list.length; i++)
			buf.append(' ').append(list[i]);
		return buf.toString();
	}

	public static void logError(Throwable t)
	{
		// Errors without a level are written at level 2.
		logError(t, 2);
	}

	public static void logError(Throwable t, int level)
	{
		write(level, String.valueOf(t));
	}

	public static void logError(int code, int level)
	{
		write(level, String.valueOf(code));
	}

	public static void logError(int code, Object arg, int level)
	{
		write(level, args(code, arg));
	}

	public static void logDebug(int code, int level)
	{
		write(level, String.valueOf(code));
	}

	public static void logDebug(int code, Object arg, int level)
	{
		write(level, args(code, arg));
	}

	public static void logEvent(String msg)
	{
		// Events without a code go out at the highest level that still prints.
		write(MAX_LEVEL, msg);
	}

	public static void logEvent(int code, Object arg, int level)
	{
		write(level, args(code, arg));
	}

	public static void logAccessSuccessEvent(String realm, String user, String sessionId,
			int code, String path, int level)
	{
		write(level, args(code, new Object[] {realm, user, sessionId, path}));
	}

	public static void closeAll()
	{
		System.err.flush();
	}
}
