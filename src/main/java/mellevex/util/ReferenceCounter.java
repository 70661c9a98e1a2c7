package mellevex.util;

import java.io.File;

/**
 * References held on a study folder, one file each in its .info/refs folder.
 */
public class ReferenceCounter
{
	/**
	 * Removes the reference ref of the study; "STUDYDIR" is the study's folder in the repository.
	 */
	public static boolean removeReference(String kind, String uid, String ref)
	{
		return new File(RepositoryHandler.getLocation(RepositoryHandler.DATA, uid) + "/.info/refs/" + ref).delete();
	}
}
