/*
 * Prints each message as its own line on standard error.
 */
package jet.server.util;

public class ErrorMessages
{
	public static void error(String msg)
	{
		System.err.println(msg);
	}
}
