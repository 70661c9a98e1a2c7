package mellevex.filters;

/**
 * The filter of a search form that offers the values to select from.
 */
public class IMFilterSearchSelect extends IMFilter
{
	public IMFilterSearchSelect(int context)
	{
		super(context);
	}
}
