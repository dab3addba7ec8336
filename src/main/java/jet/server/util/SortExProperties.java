package jet.server.util;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Properties;

import jet.cs.ExProperties;

/**
 * Properties that are saved with their keys in sorted order.
 */
public class SortExProperties extends ExProperties
{
	/**
	 * Puts every entry of props over these.
	 */
	public void merge(Properties props)
	{
		Enumeration names = props.propertyNames();
		while (names.hasMoreElements()) {
			String name = (String) names.nextElement();
			setProperty(name, props.getProperty(name));
		}
	}

	/**
	 * Each entry is stored on one line, so sorting the lines after the comments sorts the keys.
	 */
	public void save(String file, String header) throws IOException
	{
		ByteArrayOutputStream text = new ByteArrayOutputStream();
		store(text, header);
		// store writes ISO-8859-1 with escapes, so decoding the text in it gives back the exact
		// lines.
		String[] lines = text.toString("ISO-8859-1").split("\r?\n");
		int comments = 0;
		// store puts the header and timestamp comments first; only the entry lines after them are
		// sorted.
		while (comments < lines.length && lines[comments].startsWith("#"))
			comments++;
		Arrays.sort(lines, comments, lines.length);
		OutputStream out = new FileOutputStream(file);
		try {
			for (int i = 0; i < lines.length; i++)
				out.write((lines[i] + System.getProperty("line.separator")).getBytes("ISO-8859-1"));
		} finally {
			out.close();
		}
	}
}
