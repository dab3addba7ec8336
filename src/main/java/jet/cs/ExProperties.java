/*
 * Adds typed reads with defaults to properties and loads or saves them by file name; the file
 * streams are closed in finally blocks, even when reading or storing fails.
 */
package jet.cs;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import jet.util.AsciiProperties;

/**
 * Properties with typed getters and file load and save.
 */
public class ExProperties extends AsciiProperties
{
	public int getProperty(String key, int def)
	{
		String value = getProperty(key);
		if (value == null)
			return def;
		try {
			// Surrounding blanks are ignored: " 42 " gives 42, while "4x" gives def.
			return Integer.parseInt(value.trim());
		} catch (NumberFormatException e) {
			return def;
		}
	}

	public boolean getProperty(String key, boolean def)
	{
		String value = getProperty(key);
		if (value == null)
			return def;
		// Only "true", in any case, is true; a present "yes" gives false, not def.
		return value.trim().equalsIgnoreCase("true");
	}

	public void setProperty(String key, int value)
	{
		setProperty(key, String.valueOf(value));
	}

	public void load(String file) throws IOException
	{
		InputStream in = new FileInputStream(file);
		try {
			load(in);
		} finally {
			in.close();
		}
	}

	public void save(String file, String header) throws IOException
	{
		OutputStream out = new FileOutputStream(file);
		try {
			store(out, header);
		} finally {
			out.close();
		}
	}
}
