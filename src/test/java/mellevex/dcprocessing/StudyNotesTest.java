/*
 * readNotes parses the study's .info/notes.rec, whose records are separated by blank lines and
 * whose values are URL-encoded, into Note objects in file order. It writes one log line per
 * rejected record, with the record's number and the reason.
 */
package mellevex.dcprocessing;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.text.SimpleDateFormat;
import java.util.List;

import org.junit.jupiter.api.Test;

import mellevex.util.RepositoryHandler;
import testkit.Kit;

class StudyNotesTest
{
	@Test
	void readsTheRecordsAndLogsTheBadOnes() throws Exception
	{
		String uid = "1.2.notes." + System.nanoTime();
		// "+" decodes to a space and "%21" to "!", and the extra blank line after n2 adds no
		// record, so the dave record is #4. Record #4 has no NoteID and #5 has a date that cannot
		// be parsed.
		Kit.write(RepositoryHandler.getLocation(RepositoryHandler.DATA, uid) + "/.info/notes.rec",
		    "NoteID=n1\nUserID=alice\nUserName=Alice+Smith\nDate=20240102\nTime=123000\nText=first+note%21\n\n"
		    + "NoteID=n2\nUserID=bob\nDate=20240103\nTime=080510\nText=second\n\n\n"
		    + "NoteID=n3\nUserID=carol\nDate=20240104\nTime=235959\nText=third\n\n"
		    + "UserID=dave\nDate=20240105\nTime=101010\nText=no+id\n\n"
		    + "NoteID=n5\nUserID=eve\nDate=bad\nTime=101010\nText=bad+date\n");
		StringBuilder log = new StringBuilder();

		List<StudyNotes.Note> notes = StudyNotes.readNotes(uid, log);

		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		assertEquals(3, notes.size());
		// Date and Time together make the timestamp, and n1 shows every field decoded.
		assertEquals("n1 first note! alice Alice Smith 2024-01-02 12:30:00", notes.get(0).getId() + " " + notes.get(0).getText()
		    + " " + notes.get(0).getUserId() + " " + notes.get(0).getUserName() + " " + f.format(notes.get(0).getTimestamp()));
		assertEquals("n2 2024-01-03 08:05:10", notes.get(1).getId() + " " + f.format(notes.get(1).getTimestamp()));
		assertEquals("n3 2024-01-04 23:59:59", notes.get(2).getId() + " " + f.format(notes.get(2).getTimestamp()));
		String[] lines = log.toString().split("\n");
		assertEquals(2, lines.length, log.toString());
		assertEquals("#4: Note ID is null", lines[0]);
		assertTrue(lines[1].startsWith("#5: Invalid date/time: bad/101010"), lines[1]);
	}
}
