/*
 * Runs DcFixall, which compares each study folder's .info/storestate.rec and files with the
 * study's Dcstudy row. Each run uses its own DATA_HOME and CONF in temporary folders, so only the
 * studies the test creates are checked. fixall rewrites dotcom.cfg before each run; without -f the
 * task only reports, and with -f it fixes rows and registers files through storescp-reg. row reads
 * the Dcstudy_D flag and SRCSTUDY to show what was changed.
 */
package mellevex.checkintegrity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Map;

import org.junit.jupiter.api.Test;

import mellevex.imsession.IMEnv;
import testkit.Kit;

class DcFixallTest
{
	private final String m_uid = "1.2.fix." + System.nanoTime();
	private final String m_data = Files.createTempDirectory("data").toString();
	private final String m_conf = Files.createTempDirectory("conf").toString();

	/**
	 * The field initializers call createTempDirectory, which throws IOException, so the
	 * constructor has to declare the exception.
	 */
	DcFixallTest() throws Exception
	{
	}

	private void study(String uid, String storestate, String... files) throws Exception
	{
		new File(m_data + "/" + uid + "/.info").mkdirs();
		// With null there is no state file, so reading the state fails for that study.
		if (storestate != null)
			Kit.write(m_data + "/" + uid + "/.info/storestate.rec", storestate);
		for (String f : files)
			Kit.write(m_data + "/" + uid + "/" + f, "dicom");
	}

	private Kit.Result fixall(String dotcomCfg, String... args) throws Exception
	{
		Kit.write(m_conf + "/dotcom.cfg", dotcomCfg);
		String[] cmd = new String[args.length + 2];
		cmd[0] = "mellevex.taskd.IMScript";
		cmd[1] = "mellevex.checkintegrity.DcFixall";
		System.arraycopy(args, 0, cmd, 2, args.length);
		return Kit.run(Map.of("DATA_HOME", m_data, "CONF", m_conf), cmd);
	}

	private String row(String uid) throws Exception
	{
		PreparedStatement ps = IMEnv.getDB().prepareStatement("select Dcstudy_D, SRCSTUDY from Dcstudy where STYIUID=?");
		ps.setString(1, uid);
		ResultSet rs = ps.executeQuery();
		// Gives "flag/source", with "null" for an empty column, and gives null when there is no
		// row.
		return rs.next() ? rs.getString(1) + "/" + rs.getString(2) : null;
	}

	@Test
	void reportsEveryMismatchAndRepairsWithF() throws Exception
	{
		String deleted = m_uid + ".deleted", files = m_uid + ".files", empty = m_uid + ".empty", broken = m_uid + ".broken";
		// There are four mismatches: a deleted state whose row says "no", files with no row, an
		// empty deleted folder with no row, and a folder with no state.
		study(deleted, "ProcessMode=Deleted\n");
		Kit.sql("insert into Dcstudy (STYIUID, FOLDER, Dcstudy_D) values (?,?,'no')", deleted, deleted);
		study(files, "ProcessMode=Normal\n", "MR1", "MR2");
		study(empty, "ProcessMode=Deleted\nSourceStudy=1.2.src\n");
		study(broken, null);

		Kit.Result check = fixall("SelfID=self\n");
		assertEquals(0, check.exit, check.out);
		assertTrue(check.out.contains("Deleted flag mismatch for " + deleted), check.out);
		assertTrue(check.out.contains("having 2 file(s) in study directory " + files), check.out);
		assertTrue(check.out.contains("having empty study directory " + empty), check.out);
		assertTrue(check.out.contains("IMException while checking " + broken), check.out);
		assertFalse(check.out.contains("storescp-reg"), check.out);
		assertEquals("no/null", row(deleted));
		// Without -f the task changes no row.
		assertEquals(null, row(empty));

		Kit.Result fix = fixall("SelfID=self\n", "-f");
		assertEquals(0, fix.exit, fix.out);
		assertEquals("yes/null", row(deleted));
		// The new row is marked deleted and takes SourceStudy from the state.
		assertEquals("yes/1.2.src", row(empty));
		assertTrue(fix.out.contains("storescp-reg --dcfixall: study " + files + " file " + m_data + "/" + files + "/MR1"), fix.out);
		assertTrue(fix.out.contains("storescp-reg --dcfixall: study " + files + " file " + m_data + "/" + files + "/MR2"), fix.out);
	}

	@Test
	void aDatabaseOnlyServerRepairsOnlyOrdersAndNoSelfIdStopsTheRun() throws Exception
	{
		String study = m_uid + ".study", order = m_uid + ".order";
		study(study, "ProcessMode=Normal\n");
		study(order, "Order=yes\n");

		// Because self is listed in DbOnlyDevices, only the study marked Order=yes gets a row, and
		// its SRCSTUDY is its own uid.
		Kit.Result r = fixall("SelfID=self\nDbOnlyDevices=other self\n", "-f");

		assertEquals(0, r.exit, r.out);
		assertTrue(r.out.contains("Missing study table entry for study " + study + " [Deleted flag: no] :: Skipping"), r.out);
		assertEquals(null, row(study));
		assertEquals("no/" + order, row(order));

		// A config without SelfID makes the run exit with 1.
		assertEquals(1, fixall("ParentID=parent\n", "-f").exit);
	}
}
