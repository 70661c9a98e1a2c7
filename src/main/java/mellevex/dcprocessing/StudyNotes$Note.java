package mellevex.dcprocessing;

import java.io.Serializable;
import java.util.Date;

/**
 * Serializable holder for one study note: id, text, author id and name, and timestamp, all filled
 * by the constructor.
 */
class Note implements Serializable
{
	private static final long serialVersionUID = 1L;
	String m_id;
	String m_text;
	String m_userId;
	String m_userName;
	Date m_timestamp;

	Note(String id, String text, String userid, String userName, Date timestamp)
	{
		m_id = id;
		m_text = text;
		m_userId = userid;
		m_userName = userName;
		m_timestamp = timestamp;
	}

	public String getId()
	{
		return m_id;
	}

	public String getText()
	{
		return m_text;
	}

	public String getUserId()
	{
		return m_userId;
	}

	public String getUserName()
	{
		return m_userName;
	}

	public Date getTimestamp()
	{
		return m_timestamp;
	}
}
