package mellevex.filters;

/**
 * A filter of a list on a field, made for the context it is used in.
 */
public abstract class IMFilter
{
	protected final int m_context;

	protected IMFilter(int context)
	{
		m_context = context;
	}
}
