package mellevex.http;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import mellevex.util.Helper;

/**
 * A call of a page of another server. The URL is built as text, so a host may carry ":port"; port
 * -1 means the protocol's default.
 */
public class IMRemoteHttpCommand
{
	private final String m_url;
	private int m_timeout = 60000;

	public IMRemoteHttpCommand(String protocol, String host, int port, String path)
	{
		m_url = protocol + "://" + host + (port == -1 ? "" : ":" + port) + path;
	}

	public void setTimeout(long ms)
	{
		m_timeout = (int) ms;
	}

	/**
	 * POSTs the body (a GET without one) with the headers. The response's headers, and its status
	 * as HTTP_RESPONSE_CODE and HTTP_RESPONSE_MESSAGE, are put into response; the body is returned.
	 * Without a connection the result is null and no status is set.
	 */
	public String call(byte[] body, Properties headers, Properties response)
	{
		try
		{
			HttpURLConnection con = (HttpURLConnection) new URL(m_url).openConnection();
			con.setConnectTimeout(m_timeout);
			con.setReadTimeout(m_timeout);
			if (headers != null)
			{
				for (String name : headers.stringPropertyNames())
					con.setRequestProperty(name, headers.getProperty(name));
			}
			if (body != null)
			{
				con.setRequestMethod("POST");
				con.setDoOutput(true);
				try (OutputStream out = con.getOutputStream())
				{
					out.write(body);
				}
			}
			int code = con.getResponseCode();
			for (Map.Entry<String, List<String>> h : con.getHeaderFields().entrySet())
			{
				if (h.getKey() != null && !h.getValue().isEmpty())
					response.setProperty(h.getKey(), h.getValue().get(0));
			}
			response.setProperty("HTTP_RESPONSE_CODE", String.valueOf(code));
			response.setProperty("HTTP_RESPONSE_MESSAGE", String.valueOf(con.getResponseMessage()));
			InputStream in = code < 400 ? con.getInputStream() : con.getErrorStream();
			if (in == null)
				return "";
			try (InputStream is = in)
			{
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				is.transferTo(bytes);
				return bytes.toString(StandardCharsets.UTF_8);
			}
		}
		catch (IOException e)
		{
			Helper.ERRORLOG("IMRemoteHttpCommand", m_url + ": " + e);
			return null;
		}
	}
}
