package mellevex.util;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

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
		File[] files = new File(IMEnvBase.getEnv(repository)).listFiles();
		List<String> names = new ArrayList<String>();
		if (files != null)
		{
			for (File f : files)
			{
				if (f.isDirectory())
					names.add(f.getName());
			}
		}
		String[] ret = names.toArray(new String[0]);
		Arrays.sort(ret);
		return ret;
	}

	public static String getLocation(String repository, String uid)
	{
		return IMEnvBase.getEnv(repository) + "/" + uid;
	}
}
