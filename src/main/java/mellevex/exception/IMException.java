package mellevex.exception;

/**
 * Checked exception of the server's own operations; the message says what failed.
 */
public class IMException extends Exception
{
	private static final long serialVersionUID = 1L;

	public IMException(String message)
	{
		super(message);
	}
}
