package mellevex.filters;

/**
 * The filter of a search form.
 */
public class IMFilterSearch extends IMFilter
{
	public IMFilterSearch(int context)
	{
		super(context);
	}
}
