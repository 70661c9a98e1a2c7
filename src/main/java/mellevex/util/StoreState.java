package mellevex.util;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.Vector;

import mellevex.exception.IMException;

/**
 * The stored state of a study, the rec file .info/storestate.rec of its folder.
 */
public class StoreState
{
	private final String m_uid;
	private final String m_path;
	private IMProperties m_props = new IMProperties();
	private int m_mode = 0;

	public StoreState(String uid)
	{
		m_uid = uid;
		m_path = RepositoryHandler.getLocation(RepositoryHandler.DATA, uid) + "/.info/storestate.rec";
	}

	public void load() throws IMException
	{
		IMProperties props = new IMProperties();
		if (!props.recRead(m_path))
			throw new IMException("can't read " + m_path);
		m_props = props;
	}

	public String getAttribute(String name)
	{
		return m_props.getProperty(name);
	}

	/**
	 * The devices of attribute DotcomDevices, or null when it is not set.
	 */
	public String[] getDotcomDevices()
	{
		String devs = getAttribute("DotcomDevices");
		return devs == null ? null : split(devs);
	}

	/**
	 * The study the data came from; when unset, this study's uid if self is true, else null.
	 */
	public String getSourceStudy(boolean self)
	{
		String src = getAttribute("SourceStudy");
		return (src == null && self) ? m_uid : src;
	}

	/**
	 * Takes the lock file beside the state; false when it is already taken.
	 */
	public boolean lock()
	{
		try
		{
			return new File(m_path + ".lock").createNewFile();
		}
		catch (IOException e)
		{
			Helper.ERRORLOG("StoreState", "can't lock " + m_path + ": " + e.getMessage());
			return false;
		}
	}

	public void unlock()
	{
		new File(m_path + ".lock").delete();
	}

	public void backup() throws IMException
	{
		try
		{
			Files.copy(new File(m_path).toPath(), new File(m_path + ".bak").toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		catch (IOException e)
		{
			throw new IMException("can't back up " + m_path + ": " + e.getMessage());
		}
	}

	/**
	 * Puts the backed up file back, byte for byte, and reloads it.
	 */
	public void restore()
	{
		try
		{
			Files.copy(new File(m_path + ".bak").toPath(), new File(m_path).toPath(), StandardCopyOption.REPLACE_EXISTING);
			load();
		}
		catch (IOException | IMException e)
		{
			Helper.ERRORLOG("StoreState", "can't restore " + m_path + ": " + e.getMessage());
		}
	}

	/**
	 * 1: modify takes and releases the lock itself; 0: the caller holds it.
	 */
	public void setMode(int mode)
	{
		m_mode = mode;
	}

	/**
	 * Applies "--owner yes|no" (StudyOwner) and "--setstaged DEV" (adds DEV to StagedDevices), then
	 * writes the file.
	 */
	public void modify(Vector args) throws IMException
	{
		if (m_mode == 1 && !lock())
			throw new IMException("storestate of " + m_uid + " is locked");
		try
		{
			for (int i = 0; i < args.size(); i += 2)
			{
				String opt = String.valueOf(args.get(i));
				if (i + 1 >= args.size())
					throw new IMException("missing value of " + opt);
				String value = String.valueOf(args.get(i + 1));
				if ("--owner".equals(opt))
				{
					m_props.setProperty("StudyOwner", value);
				}
				else if ("--setstaged".equals(opt))
				{
					String staged = m_props.getProperty("StagedDevices", "").trim();
					if (!Arrays.asList(split(staged)).contains(value))
						m_props.setProperty("StagedDevices", (staged + " " + value).trim());
				}
				else
				{
					throw new IMException("unknown storestate option " + opt);
				}
			}
			if (!m_props.recWrite(m_path))
				throw new IMException("can't write " + m_path);
		}
		finally
		{
			if (m_mode == 1)
				unlock();
		}
	}

	private static String[] split(String s)
	{
		return s.trim().length() == 0 ? new String[0] : s.trim().split("\\s+");
	}
}
