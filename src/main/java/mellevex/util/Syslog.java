package mellevex.util;

/**
 * System log of a program: one line per message on standard error, with the program's name and
 * the priority (0 emergency ... 3 error ... 6 info, 7 debug).
 */
public class Syslog
{
	private static final String[] LEVELS = {"EMERG", "ALERT", "CRIT", "ERROR", "WARNING", "NOTICE", "INFO", "DEBUG"};
	private final String m_ident;

	public Syslog(String ident, int option, String facility)
	{
		m_ident = ident;
	}

	public void syslog(int priority, String msg)
	{
		Helper.log(LEVELS[Math.max(0, Math.min(7, priority))], m_ident, msg);
	}

	public static void debugLog(String who, String msg)
	{
		Helper.DEBUG(who, msg);
	}
}
