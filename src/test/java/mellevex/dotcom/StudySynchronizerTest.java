package mellevex.dotcom;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import mellevex.exception.IMException;
import mellevex.imsession.IMEnv;
import mellevex.util.RepositoryHandler;
import testkit.Kit;

class StudySynchronizerTest
{
	private static final String LOG = "target/standin.log";
	/**
	 * JUnit makes a new instance for each test method, so each test gets its own study uid and
	 * never matches rows left by an earlier test.
	 */
	private final String m_uid = "1.2.sync." + System.nanoTime();

	@BeforeAll
	static void peers() throws Exception
	{
		Kit.startStandIn();
		Kit.sql("replace into Target (ID, HOST, PROTOCOL) values ('parent','localhost','H'), ('down','nohost.invalid','H')");
	}

	@AfterAll
	static void stop() throws Exception
	{
		Kit.stopStandIn();
	}

	@BeforeEach
	void study() throws Exception
	{
		parent("parent");
		Kit.sql("insert into Dcstudy (STYIUID, FOLDER, PNAME) values (?,?,'Doe^John')", m_uid, m_uid);
		// Objects 1 and 2 get DIRTY 1 and object 3 gets 0, so dirty() starts at 2.
		for (int i = 1; i <= 3; i++)
			Kit.sql("insert into Dcobject (STYIUID, SOPIUID, FNAME, DIRTY) values (?,?,?,?)", m_uid, m_uid + ".sop" + i, m_uid + ".f" + i, i < 3 ? 1 : 0);
		// i takes only 1 and 3, so reports exist for sop1 and sop3; the text holds a quote so the
		// test can see it arrive escaped.
		for (int i = 1; i <= 3; i += 2)
			Kit.sql("insert into Dcreport (SRCSTUDY, SOPIUID, REPORTTEXT) values (?,?,'it''s\\nfine')", m_uid, m_uid + ".sop" + i);
	}

	private static void parent(String id) throws Exception
	{
		// Rewrites the whole file, leaving id as the parent and as the only DbOnlyDevices entry.
		Kit.write("target/test-conf/dotcom.cfg", "SelfID=self\nParentID=" + id + "\nDbOnlyDevices=" + id + "\n");
	}

	private int dirty() throws Exception
	{
		// The sum of DIRTY over this study's objects: 2 before a sync and 0 after a successful
		// one.
		PreparedStatement ps = IMEnv.getDB().prepareStatement("select sum(DIRTY) from Dcobject where STYIUID=?");
		ps.setString(1, m_uid);
		ResultSet rs = ps.executeQuery();
		rs.next();
		return rs.getInt(1);
	}

	/** What the stand-in printed while r ran. */
	private static String sent(Kit.ThrowingRunnable r) throws Exception
	{
		int before = Kit.read(LOG).length();
		r.run();
		return Kit.read(LOG).substring(before);
	}

	@Test
	void sendsTheDirtyObjectsOnlyUnlessEmptyOrForced() throws Exception
	{
		// An empty doAutoRetrieve file: the first sync is expected to send autoRetrieve=true and
		// delete the file.
		File flag = new File(RepositoryHandler.getLocation(RepositoryHandler.DATA, m_uid) + "/.info/doAutoRetrieve");
		Kit.write(flag.getPath(), "");

		String log = sent(() -> StudySynchronizer.syncQuery("parent", m_uid, false, false, null));

		assertTrue(log.contains("stored Dcstudy[" + m_uid + "] = STYIUID='" + m_uid + "'"), log);
		assertTrue(log.contains("stored Dcobject[" + m_uid + ".f1]") && log.contains("stored Dcobject[" + m_uid + ".f2]"), log);
		assertTrue(log.contains("stored Dcreport[" + m_uid + ".sop1] = SRCSTUDY='" + m_uid + "', SOPIUID='" + m_uid + ".sop1', REPORTTEXT='it\\'s\\nfine'"), log);
		// Clean f3 is not sent, and sop3 is not sent either, because it belongs to object 3.
		assertFalse(log.contains(".f3]") || log.contains(".sop3]"), log);
		assertTrue(log.contains("autoRetrieve=true"), log);
		assertFalse(flag.exists());
		assertEquals(0, dirty());

		// With nothing dirty and no force, nothing at all is sent.
		assertEquals("", sent(() -> StudySynchronizer.syncQuery("parent", m_uid, false, false, null)));
		// With the fourth argument true, a sync with no dirty rows still sends the Dcstudy row
		// alone, as one table, along with numSources 2.
		String empty = sent(() -> StudySynchronizer.syncQuery("parent", m_uid, false, true, "2"));
		assertTrue(empty.contains("stored Dcstudy[") && !empty.contains("Dcobject[") && empty.contains("1 table(s), forced=null, numSources=2"), empty);
		// Forcing sends every row, including clean f3 and its report sop3, over three tables.
		String forced = sent(() -> StudySynchronizer.syncQuery("parent", m_uid, true, false, null));
		assertTrue(forced.contains("stored Dcobject[" + m_uid + ".f3] =") && forced.contains("stored Dcreport[" + m_uid + ".sop3]")
		    && forced.contains("3 table(s), forced=yes"), forced);
	}

	@Test
	void aFailedSendSetsTheDirtyFlagsAgain() throws Exception
	{
		IMException e = assertThrows(IMException.class, () -> StudySynchronizer.syncQuery("down", m_uid, false, false, null));
		assertTrue(e.getMessage().contains("Can't connect"), e.getMessage());
		// The failed send leaves both dirty objects dirty.
		assertEquals(2, dirty());
		assertThrows(IMException.class, () -> StudySynchronizer.syncQuery("unknown", m_uid, true, false, null));
		// A failed forced send to an unknown peer marks all three objects dirty, the clean one
		// included.
		assertEquals(3, dirty());
	}

	@Test
	void runTaskSyncsAtOnceAndQueuesTheTaskWhenThatFails() throws Exception
	{
		// With a null context, runTask syncs at once to the configured parent.
		assertTrue(sent(() -> StudySynchronizer.runTask(null, m_uid, false)).contains("stored Dcobject[" + m_uid + ".f1]"));

		parent("down");
		// With the parent unreachable, the failure is expected to show on stderr as a queued
		// StudySynchronizerTask that carries -f and the quoted uid.
		String log = Kit.stderrOf(() -> StudySynchronizer.runTask(null, m_uid, true));
		assertTrue(log.contains("Queued task STUDY_SYNCHRONIZER (class): dotcom.StudySynchronizerTask -f -s\"" + m_uid + "\""), log);

		// The peer is no longer in DbOnlyDevices, and then the same failure queues no task.
		Kit.write("target/test-conf/dotcom.cfg", "SelfID=self\nParentID=down\n");
		assertFalse(Kit.stderrOf(() -> StudySynchronizer.runTask(null, m_uid, true)).contains("Queued task"));
	}

	@Test
	void theTaskSyncsTheStudyFromTheRunner() throws Exception
	{
		// A one-element array lets the lambda hand the result back.
		Kit.Result[] r = new Kit.Result[1];
		String log = sent(() -> r[0] = Kit.run(null, "mellevex.taskd.IMScript", "dotcom.StudySynchronizerTask", "-s", m_uid, "-f", "-n3"));
		assertEquals(0, r[0].exit, r[0].out);
		assertTrue(log.contains("stored Dcobject[" + m_uid + ".f3]") && log.contains("forced=yes, numSources=3"), log);
	}
}
