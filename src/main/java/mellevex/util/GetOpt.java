package mellevex.util;

/**
 * POSIX getopt over an argument array. In the option string a letter followed by ':' takes an
 * argument, attached ("-s1.2") or in the next word ("-s 1.2"); flags may be grouped ("-fy"); "--"
 * or the first word that is not an option ends the options.
 */
public class GetOpt
{
	private final String[] m_args;
	private final String m_optstring;
	private int m_index = 0;
	private int m_pos = 0;
	private String m_argument = null;
	private int m_error = 0;

	public GetOpt(String[] args, String optstring)
	{
		m_args = args;
		m_optstring = optstring;
	}

	/**
	 * The next option letter, null at the end, "?" for an unknown letter or a missing argument
	 * (which counts an error).
	 */
	public String getNextOption()
	{
		m_argument = null;
		if (m_pos == 0)
		{
			if (m_index >= m_args.length)
				return null;
			String word = m_args[m_index];
			if ("--".equals(word))
			{
				m_index++;
				return null;
			}
			if (word == null || word.length() < 2 || word.charAt(0) != '-')
				return null;
			m_pos = 1;
		}
		String word = m_args[m_index];
		char c = word.charAt(m_pos++);
		boolean wordEnds = m_pos >= word.length();
		int k = (c == ':') ? -1 : m_optstring.indexOf(c);
		if (k >= 0 && k + 1 < m_optstring.length() && m_optstring.charAt(k + 1) == ':')
		{
			int rest = m_pos;
			m_pos = 0;
			m_index++;
			if (!wordEnds)
			{
				m_argument = word.substring(rest);
			}
			else if (m_index < m_args.length)
			{
				m_argument = m_args[m_index++];
			}
			else
			{
				m_error++;
				return "?";
			}
			return String.valueOf(c);
		}
		if (wordEnds)
		{
			m_pos = 0;
			m_index++;
		}
		if (k < 0)
		{
			m_error++;
			return "?";
		}
		return String.valueOf(c);
	}

	public String getArgument()
	{
		return m_argument;
	}

	public int getError()
	{
		return m_error;
	}
}
