package mellevex.dotcom;

import java.io.File;
import java.util.Arrays;

import mellevex.exception.IMException;
import mellevex.imsession.IMEnvBase;
import mellevex.util.IMProperties;

/**
 * The devices of this server, from CONF/dotcom.cfg: SelfID, ParentID and DbOnlyDevices (device ids
 * parted by spaces). The file is read on every call.
 */
public class DotcomConfig
{
	/**
	 * A device of the configuration.
	 */
	public static class Device
	{
		private final boolean m_dbOnly;

		Device(boolean dbOnly)
		{
			m_dbOnly = dbOnly;
		}

		/**
		 * True when the device keeps only the database and no images.
		 */
		public boolean isDbOnly()
		{
			return m_dbOnly;
		}
	}

	private static IMProperties read() throws IMException
	{
		String path = IMEnvBase.getEnv("CONF") + "/dotcom.cfg";
		IMProperties p = new IMProperties();
		if (!new File(path).isFile() || !p.recRead(path))
			throw new IMException("can't read " + path);
		return p;
	}

	private static boolean isDbOnly(IMProperties p, String id)
	{
		return Arrays.asList(p.getProperty("DbOnlyDevices", "").trim().split("\\s+")).contains(id);
	}

	public static Device selfDevice() throws IMException
	{
		IMProperties p = read();
		String self = p.getProperty("SelfID", "").trim();
		if (self.length() == 0)
			throw new IMException("SelfID is not set in dotcom.cfg");
		return new Device(isDbOnly(p, self));
	}

	/**
	 * True when this server has a parent and the parent is a database-only device.
	 */
	public static boolean isParentDbOnly() throws IMException
	{
		IMProperties p = read();
		String parent = p.getProperty("ParentID", "").trim();
		return parent.length() > 0 && isDbOnly(p, parent);
	}

	/**
	 * The id of this server's parent device.
	 */
	public static String selfParent() throws IMException
	{
		String parent = read().getProperty("ParentID", "").trim();
		if (parent.length() == 0)
			throw new IMException("ParentID is not set in dotcom.cfg");
		return parent;
	}
}
