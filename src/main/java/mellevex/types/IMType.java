package mellevex.types;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A field type: how values of a field are shown. The type of code XY is the class IMTypeXY of this
 * package or of its packages flag and enumeration.
 */
public class IMType
{
	private static final String[] PACKAGES = {"mellevex.types.", "mellevex.types.flag.", "mellevex.types.enumeration."};
	private static final Map<String, IMType> TYPES = new HashMap<String, IMType>();

	/**
	 * The type of the code, made once and then cached; null when there is no such type.
	 */
	public static synchronized IMType getTypeFor(String code)
	{
		IMType type = TYPES.get(code);
		for (int i = 0; type == null && i < PACKAGES.length; i++)
		{
			try
			{
				type = (IMType) Class.forName(PACKAGES[i] + "IMType" + code).getDeclaredConstructor().newInstance();
				TYPES.put(code, type);
			}
			catch (ReflectiveOperationException e)
			{
				// not in this package
			}
		}
		return type;
	}

	/**
	 * The value as shown to a user; null is shown as "".
	 */
	public String displayText(String value)
	{
		return value == null ? "" : value;
	}

	/**
	 * The outcome of checking a field's value: the warnings, in the order they were given.
	 */
	public static class FldResult
	{
		private final List<String> m_warnings = new ArrayList<String>();

		public void addWarning(String warning)
		{
			m_warnings.add(warning);
		}

		public List<String> getWarnings()
		{
			return m_warnings;
		}
	}
}
