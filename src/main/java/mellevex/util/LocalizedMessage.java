package mellevex.util;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Texts of the user interface, from mellevex/util/messages.properties.
 */
public class LocalizedMessage
{
	private static final ResourceBundle MESSAGES = ResourceBundle.getBundle("mellevex.util.messages");

	/**
	 * The text of the key; an unknown key gives the key itself.
	 */
	public static String getSimpleMessage(String key)
	{
		try
		{
			return MESSAGES.getString(key);
		}
		catch (MissingResourceException e)
		{
			return key;
		}
	}
}
