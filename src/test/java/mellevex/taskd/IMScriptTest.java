/*
 * Runs the IMScript task runner as a process to check that it exits with 2 on bad arguments or an
 * unknown task class. In-process, it checks that a queued child task equal to a waiting one, up to
 * quoting of the uid, is dropped.
 */
package mellevex.taskd;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import mellevex.util.RepositoryHandler;
import testkit.Kit;

class IMScriptTest
{
	@Test
	void wrongArgumentsOrClassStopTheRunnerWith2() throws Exception
	{
		Kit.Result r = Kit.run(null, "mellevex.taskd.IMScript", "cases.UpdateKeyImages", "-x");
		assertEquals(2, r.exit);
		assertTrue(r.out.contains("wrong arguments for cases.UpdateKeyImages"), r.out);
		assertEquals(2, Kit.run(null, "mellevex.taskd.IMScript", "cases.NoSuchTask").exit);
	}

	@Test
	void aCollapsibleTaskIsDroppedWhileAnEqualOneWaits() throws Exception
	{
		String uid = "1.2.collapse." + System.nanoTime();
		Kit.write(RepositoryHandler.getLocation(RepositoryHandler.DATA, uid) + "/.info/storestate.rec", "StudyOwner=yes\n");
		IMScriptContext ctx = new IMScriptContext(new IMScriptContext.JobInfo(null, "test"));

		String log = Kit.stderrOf(() -> {
			ctx.createChildTask("STEAL", "cases.StealOwnership -s \"" + uid + "\"", "class");
			ctx.createChildTask("STEAL", "cases.StealOwnership -s" + uid, "class");
			ctx.createChildTask("STEAL", "cases.StealOwnership -s " + uid + ".other", "class");
			assertTrue(IMScriptContext.runQueuedTasks() == false);
		});

		assertTrue(log.contains("Dropped task STEAL"), log);
		// Of the three tasks, the first two differ only in quoting, so one is dropped and two
		// start; limit -1 keeps the split counting each occurrence.
		assertEquals(2, log.split("Starting task STEAL", -1).length - 1, log);
	}
}
