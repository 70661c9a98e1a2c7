package mellevex.util;

/**
 * A configuration read from two rec files: the entries of the fallback file, overlaid by those
 * of the primary one. A missing file adds nothing.
 */
public class DualPropsConfigReader
{
	private final String m_primary;
	private final String m_fallback;

	public DualPropsConfigReader(String primary, String fallback)
	{
		m_primary = primary;
		m_fallback = fallback;
	}

	/**
	 * A new set of properties on every call, so the files are read as they are now.
	 */
	public IMProperties getProperties()
	{
		IMProperties ret = new IMProperties();
		ret.recRead(m_fallback);
		ret.recRead(m_primary);
		return ret;
	}
}
