/*
 * Runs the UploadAttachmentInPACS tool as a program and checks its exit code and the requests it
 * leaves in target/standin.log. Its arguments are host, study uid and file, then the target kind
 * and its further values; the server is started once for both tests.
 */
package mellevex.autotest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import mellevex.imsession.IMEnvBase;
import testkit.Kit;

/**
 * The upload tool, run as a program against the stand-in server.
 */
class UploadAttachmentInPACSTest
{
	private static final String HOST = "localhost:" + Kit.PORT;
	private static String s_file;

	@BeforeAll
	static void startServer() throws Exception
	{
		Kit.startStandIn();
		// This one small file, made unique by nanoTime under TMP, is uploaded by every call.
		s_file = Kit.write(IMEnvBase.getEnv("TMP") + "/upload-" + System.nanoTime() + ".pdf", "%PDF attachment").getPath();
	}

	@AfterAll
	static void stopServer() throws Exception
	{
		Kit.stopStandIn();
	}

	private static int upload(String host, String... args) throws Exception
	{
		String[] cmd = new String[args.length + 2];
		cmd[0] = "mellevex.autotest.UploadAttachmentInPACS";
		cmd[1] = host;
		System.arraycopy(args, 0, cmd, 2, args.length);
		return Kit.run(null, cmd).exit;
	}

	@Test
	void uploadsForStudyPacsOrderAndSchedulerOrder() throws Exception
	{
		String uid = "1.2.upload." + System.nanoTime();
		// A study upload sends the flag and the series id, a PACSorder sends the uid as id with
		// isUID=true, and a Schorder sends the id given last; the name after "false" becomes the
		// uploaded file's name.
		assertEquals(0, upload(HOST, uid, s_file, "study", "true", "", "SER1"));
		assertEquals(0, upload(HOST, uid, s_file, "PACSorder", "false", "pacs.pdf"));
		assertEquals(0, upload(HOST, uid, s_file, "Schorder", "false", "sch.pdf", "", "SONR7"));
		String log = Kit.read("target/standin.log");
		assertTrue(log.contains("cStudyIUID=" + uid + "&cPDF=true&cSeriesID=SER1 -> FILE:"), log);
		assertTrue(log.contains("&id=" + uid + "&isUID=true -> FILE:pacs.pdf"), log);
		assertTrue(log.contains("&id=SONR7 -> FILE:sch.pdf"), log);
	}

	@Test
	void missingArgumentsFileOrSonrAndADownServerFail() throws Exception
	{
		String uid = "1.2.uploadfail." + System.nanoTime();
		// Each failure has its own exit code: 1 for too few arguments, 2 for a missing file, 4 for
		// a Schorder without its id, and 3 for a server that cannot be reached. None of them may
		// reach the server.
		assertEquals(1, upload(HOST, uid, s_file));
		assertEquals(2, upload(HOST, uid, s_file + ".missing", "study"));
		assertEquals(4, upload(HOST, uid, s_file, "Schorder", "false", "sch.pdf"));
		assertEquals(3, upload("localhost:1", uid, s_file, "study"));
		assertFalse(Kit.read("target/standin.log").contains(uid));
	}
}
