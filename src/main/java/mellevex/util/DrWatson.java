package mellevex.util;

/**
 * A message for the support staff about a task, with an id that tells apart its repeats. The task
 * runner prints it.
 */
public class DrWatson
{
	private final String m_id;
	private final String m_message;

	public DrWatson(String id, int severity, int flags, String message)
	{
		m_id = id;
		m_message = message;
	}

	public String toString()
	{
		return "DrWatson " + m_id + ": " + m_message;
	}
}
