/*
 * STAND-IN for the licence check of the server (see README, "Stand-ins"). No licence is shipped
 * and none may be made: this stand-in refuses every licence, always.
 */
package mellevex.http.tabs;

public class TabBean
{
	/**
	 * Whether the licence of the feature is held: never, here.
	 */
	public static boolean hasLicense(int license)
	{
		return false;
	}
}
