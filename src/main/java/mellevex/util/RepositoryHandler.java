package mellevex.util;

import mellevex.imsession.IMEnvBase;

/**
 * Locations in the study repository. A repository is named by the setting that holds its root.
 */
public class RepositoryHandler
{
	/** The study repository: study UID lives in DATA_HOME/UID. */
	public static final String DATA = "DATA_HOME";

	/**
	 * Sorted names of the folders in the repository's root; none when it can't be read.
	 */
	public static String[] listDirs(String repository)
	{
		String[] dirs = Helper.listNames(IMEnvBase.getEnv(repository), true);
		return dirs == null ? new String[0] : dirs;
	}

	public static String getLocation(String repository, String uid)
	{
		return IMEnvBase.getEnv(repository) + "/" + uid;
	}
}
