package mellevex.imsession;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Settings of the server: a process environment variable of the name when set, else the shipped
 * default of mellevex/imsession/env.properties, else null.
 */
public class IMEnvBase
{
	private static final Properties DEFAULTS = new Properties();
	static
	{
		try (InputStream in = IMEnvBase.class.getResourceAsStream("env.properties"))
		{
			if (in != null)
				DEFAULTS.load(in);
		}
		catch (IOException e)
		{
			System.err.println("ERROR: can't read the default settings: " + e);
		}
	}

	public static String getEnv(String name)
	{
		String value = System.getenv(name);
		return value != null ? value : DEFAULTS.getProperty(name);
	}
}
