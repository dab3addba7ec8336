package jet.server.log;

import java.io.IOException;
import java.io.OutputStream;
import java.util.StringTokenizer;

/**
 * Base of the request logs: an output stream and the options that shape each line.
 */
public class Log
{
	private OutputStream out;
	private String[] options;

	public Log()
	{
		this(System.out);
	}

	public Log(OutputStream out)
	{
		this.out = out;
	}

	/**
	 * Options are words separated by spaces or commas, e.g. "gmt dns".
	 */
	public void setOptions(String options)
	{
		// Null gives an empty list, so useGMT is false.
		StringTokenizer st = new StringTokenizer(options == null ? "" : options, " ,");
		this.options = new String[st.countTokens()];
		for (int i = 0; i < this.options.length; i++)
			this.options[i] = st.nextToken();
	}

	public String[] getOptions()
	{
		return options;
	}

	/** Above 0 the log writes; a log without a stream is off. */
	public int getLevel()
	{
		// The level is only ever 0 or 1.
		return out == null ? 0 : 1;
	}

	public boolean useGMT()
	{
		// options stays null until setOptions is called; matching is exact and case-sensitive.
		for (int i = 0; options != null && i < options.length; i++)
			if (options[i].equals("gmt"))
				return true;
		return false;
	}

	public OutputStream getOutputStream()
	{
		return out;
	}

	public void flush() throws IOException
	{
		out.flush();
	}
}
