package mellevex.imsession;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

import mellevex.util.Helper;
import mellevex.util.IMProperties;

/**
 * The server's environment: its settings, its database and its config files.
 */
public class IMEnv extends IMEnvBase
{
	private static Connection s_db;

	/**
	 * The database connection that the process shares, from DB_URL, DB_USER and DB_PASSWORD.
	 */
	public static synchronized Connection getDB() throws SQLException
	{
		if (s_db == null || s_db.isClosed())
			s_db = DriverManager.getConnection(getEnv("DB_URL"), getEnv("DB_USER"), getEnv("DB_PASSWORD"));
		return s_db;
	}

	/**
	 * The value of key in the rec file, or def when the file or the key is missing.
	 */
	public static String getConfigProperty(String file, String key, String def)
	{
		IMProperties p = new IMProperties();
		p.recRead(file);
		return p.getProperty(key, def);
	}

	public static void debugLog(String msg)
	{
		Helper.DEBUG(msg);
	}
}
