package mellevex.imsession;

import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;

/**
 * A user's session: who is registered, with which rights, from which request, and the page being
 * written.
 */
public class IMSession
{
	public Properties COOKIE = new Properties();
	public String http_server;
	/** The page is written here; standard output unless the caller sets another. */
	public PrintWriter out = new PrintWriter(System.out, true);
	public String regID;
	public String regRights = "";
	private final HttpServletRequest m_request;

	public IMSession(String regID, String name, HttpServletRequest request)
	{
		this.regID = regID;
		m_request = request;
		if (request != null)
		{
			http_server = request.getServerName();
		}
		else
		{
			try
			{
				http_server = InetAddress.getLocalHost().getHostName();
			}
			catch (UnknownHostException e)
			{
				http_server = "localhost";
			}
		}
	}

	/**
	 * The URL of the request with its query; "" without a request.
	 */
	public String getDescribingURLString()
	{
		if (m_request == null)
			return "";
		String query = m_request.getQueryString();
		return m_request.getRequestURL() + (query == null ? "" : "?" + query);
	}
}
