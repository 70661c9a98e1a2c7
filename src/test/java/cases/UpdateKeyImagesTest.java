/*
 * Runs the UpdateKeyImages task, which re-registers objects whose file names start with "SRt", and
 * reads the "Reindexing study/file" lines from its output. Each test seeds Dcstudy and Dcobject
 * rows, and for some also the files, then checks order, completeness and the final END marker. The
 * task works in chunks and ends a chunk by starting itself again with -f and -d naming where to
 * resume, and all chunks print into the one captured output.
 */
package cases;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import mellevex.util.RepositoryHandler;
import testkit.Kit;

class UpdateKeyImagesTest
{
	/**
	 * JUnit creates a new instance for each test method, so each test gets its own uid prefix.
	 */
	private final String m_uid = "1.2.uki." + System.nanoTime();

	@BeforeEach
	void clean() throws Exception
	{
		// Removes every SRt object, so rows left by other tests or runs do not enter the order.
		Kit.sql("delete from Dcobject where FNAME like 'SRt%'");
	}

	private void object(String uid, String fname, String rcvdate) throws Exception
	{
		// "insert ignore" lets several objects share one study row, and an existing row keeps its
		// RCVDATE.
		Kit.sql("insert ignore into Dcstudy (STYIUID, FOLDER, RCVDATE) values (?,?,?)", uid, uid, rcvdate);
		Kit.sql("insert into Dcobject (STYIUID, SOPIUID, FNAME) values (?,?,?)", uid, uid + "." + fname, fname);
	}

	private static List<String> reindexed(String out)
	{
		List<String> ret = new ArrayList<String>();
		// Captures study/file up to the next whitespace.
		Matcher m = Pattern.compile("Reindexing (\\S+)").matcher(out);
		while (m.find())
			ret.add(m.group(1));
		return ret;
	}

	@Test
	void reindexesTheReportObjectsNewestFirstAndChainsTheNextChunk() throws Exception
	{
		String old = m_uid + ".1", young = m_uid + ".2", undated = m_uid + ".3";
		// a study as CIHelper inserts it, without RCVDATE
		Kit.sql("insert into Dcstudy (STYIUID, FOLDER) values (?,?)", undated, undated);
		// The undated study row already exists, so object() leaves its RCVDATE empty. The expected
		// order is the newer date first, then within old descending names SRt2 before SRt1, then
		// the undated study last, and MR1 is skipped because it is not an SRt object.
		for (String[] o : new String[][] {{old, "SRt1"}, {old, "SRt2"}, {old, "MR1"}, {young, "SRt3"}, {undated, "SRt0"}})
		{
			object(o[0], o[1], o[0] == old ? "20240101" : "20240305");
			Kit.write(RepositoryHandler.getLocation(RepositoryHandler.DATA, o[0]) + "/" + o[1], "dicom");
		}

		Kit.Result r = Kit.run(null, "mellevex.taskd.IMScript", "cases.UpdateKeyImages");

		assertEquals(0, r.exit, r.out);
		assertEquals(List.of(young + "/SRt3", old + "/SRt2", old + "/SRt1", undated + "/SRt0"), reindexed(r.out));
		assertTrue(r.out.contains("storescp-reg --database: study " + young + " file target/var/data/" + young + "/SRt3"), r.out);
		// The chained call resumes after "SRt0" with an empty date, because that object's study
		// has no RCVDATE.
		assertTrue(r.out.contains("cases.UpdateKeyImages -f \"SRt0\" -d \"\""), r.out);
		// END has to come after the last registration.
		assertTrue(r.out.indexOf("END reindexing SRt objects") > r.out.lastIndexOf("storescp-reg --database"), r.out);
	}

	@Test
	void anObjectWithoutItsStudyRowEndsTheChain() throws Exception
	{
		String gone = m_uid + ".gone";
		object(m_uid, "SRt1", "20240101");
		// This object has no Dcstudy row: it is still reindexed, but no chained call follows it.
		Kit.sql("insert into Dcobject (STYIUID, SOPIUID, FNAME) values (?,?,?)", gone, gone + ".SRt0", "SRt0");
		Kit.write(RepositoryHandler.getLocation(RepositoryHandler.DATA, m_uid) + "/SRt1", "dicom");
		Kit.write(RepositoryHandler.getLocation(RepositoryHandler.DATA, gone) + "/SRt0", "dicom");

		Kit.Result r = Kit.run(null, "mellevex.taskd.IMScript", "cases.UpdateKeyImages");

		assertEquals(0, r.exit, r.out);
		assertEquals(List.of(m_uid + "/SRt1", gone + "/SRt0"), reindexed(r.out));
		assertTrue(r.out.contains("END reindexing SRt objects"), r.out);
	}

	@Test
	void chunksNeitherSkipNorRepeatObjectsAndAFailedChildFailsTheRun() throws Exception
	{
		// 1003 objects on two dates: the first chunk ends inside the older date
		for (int i = 0; i < 1003; i++)
			object(m_uid + (i < 500 ? ".a" : ".b"), String.format("SRt%04d", i), i < 500 ? "20230101" : "20230202");

		Kit.Result r = Kit.run(null, "mellevex.taskd.IMScript", "cases.UpdateKeyImages");

		List<String> done = reindexed(r.out);
		// There are 1003 lines and 1003 distinct entries, so no object repeats or is missing
		// across the chunk boundary, and the order runs from SRt1002 on the newer date down to
		// SRt0000.
		assertEquals(1003, done.size());
		assertEquals(1003, new HashSet<String>(done).size());
		assertEquals(m_uid + ".b/SRt1002", done.get(0));
		assertEquals(m_uid + ".a/SRt0000", done.get(1002));
		// the files are not in the repository: the registrations fail, and so does the run
		assertTrue(r.out.contains("no such file"), r.out);
		assertEquals(1, r.exit);
	}
}
