package mellevex.dotcom;

import java.nio.charset.StandardCharsets;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Properties;

import mellevex.exception.IMException;
import mellevex.http.IMRemoteHttpCommand;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.util.Helper;
import mellevex.util.MultipartRequest;

/**
 * Calls of the pages of other servers. Request properties go out as request headers; the response
 * headers come back into the response properties.
 */
public class Dotcom
{
	/**
	 * POSTs the url-encoded params to the page of the device hostid of the TARGETTBL table and
	 * returns the trimmed body.
	 */
	public static String getHttpPage(String hostid, String page, String params, Properties headers, String indirect)
	    throws SQLException, IMException
	{
		PreparedStatement select = IMEnv.getDB().prepareStatement(
		    "select HOST, PROTOCOL from " + IMEnvBase.getEnv("TARGETTBL") + " where ID=?");
		select.setString(1, hostid);
		ResultSet rs = select.executeQuery();
		if (!rs.next())
		{
			select.close();
			throw new IMException("Device " + hostid + " is not found in the devices table");
		}
		boolean secure = "S".equals(rs.getString("PROTOCOL"));
		String host = rs.getString("HOST");
		select.close();
		int port = Integer.parseInt(IMEnvBase.getEnv(secure ? "HTTPS_PORT" : "HTTP_PORT"));
		Properties reqProps = headers == null ? new Properties() : (Properties) headers.clone();
		reqProps.setProperty("Content-Type", "application/x-www-form-urlencoded");
		String res = getURL(secure ? "https" : "http", host, port, page, params, reqProps, null);
		if (res == null)
			throw new IMException("No answer from " + hostid + " for " + page);
		return res.trim();
	}

	/**
	 * GETs the page, or POSTs postData when given; the body, or null on failure.
	 */
	public static String getURL(String protocol, String host, int port, String page, String postData,
	    Properties reqProps, Properties respProps)
	{
		byte[] body = postData == null ? null : postData.getBytes(StandardCharsets.UTF_8);
		return call(new IMRemoteHttpCommand(protocol, host, port, page), body, reqProps, respProps);
	}

	/**
	 * POSTs the multipart request to the page; the body, or null on failure.
	 */
	public static String getMultipartURL(HttpSettings settings, String page, MultipartRequest mpr,
	    Properties reqProps, Properties respProps)
	{
		try
		{
			Properties headers = reqProps == null ? new Properties() : (Properties) reqProps.clone();
			headers.setProperty("Content-Type", mpr.getContentType());
			IMRemoteHttpCommand cmd = new IMRemoteHttpCommand(settings.getProtocol(), settings.getHost(), settings.getPort(), page);
			return call(cmd, mpr.getMultipartBody(), headers, respProps);
		}
		catch (java.io.IOException e)
		{
			Helper.ERRORLOG("Dotcom.getMultipartURL", Helper.throwable2String(e));
			return null;
		}
	}

	private static String call(IMRemoteHttpCommand cmd, byte[] body, Properties reqProps, Properties respProps)
	{
		Properties response = respProps == null ? new Properties() : respProps;
		String res = cmd.call(body, reqProps, response);
		return "200".equals(response.getProperty("HTTP_RESPONSE_CODE")) ? res : null;
	}
}
