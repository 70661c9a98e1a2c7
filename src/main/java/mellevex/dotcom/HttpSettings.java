package mellevex.dotcom;

/**
 * Where a server's pages are: protocol, host (which may carry ":port") and port (-1: the
 * protocol's default).
 */
public class HttpSettings
{
	private final String m_protocol;
	private final String m_host;
	private final int m_port;

	public HttpSettings(String protocol, String host, int port)
	{
		m_protocol = protocol;
		m_host = host;
		m_port = port;
	}

	public String getProtocol()
	{
		return m_protocol;
	}

	public String getHost()
	{
		return m_host;
	}

	public int getPort()
	{
		return m_port;
	}
}
