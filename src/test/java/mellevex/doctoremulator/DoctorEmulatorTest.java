package mellevex.doctoremulator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import mellevex.imsession.IMEnvBase;
import testkit.Kit;

/**
 * The doctor emulator tools, run as programs against the stand-in server.
 */
class DoctorEmulatorTest
{
	/**
	 * The tools and getSessionFileName get the same host string, so sessionFile finds the file
	 * that the child process wrote.
	 */
	private static final String HOST = "localhost:" + Kit.PORT;

	@BeforeAll
	static void startServer() throws Exception
	{
		Kit.startStandIn();
	}

	@AfterAll
	static void stopServer() throws Exception
	{
		Kit.stopStandIn();
	}

	/** Runs DoctorEmulatorTOOL HOST USER UID ARGS...; its exit code. */
	private static int tool(String tool, String user, String uid, String... args) throws Exception
	{
		// Builds DoctorEmulator<tool> HOST USER UID ARGS. For example, tool "OpenStudy" with no
		// args gives four entries, the first being
		// mellevex.doctoremulator.DoctorEmulatorOpenStudy.
		String[] cmd = new String[args.length + 4];
		cmd[0] = "mellevex.doctoremulator.DoctorEmulator" + tool;
		cmd[1] = HOST;
		cmd[2] = user;
		cmd[3] = uid;
		System.arraycopy(args, 0, cmd, 4, args.length);
		// A null environment leaves the child with this process's environment, and only the exit
		// status is kept.
		return Kit.run(null, cmd).exit;
	}

	private static File sessionFile(String user, String uid)
	{
		return new File(DoctorEmulator.getSessionFileName(user, uid, HOST));
	}

	private static String file(String name, String text) throws Exception
	{
		// The nanoTime part keeps the names apart, because one test writes several files named
		// text into TMP.
		return Kit.write(IMEnvBase.getEnv("TMP") + "/demu-" + System.nanoTime() + "-" + name, text).getPath();
	}

	@Test
	void aDoctorOpensAddsChecksUpdatesAndSetsTheStatus() throws Exception
	{
		String uid = "1.2.demu." + System.nanoTime();
		assertEquals(0, tool("OpenStudy", "doc", uid));
		assertNotNull(DoctorEmulator.readFromSessionFile("doc", uid, HOST).getProperty("lockid"));
		assertEquals(1, tool("IsStudyChanged", "doc", uid));

		String text = file("text", "first text");
		String note = file("note", "first note");
		assertEquals(0, tool("AddInterpretation", "doc", uid, "T1", "S1", text, note));
		// A successful add is expected to leave neither input file behind.
		assertFalse(new File(text).exists() || new File(note).exists());
		assertEquals(0, tool("IsStudyChanged", "doc", uid));

		// row 0 is the report, row 1 its addendum; columns: kind, type, status, text
		assertEquals(0, tool("CheckReportField", "doc", uid, "0", "3", "first text"));
		assertEquals(0, tool("CheckReportField", "doc", uid, "1", "3", "first note"));
		// With only rows 0 and 1 and columns 0 to 3, a differing value (T1 was stored, not T2) is
		// expected to give 2, column 4 to give 3, and row 2 to give 5.
		assertEquals(2, tool("CheckReportField", "doc", uid, "0", "1", "T2"));
		assertEquals(3, tool("CheckReportField", "doc", uid, "0", "4", "x"));
		assertEquals(5, tool("CheckReportField", "doc", uid, "2", "0", "Report"));

		// The note argument names no file, and the checks that follow expect the addendum to stay
		// "first note" while the type and text change.
		assertEquals(0, tool("UpdateInterpretation", "doc", uid, "0", "T2", "S2", file("text", "second text"), "no-such-note"));
		assertEquals(0, tool("CheckReportField", "doc", uid, "0", "1", "T2"));
		assertEquals(0, tool("CheckReportField", "doc", uid, "0", "3", "second text"));
		assertEquals(0, tool("CheckReportField", "doc", uid, "1", "3", "first note"));
		// Only one report was added, so updating index 1 is expected to fail with 5.
		assertEquals(5, tool("UpdateInterpretation", "doc", uid, "1", "T2", "S2", file("text", "x"), "no-such-note"));

		assertEquals(0, tool("SetStudyStatusAndUnlock", "doc", uid, "READ"));
		assertFalse(sessionFile("doc", uid).exists());
		assertTrue(Kit.read("target/standin.log").contains("GET /cases/setStatus.jsp study=" + uid + "&qe_STAT=READ"));
		// the lock was released: the next user gets it
		assertEquals(0, tool("OpenStudy", "next", uid));
		assertNotNull(DoctorEmulator.readFromSessionFile("next", uid, HOST).getProperty("lockid"));
		assertEquals(0, tool("CloseStudy", "next", uid));
	}

	@Test
	void anotherUsersLockRefusesReportStatusAndClose() throws Exception
	{
		String uid = "1.2.demulock." + System.nanoTime();
		assertEquals(0, tool("OpenStudy", "doc", uid));
		// the study opens for a second user, without the lock
		assertEquals(0, tool("OpenStudy", "nurse", uid));
		assertNull(DoctorEmulator.readFromSessionFile("nurse", uid, HOST).getProperty("lockid"));

		// Without the lock, adding a report and setting the status both give 2, and the refused
		// status call still removes the nurse's session file, so she opens again before
		// CloseStudy.
		assertEquals(2, tool("AddInterpretation", "nurse", uid, "T1", "S1", file("text", "t"), file("note", "n")));
		assertEquals(2, tool("SetStudyStatusAndUnlock", "nurse", uid, "READ"));
		assertFalse(sessionFile("nurse", uid).exists());
		assertEquals(0, tool("OpenStudy", "nurse", uid));
		assertEquals(2, tool("CloseStudy", "nurse", uid));
		assertFalse(sessionFile("nurse", uid).exists());

		// Once the doctor has closed, the lock is free, and the nurse's next open takes it.
		assertEquals(0, tool("CloseStudy", "doc", uid));
		assertFalse(sessionFile("doc", uid).exists());
		assertEquals(0, tool("OpenStudy", "nurse", uid));
		assertNotNull(DoctorEmulator.readFromSessionFile("nurse", uid, HOST).getProperty("lockid"));
	}
}
