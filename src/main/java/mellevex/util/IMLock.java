package mellevex.util;

import java.io.File;

import mellevex.imsession.IMEnvBase;
import mellevex.imsession.IMSession;

/**
 * The local lock of a study: the file LOCK_VAR/r_UID, holding the session and the lock id of its
 * holder.
 */
public class IMLock
{
	private final String m_path;
	private final IMSession m_session;
	private final String m_lockid;

	private IMLock(String path, IMSession session, String lockid)
	{
		m_path = path;
		m_session = session;
		m_lockid = lockid;
	}

	public static IMLock createLocalStudyLock(String uid, IMSession session, String lockid)
	{
		return new IMLock(IMEnvBase.getEnv("LOCK_VAR") + "/r_" + uid, session, lockid);
	}

	/**
	 * Takes the lock, whoever held it.
	 */
	public boolean breakLock()
	{
		IMProperties p = new IMProperties();
		p.setProperty("sessionid", m_session.COOKIE.getProperty("sessionid", ""));
		p.setProperty("user", m_session.regID);
		p.setProperty("lockid", m_lockid);
		return p.recWrite(m_path);
	}

	/**
	 * Removes the lock when it is still ours.
	 */
	public void unlock()
	{
		IMProperties p = new IMProperties();
		if (p.recRead(m_path) && m_lockid.equals(p.getProperty("lockid")))
			new File(m_path).delete();
	}
}
