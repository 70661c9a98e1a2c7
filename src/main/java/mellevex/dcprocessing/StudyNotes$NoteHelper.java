package mellevex.dcprocessing;

import mellevex.util.Helper;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Gathers the fields of one note as they are read and turns them into a Note. Problems go to the
 * error log as text instead of being thrown.
 */
class NoteHelper
{
	String noteID;
	String userID;
	String userName;
	String date;
	String time;
	String text;
	int counter;
	SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddhhmmss");
	StringBuilder m_errorLog;

	NoteHelper(StringBuilder errorLog)
	{
		// A null log is replaced by a private one, so appends never fail, but those messages never
		// reach the caller.
		m_errorLog = errorLog != null ? errorLog : new StringBuilder();
		counter = 0;
		clear();
	}

	void clear()
	{
		noteID = null;
		userID = null;
		userName = null;
		date = null;
		time = null;
		text = null;
	}

	boolean hasAnyData()
	{
		return !(noteID == null && userID == null && userName == null && date == null && time == null && text == null);
	}

	StudyNotes.Note createNote()
	{
		StudyNotes.Note note = null;
		// check for data
		if (hasAnyData())
		{
			// Counts only records that carried data, so "#3" in the log means the third non-empty
			// record.
			counter++;
			// check noteID
			if (noteID == null)
			{
				m_errorLog.append("#" + counter + ": Note ID is null");
				clear();
				return null;
			}
			// check text
			if (text == null)
			{
				m_errorLog.append("#" + counter + ": Text is null");
				clear();
				return null;
			}
			// check userID
			if (userID == null)
			{
				m_errorLog.append("#" + counter + ": User ID is null");
				clear();
				return null;
			}

			// create date/timestamp
			try
			{
				// Date and time are joined and parsed as one value, an 8-digit date followed by a
				// 6-digit time.
				Date timestamp = dateFormat.parse(date + time);
				note = new StudyNotes.Note(noteID, Helper.URLDecode(text), Helper.URLDecode(userID), Helper.URLDecode(userName), timestamp);
			}
			catch (ParseException e)
			{
				m_errorLog.append("#" + counter + ": Invalid date/time: " + date + "/" + time + ": " + e.getMessage());
			}

			// Cleared on every path so the next record never inherits fields from this one; a
			// parse failure yields null.
			clear();
		}
		return note;
	}
}
