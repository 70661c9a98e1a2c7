/*
 * Runs the SetStudyPrp task through the IMScript runner against the local server that Kit starts,
 * registered in the Target table as device "peer" and knowing only the three KNOWN uids. Each test
 * seeds a study's storestate.rec, refs folder or lock file, runs the task as a separate program,
 * then checks the exit code, the output, the files left behind and the request log
 * target/standin.log. startPeer must run first because the task looks the peer up by its ID, and
 * stopPeer removes that row again.
 */
package cases;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import mellevex.imsession.IMEnvBase;
import mellevex.util.IMProperties;
import mellevex.util.RepositoryHandler;
import testkit.Kit;

/**
 * SetStudyPrp run by the task runner against the stand-in server as device "peer".
 */
class SetStudyPrpTest
{
	/** Studies the peer knows. */
	private static final String KNOWN = "1.2.prp." + System.nanoTime();
	/**
	 * Folder of the study lock files named "r_" plus the uid; the tests expect the -u option to
	 * delete one only after the peer accepted the request.
	 */
	private static final String LOCK_VAR = IMEnvBase.getEnv("LOCK_VAR");

	@BeforeAll
	static void startPeer() throws Exception
	{
		// "replace into" still succeeds when an earlier run left the row behind.
		Kit.sql("replace into Target (ID, HOST, PROTOCOL) values ('peer', 'localhost', 'H')");
		// The server answers only for these uids; the nanoTime-suffixed uids of the other tests
		// are unknown to it.
		Kit.startStandIn(KNOWN + ".1", KNOWN + ".2", KNOWN + ".3");
	}

	@AfterAll
	static void stopPeer() throws Exception
	{
		Kit.stopStandIn();
		Kit.sql("delete from Target where ID = 'peer'");
	}

	/**
	 * Ends with a slash so callers append "storestate.rec" or "refs/...".
	 */
	private static String info(String uid)
	{
		return RepositoryHandler.getLocation(RepositoryHandler.DATA, uid) + "/.info/";
	}

	/**
	 * Puts the runner class and the task class before the task's own options, so task("-s", u)
	 * runs {IMScript, SetStudyPrp, "-s", u} with no extra environment.
	 */
	private static Kit.Result task(String... args) throws Exception
	{
		String[] cmd = new String[args.length + 2];
		cmd[0] = "mellevex.taskd.IMScript";
		cmd[1] = "cases.SetStudyPrp";
		System.arraycopy(args, 0, cmd, 2, args.length);
		return Kit.run(null, cmd);
	}

	private static String owner(String uid)
	{
		IMProperties p = new IMProperties();
		p.recRead(info(uid) + "storestate.rec");
		return p.getProperty("StudyOwner");
	}

	@Test
	void unlockRemovesTheLockFileAndDropsOwnershipOnlyWithDotcomDevices() throws Exception
	{
		// Each row is uid, storestate text and expected StudyOwner after the unlock: with
		// DotcomDevices set, ownership turns to "no", and without it, it stays "yes".
		String[][] cases = {{KNOWN + ".1", "DotcomDevices=peer other\nStudyOwner=yes\n", "no"},
		    {KNOWN + ".2", "StudyOwner=yes\n", "yes"}};
		for (String[] c : cases)
		{
			Kit.write(info(c[0]) + "storestate.rec", c[1]);
			Kit.write(LOCK_VAR + "/r_" + c[0], "lockid=x\n");
			// -u asks for the unlock, and the -t value reappears in the logged query string.
			Kit.Result r = task("-s", c[0], "-o", "setarchived", "-H", "peer", "-t", "2024 01", "-u");
			assertEquals(0, r.exit, r.out);
			assertFalse(new File(LOCK_VAR + "/r_" + c[0]).exists());
			assertEquals(c[2], owner(c[0]));
		}
		String log = Kit.read("target/standin.log");
		// A logged request holds the query string followed by the job name of the running task.
		assertTrue(log.contains("study=" + KNOWN + ".1&oper=setarchived&timestamp=2024 01 [job job."), log);
	}

	@Test
	void nukeDropsTheChildReferenceOnlyWhenThePeerDoesNotKnowTheStudy() throws Exception
	{
		String unknown = "1.2.prpnuke." + System.nanoTime();
		for (String uid : new String[] {unknown, KNOWN + ".3"})
		{
			// Only child_peer refers to the peer named by -H.
			Kit.write(info(uid) + "refs/child_peer", "");
			Kit.write(info(uid) + "refs/child_other", "");
			Kit.Result r = task("-s", uid, "-o", "nuke", "-H", "peer");
			assertEquals(0, r.exit, r.out);
			// child_peer is gone exactly when the study is unknown, and child_other always stays
			// because the nuke names only peer.
			assertEquals(uid.equals(unknown), !new File(info(uid) + "refs/child_peer").exists());
			assertTrue(new File(info(uid) + "refs/child_other").exists());
		}
	}

	@Test
	void anotherOperOnAnUnknownStudyFailsIsRetriedAndUnlocksNothing() throws Exception
	{
		String uid = "1.2.prpunknown." + System.nanoTime();
		Kit.write(info(uid) + "storestate.rec", "DotcomDevices=peer\nStudyOwner=yes\n");
		Kit.write(LOCK_VAR + "/r_" + uid, "lockid=x\n");

		Kit.Result r = task("-s", uid, "-o", "setarchived", "-H", "peer", "-u");

		// Splitting with limit -1 keeps trailing empty pieces, so 4 pieces mean the request
		// appears 3 times, while the task's own message stops at Retry #0.
		assertEquals(1, r.exit, r.out);
		assertTrue(r.out.contains("DrWatson setstudyprp." + uid + ".setarchived.peer.0: ERROR: Setting study dotcom"
		    + " property [setarchived] on peer (" + uid + ") [Retry #0]"), r.out);
		assertFalse(r.out.contains("[Retry #1]"), r.out);
		assertEquals(4, Kit.read("target/standin.log").split("study=" + uid + "&oper=setarchived", -1).length);
		// A failed request leaves both the lock file and the ownership untouched.
		assertTrue(new File(LOCK_VAR + "/r_" + uid).exists());
		assertEquals("yes", owner(uid));
	}

	@Test
	void withoutAPeerTheTaskEndsAtOnceWithoutARequest() throws Exception
	{
		String uid = "1.2.prpnopeer." + System.nanoTime();
		// There is no -H, so no device is named, and the task ends with status -3 before any
		// request, retry or DrWatson report.
		Kit.Result r = task("-s", uid, "-o", "nuke", "-u");
		assertEquals(1, r.exit, r.out);
		assertTrue(r.out.contains("Task ended with status -3"), r.out);
		assertFalse(r.out.contains("Retry #1") || r.out.contains("DrWatson"), r.out);
		assertFalse(Kit.read("target/standin.log").contains(uid));
	}
}
