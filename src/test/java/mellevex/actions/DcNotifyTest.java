package mellevex.actions;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Map;
import java.util.TreeSet;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import mellevex.imsession.IMEnvBase;
import mellevex.imsession.IMSession;
import mellevex.util.IMProperties;
import testkit.Kit;

/**
 * The mail-notify action: its form, its input, its run behind the licence, its list check and its mail.
 */
class DcNotifyTest
{
	static final String USERS = IMEnvBase.getEnv("USERS_DATA") + "/";
	static final String TMP = IMEnvBase.getEnv("TMP") + "/";
	StringWriter m_page = new StringWriter();
	IMSession m_ims = new IMSession("alice", "Alice", null);
	{
		// The instance initializer sends the session's output into m_page, and autoflush puts
		// every println into it at once.
		m_ims.out = new PrintWriter(m_page, true);
	}

	@AfterEach
	void clean() throws Exception
	{
		Kit.sql("DELETE FROM Access WHERE ID LIKE 'zz10%'");
		Kit.sql("DELETE FROM Dcstudy WHERE STYIUID LIKE '1.2.999.10.%'");
		// A group's folder is its name with a leading "#", as action("#zz10rad") uses it.
		for (String dir : new String[] {"zz10alice", "zz10m1", "#zz10rad"})
			if (new File(USERS + dir).exists())
				Files.walk(Paths.get(USERS + dir)).sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
		new File(TMP + "zz10alice.mail").delete();
	}

	static DcNotify action(String user, String group)
	{
		DcNotify a = new DcNotify();
		a.setGroupList(user, "zz10list", group);
		return a;
	}

	@Test
	void formForUserTakesOneEmailInput() throws Exception
	{
		Kit.sql("INSERT INTO Access (ID, USERNAME, EMAIL) VALUES ('zz10alice', 'Smith^Alice', 'alice@example.org')");
		DcNotify a = action("zz10alice", null);
		// None of these inputs is kept: one has no cEmail, one has two values and one is empty.
		// The next print still shows the address taken from the Access row, with the caret name
		// shown as a quoted "Last, First".
		for (Map<String, String[]> p : Arrays.asList(Map.<String, String[]>of(), Map.of("cEmail", new String[] {"a@b", "c@d"}),
		    Map.of("cEmail", new String[] {""})))
			a.processParamInput(p, m_ims);
		a.printParamInput(m_ims);
		// The value goes into a single-quoted attribute, so &, ', < and > must come back escaped.
		a.processParamInput(Map.of("cEmail", new String[] {"Bo <bo&'x@y>"}), m_ims);
		a.printParamInput(m_ims);
		assertEquals("<TR class=BgShadow><TD align=\"right\">Email address :</TD><TD><INPUT type=text name=cEmail size=36 "
		    + "value='&quot;Smith, Alice&quot; &lt;alice@example.org&gt;'></TD></TR>\n"
		    + "<TR class=BgShadow><TD align=\"right\">Email address :</TD><TD><INPUT type=text name=cEmail size=36 "
		    + "value='Bo &lt;bo&amp;&#39;x@y&gt;'></TD></TR>\n", m_page.toString());
	}

	@Test
	void formForGroupListsMembersWithoutEmail() throws Exception
	{
		// m1 with NULL and m2 with "nomail" have no valid address, m3 has one, and m4 belongs to
		// another group.
		Kit.sql("INSERT INTO Access (ID, EMAIL, AGROUP) VALUES ('zz10m1', NULL, 'zz10rad'), ('zz10m2', 'nomail', 'zz10rad'), "
		    + "('zz10m3', 'm3@x.org', 'zz10rad'), ('zz10m4', NULL, 'zz10other')");
		action("#zz10rad", null).printParamInput(m_ims);
		String page = m_page.toString();
		assertTrue(page.startsWith("<TR class=BgShadow><TD ALIGN=\"RIGHT\" VALIGN=\"TOP\">Users without a valid email address:</TD><TD>"), page);
		// Splitting on &nbsp; and <BR> breaks the list into tokens, and subSet keeps only the zz10
		// ids, which drops the markup pieces.
		assertEquals(new TreeSet<>(Arrays.asList("zz10m1", "zz10m2")), new TreeSet<>(Arrays.asList(page.split("&nbsp;|<BR>\\s*")))
		    .subSet("zz10", "zz11"));
		assertFalse(page.contains("cEmail"), page);
	}

	@Test
	void runActionsStopsAtLicence() throws Exception
	{
		Kit.sql("INSERT INTO Access (ID, USERNAME, EMAIL, RIGHTS) VALUES ('zz10alice', 'Alice', 'imnotify@localhost', 'O')");
		Kit.sql("INSERT INTO Dcstudy (STYIUID, PNAME) VALUES ('1.2.999.10.1', 'A^B')");
		// The second uid has no Dcstudy row.
		action("zz10alice", null).runActions(m_ims, "1.2.999.10.1 1.2.999.10.2");
		assertEquals("There is no licence for mail notification....<BR>\n", m_page.toString());
		assertFalse(new File(TMP + "zz10alice.mail").exists());
	}

	@Test
	void checkActionRunsOnlyNewStudiesOfTheListAndRecordsThem() throws Exception
	{
		String[] got = new String[1];
		// Records the uids that checkAction hands to runActions, and leaves null when it hands
		// none.
		class Recording extends DcNotify
		{
			public void runActions(IMSession ims, String uids) throws java.io.IOException
			{
				got[0] = uids;
				super.runActions(ims, uids);
			}
		}
		// The user's list selects ZZ10, and .access.rec narrows it to read studies. The group's
		// list selects new ZZ10 studies.
		Kit.write(USERS + "zz10alice/filters/zz10list.rec", "MODALITY=ZZ10\n");
		Kit.write(USERS + "zz10alice/filters/.access.rec", "MAINST=read\n");
		Kit.write(USERS + "#zz10rad/filters/zz10list.rec", "MODALITY=ZZ10\nMAINST=new\n");
		Kit.sql("INSERT INTO Dcstudy (STYIUID, MODALITY, MAINST) VALUES ('1.2.999.10.1', 'ZZ10', 'read'), "
		    + "('1.2.999.10.2', 'ZZ10', 'read'), ('1.2.999.10.3', 'ZZ10', 'new'), ('1.2.999.10.4', 'CT', 'read')");
		String[] runs = new String[4];
		// Run 0 gets .1 and .2 (.3 is new and .4 is CT), run 1 finds nothing not yet done, run 2
		// gets only .5, which was added just before, and run 3, as a member of zz10rad, uses the
		// group's list and gets .3.
		for (int i = 0; i < 4; i++)
		{
			if (i == 2)
				Kit.sql("INSERT INTO Dcstudy (STYIUID, MODALITY, MAINST) VALUES ('1.2.999.10.5', 'ZZ10', 'read')");
			Recording a = new Recording();
			a.setGroupList(i < 3 ? "zz10alice" : "zz10m1", "zz10list", i < 3 ? null : "zz10rad");
			got[0] = null;
			a.checkAction(m_ims);
			// Sorting makes the comparison independent of the order of the uids.
			runs[i] = got[0] == null ? null : String.join(" ", new TreeSet<>(Arrays.asList(got[0].split(" "))));
		}
		assertArrayEquals(new String[] {"1.2.999.10.1 1.2.999.10.2", null, "1.2.999.10.5", "1.2.999.10.3"}, runs);
		IMProperties rec = new IMProperties();
		// The user's .ntfy file keeps, in DONE, every uid already handed over, which is why run 1
		// gets nothing.
		rec.recRead(USERS + "zz10alice/filters/zz10list.ntfy");
		assertEquals(new TreeSet<>(Arrays.asList("1.2.999.10.1", "1.2.999.10.2", "1.2.999.10.5")),
		    new TreeSet<>(Arrays.asList(rec.getProperty("DONE").split(" "))));
		assertTrue(m_page.toString().startsWith("There is no licence for mail notification"));
	}

	@Test
	void sendMailDeliversBothPartsWithSubjectOnOneLine() throws Exception
	{
		new File(TMP).mkdirs();
		String mark = "zz10-" + System.nanoTime();
		// The newline in the subject must not start a new header: it has to end up as a space, so
		// "Bcc:" stays inside the Subject line.
		int status = DcNotify.sendMail(m_ims, "imnotify@localhost", "\"Server\" <postmaster@localhost>",
		    "Hello " + mark + "\nBcc: root@localhost", "plain " + mark, "<b>html " + mark + "</b>", "alice");
		assertEquals(0, status);
		// The copy is named after the last argument plus ".mail".
		String copy = Kit.read(TMP + "alice.mail");
		assertTrue(copy.contains("\nSubject: Hello " + mark + " Bcc: root@localhost\n"), copy);
		assertFalse(copy.contains("\nBcc:"), copy);
		// The boundary is read up to the end of its header line, and the body must close with
		// "--boundary--".
		String boundary = copy.substring(copy.indexOf("boundary=") + 9, copy.indexOf('\n', copy.indexOf("boundary=")));
		assertTrue(copy.endsWith("</b>\n--" + boundary + "--\n"), copy);
		// a recipient that starts with a dash stays a recipient
		assertEquals(0, DcNotify.sendMail(m_ims, "-imnotify@localhost", "<postmaster@localhost>", "s", "t", "h", "alice"));
		String box = "";
		// Polls up to 100 times at 200 ms, 20 s in all, until local delivery has put the html part
		// into the mailbox.
		for (int i = 0; i < 100 && !box.contains("<b>html " + mark); i++)
		{
			Thread.sleep(200);
			box = Kit.read("/var/mail/imnotify");
		}
		// Starts at the last message with this sender, so older messages in the mailbox are not
		// matched.
		box = box.substring(box.lastIndexOf("To: imnotify@localhost\nFrom: \"Server\""));
		assertTrue(box.contains("Subject: Hello " + mark + " Bcc: root@localhost\n"), box);
		assertTrue(box.contains("Content-type: text/plain\nContent-Description: text\nContent-Transfer-Encoding: 8bit\n\nplain " + mark), box);
		assertTrue(box.contains("Content-type: text/html\nContent-Description: html\nContent-Transfer-Encoding: 8bit\n\n<b>html " + mark + "</b>"), box);
	}
}
