/*
 * Reads a study's notes file line by line into Note objects. Key=value lines fill one NoteHelper,
 * and each blank line or the end of file hands the collected fields to createNote. createNote
 * checks the required fields, URL-decodes the text and user fields, and parses the timestamp.
 * Problems go to the caller's error log, numbered by record, and a missing file gives an empty
 * list.
 */
package mellevex.dcprocessing;

import mellevex.util.Helper;
import mellevex.util.RepositoryHandler;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The notes of a study, kept in .info/notes.rec of its folder: records of NoteID=, UserID=,
 * UserName=, Date= (yyyyMMdd), Time= (HHmmss) and Text= lines, text and user fields URL-encoded,
 * a blank line ending each record.
 */
public class StudyNotes
{
	/**
	 * The notes of the study in the order they were written. A record that can't make a note is
	 * left out and its problem goes to errorLog, one line each.
	 */
	public static List<Note> readNotes(String studyUID, StringBuilder errorLog) throws IOException
	{
		List<Note> notes = new ArrayList<Note>();
		NoteHelper helper = new NoteHelper(errorLog);
		String path = RepositoryHandler.getLocation(RepositoryHandler.DATA, studyUID) + "/.info/notes.rec";
		// A missing notes file lands in the catch below and yields an empty list; other read
		// errors propagate as IOException.
		try (BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(path), StandardCharsets.UTF_8)))
		{
			String line;
			do
			{
				line = in.readLine();
				// Null also triggers this branch, so the last record is flushed even without a
				// trailing blank line.
				if (line == null || line.trim().length() == 0)
				{
					int logged = helper.m_errorLog.length();
					Note note = helper.createNote();
					if (note != null)
						notes.add(note);
					// Each failure appends one message without a newline, so a grown log means
					// this record failed and its message gets its line break here.
					if (helper.m_errorLog.length() > logged)
						helper.m_errorLog.append('\n');
					continue;
				}
				// A line without '=' uses the whole line as key with an empty value; unknown keys
				// are ignored and a repeated key overwrites the earlier value.
				int eq = line.indexOf('=');
				String key = eq < 0 ? line : line.substring(0, eq);
				String value = eq < 0 ? "" : line.substring(eq + 1);
				if ("NoteID".equals(key))
					helper.noteID = value;
				else if ("UserID".equals(key))
					helper.userID = value;
				else if ("UserName".equals(key))
					helper.userName = value;
				else if ("Date".equals(key))
					helper.date = value;
				else if ("Time".equals(key))
					helper.time = value;
				else if ("Text".equals(key))
					helper.text = value;
			}
			while (line != null);
		}
		catch (FileNotFoundException e)
		{
			// a study without notes
		}
		return notes;
	}

	public static class Note implements Serializable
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

	static class NoteHelper
	{
		String noteID;
		String userID;
		String userName;
		String date;
		String time;
		String text;
		/**
		 * Counts only records that hold data, so "#n" in messages is the record's position among
		 * non-empty records, failed ones included.
		 */
		int counter;
		/**
		 * SimpleDateFormat isn't thread-safe; each readNotes call owns its own helper and thus its
		 * own format.
		 */
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
		StringBuilder m_errorLog;

		NoteHelper(StringBuilder errorLog)
		{
			// With a null errorLog the messages go to a private builder and are dropped.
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

		Note createNote()
		{
			Note note = null;
			// check for data
			if (hasAnyData())
			{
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
					// An eight-digit Date and a six-digit Time join into the fourteen digits of
					// yyyyMMddHHmmss; a missing date or time puts "null" into the string, which
					// fails and is logged.
					Date timestamp = dateFormat.parse(date + time);
					note = new Note(noteID, Helper.URLDecode(text), Helper.URLDecode(userID), Helper.URLDecode(userName), timestamp);
				}
				catch (ParseException e)
				{
					m_errorLog.append("#" + counter + ": Invalid date/time: " + date + "/" + time + ": " + e.getMessage());
				}

				// Clearing also after a parse failure keeps this record's fields out of the next
				// one.
				clear();
			}
			return note;
		}
	}
}
