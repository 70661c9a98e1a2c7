package mellevex.jsputil;

import mellevex.exception.IMException;
import mellevex.imsession.IMEnvBase;
import mellevex.taskd.IMScriptContext;
import mellevex.util.RepositoryHandler;
import mellevex.util.StoreState;

/**
 * Operations on the studies of the repository.
 */
public class StudyToolbox
{
	/**
	 * What a registration of a file is for, with the option that tells the registration program.
	 */
	public enum ReindexMode
	{
		OPT_DATABASE("--database"),
		OPT_DCFIXALL("--dcfixall");

		private final String m_option;

		ReindexMode(String option)
		{
			m_option = option;
		}
	}

	/**
	 * Queues a task of type taskType that runs the registration program (STORESCP_REG) on the file
	 * fname of the study: "STORESCP_REG OPTION UID PATH".
	 */
	public static void startStorescpRegTask(IMScriptContext ctx, String uid, String fname, String taskType, ReindexMode mode)
	{
		String path = RepositoryHandler.getLocation(RepositoryHandler.DATA, uid) + "/" + fname;
		ctx.createChildTask(taskType, "\"" + IMEnvBase.getEnv("STORESCP_REG") + "\" " + mode.m_option + " \"" + uid + "\" \"" + path + "\"", "exec");
	}

	/**
	 * True when the study is an order: its storestate says Order=yes.
	 */
	public static boolean isOrder(String uid)
	{
		StoreState ss = new StoreState(uid);
		try
		{
			ss.load();
		}
		catch (IMException e)
		{
			return false;
		}
		return "yes".equals(ss.getAttribute("Order"));
	}
}
