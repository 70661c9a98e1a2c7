package mellevex.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Properties;
import java.util.TreeSet;

/**
 * Properties kept in rec files: one KEY=VALUE line each, blank lines and lines starting with '#'
 * ignored. Values are taken as written, without escapes.
 */
public class IMProperties extends Properties
{
	private static final long serialVersionUID = 1L;

	/**
	 * Adds the entries of the file; false when it can't be read.
	 */
	public boolean recRead(String path)
	{
		try (BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(path), StandardCharsets.UTF_8)))
		{
			String line;
			while ((line = in.readLine()) != null)
			{
				if (line.trim().length() == 0 || line.trim().startsWith("#"))
					continue;
				int eq = line.indexOf('=');
				if (eq > 0)
					setProperty(line.substring(0, eq).trim(), line.substring(eq + 1));
			}
			return true;
		}
		catch (IOException e)
		{
			return false;
		}
	}

	/**
	 * Writes the entries, sorted by key, creating the missing folders; false on failure.
	 */
	public boolean recWrite(String path)
	{
		File parent = new File(path).getAbsoluteFile().getParentFile();
		if (parent != null)
			parent.mkdirs();
		StringBuilder sb = new StringBuilder();
		for (String key : new TreeSet<String>(stringPropertyNames()))
			sb.append(key).append('=').append(getProperty(key)).append('\n');
		try (OutputStream out = new FileOutputStream(path))
		{
			out.write(sb.toString().getBytes(StandardCharsets.UTF_8));
			return true;
		}
		catch (IOException e)
		{
			Helper.ERRORLOG("IMProperties", "can't write " + path + ": " + e.getMessage());
			return false;
		}
	}
}
