/*
 * Runs the StealOwnership task as a program for one study against the local server that Kit
 * starts, with device "peer" as owner, and the server knows only the KNOWN uid. The tests seed the
 * study's storestate.rec and compare it afterwards, either as text or by property, and look in
 * target/standin.log for the passownership request. Every run must leave behind neither the study
 * lock under LOCK_VAR nor the .lock file beside the state, and assertUnlocked checks both.
 */
package cases;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import mellevex.imsession.IMEnvBase;
import mellevex.util.IMProperties;
import mellevex.util.RepositoryHandler;
import testkit.Kit;

/**
 * StealOwnership run by the task runner against the stand-in server as owner device "peer".
 */
class StealOwnershipTest
{
	/** A study the peer knows and owns. */
	private static final String KNOWN = "1.2.steal." + System.nanoTime();

	@BeforeAll
	static void startPeer() throws Exception
	{
		Kit.sql("replace into Target (ID, HOST, PROTOCOL) values ('peer', 'localhost', 'H')");
		Kit.startStandIn(KNOWN);
	}

	@AfterAll
	static void stopPeer() throws Exception
	{
		Kit.stopStandIn();
		Kit.sql("delete from Target where ID = 'peer'");
	}

	private static String state(String uid)
	{
		return RepositoryHandler.getLocation(RepositoryHandler.DATA, uid) + "/.info/storestate.rec";
	}

	/**
	 * env is added to the run's environment and null adds nothing, while HTTP_PORT=1 sends the
	 * request to a port where nothing answers.
	 */
	private static Kit.Result steal(Map<String, String> env, String uid) throws Exception
	{
		return Kit.run(env, "mellevex.taskd.IMScript", "cases.StealOwnership", "-s", uid);
	}

	private static void assertUnlocked(String uid)
	{
		assertFalse(new File(IMEnvBase.getEnv("LOCK_VAR") + "/r_" + uid).exists());
		// This is the file that StoreState.lock creates beside the state.
		assertFalse(new File(state(uid) + ".lock").exists());
	}

	@Test
	void anOwnedStudyOrOneWithoutOwnerDeviceSendsNothing() throws Exception
	{
		String uid = "1.2.stealnone." + System.nanoTime();
		// Neither case may send a request: the first study is already owned, and the second has no
		// OwnerDevice to ask.
		for (String text : new String[] {"OwnerDevice=peer\nStudyOwner=yes\n", "StudyOwner=no\n"})
		{
			Kit.write(state(uid), text);
			Kit.Result r = steal(null, uid);
			assertEquals(0, r.exit, r.out);
			assertEquals(text, Kit.read(state(uid)));
		}
		assertFalse(Kit.read("target/standin.log").contains(uid));
	}

	@Test
	void theOwnerPassesOwnershipAndTheChangeStays() throws Exception
	{
		Kit.write(state(KNOWN), "OwnerDevice=peer\nStudyOwner=no\nStagedDevices=other\n");

		Kit.Result r = steal(null, KNOWN);

		assertEquals(0, r.exit, r.out);
		IMProperties p = new IMProperties();
		p.recRead(state(KNOWN));
		assertEquals("yes", p.getProperty("StudyOwner"));
		// The peer is appended after the device already staged, separated by a space, as
		// StoreState.modify does for --setstaged.
		assertEquals("other peer", p.getProperty("StagedDevices"));
		assertTrue(Kit.read("target/standin.log").contains("study=" + KNOWN + "&oper=passownership [job job."));
		assertUnlocked(KNOWN);
	}

	@Test
	void aRefusingOrDownPeerGetsTheStateRestoredByteForByte() throws Exception
	{
		// the peer does not know this study, so it does not answer "true"
		String uid = "1.2.stealrefused." + System.nanoTime();
		// The leading comment line and the key order make the text comparison fail on any rewrite
		// of the file, so only a copy back from .bak passes.
		String text = "# as written by hand\nStudyOwner=no\nOwnerDevice=peer\n";
		Kit.write(state(uid), text);

		Kit.Result r = steal(null, uid);
		assertEquals(1, r.exit, r.out);
		assertTrue(r.out.contains("from peer failed [nosuchstudy]"), r.out);
		assertEquals(text, Kit.read(state(uid)));
		assertUnlocked(uid);

		// not blocked by the first run: it gets to the peer, which is down
		r = steal(Map.of("HTTP_PORT", "1"), uid);
		// The second failure shows that the first run released both locks.
		assertEquals(1, r.exit, r.out);
		assertTrue(r.out.contains("from peer failed [false]"), r.out);
		assertEquals(text, Kit.read(state(uid)));
		assertUnlocked(uid);
	}
}
