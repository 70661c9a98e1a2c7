/*
 * Renders the notify layout from LayoutCache with a NotifyDataSource over three study uids, one of
 * which (the uid ending 404) has no Dcstudy row, and checks the HTML table that comes out. The
 * rights string decides whether a row carries an Open link. A notify.lay under the user's regID
 * folder replaces the system layout. clean removes the inserted studies and that file after each
 * test.
 */
package mellevex.layout;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import mellevex.imsession.IMEnvBase;
import mellevex.imsession.IMSession;
import mellevex.layout.cache.LayoutCache;
import mellevex.layout.datasource.NotifyDataSource;
import testkit.Kit;

/**
 * The notify layout rendered for studies of Dcstudy, as DcNotify renders its mail.
 */
class NotifyLayoutTest
{
	static final List<String> UIDS = Arrays.asList("1.2.999.9.1", "1.2.999.9.404", "1.2.999.9.2");
	static final String OWN = IMEnvBase.getEnv("USERS_DATA") + "/zz9layuser/layouts/notify.lay";

	@AfterEach
	void clean() throws Exception
	{
		Kit.sql("DELETE FROM Dcstudy WHERE STYIUID LIKE '1.2.999.9.%'");
		new File(OWN).delete();
	}

	static String render(IMSession ims, String rights) throws Exception
	{
		// The values hold ', <, & and > so the expected HTML shows how each is escaped, and PNAME
		// Last^First^Middle is expected to show as "Last, First Middle".
		Kit.sql("INSERT INTO Dcstudy (STYIUID, PNAME, MODALITY, MAINST) VALUES (?,?,?,?), (?,?,?,?)",
		    "1.2.999.9.1", "O'Hara<&>^Ann^Kay", "CT", "new", "1.2.999.9.2", "Lee^Bo", "M<R", "read");
		return LayoutCache.getSystemLayout(ims, "notify").getHtml("", LayoutPart.VIEWING,
		    new NotifyDataSource(ims, "alice/new", "alice's new", UIDS, rights));
	}

	@Test
	void systemLayoutRowPerStudyWithLinkOnlyWithOpenRight() throws Exception
	{
		IMSession ims = new IMSession("alice", "Alice", null);
		ims.out = new PrintWriter(new StringWriter());
		ims.http_server = "pacs.test";
		String html = render(ims, "RO");
		String[] rows = html.split("\n");
		// Five lines: the table start, the header, two study rows (the uid without a row gets
		// none) and the table end.
		assertEquals(5, rows.length, html);
		assertEquals("<tr><th>Patient</th><th>Modality</th><th>Status</th><th>Study</th></tr>", rows[1]);
		assertEquals("<tr><td>O'Hara&lt;&amp;&gt;, Ann Kay</td><td>CT</td><td>new</td><td>"
		    + "<a href=\"http://pacs.test/study?list=alice%2Fnew&amp;uid=1.2.999.9.1\" title=\"alice&#39;s new\">Open</a></td></tr>", rows[2]);
		assertTrue(rows[3].startsWith("<tr><td>Lee, Bo</td><td>M&lt;R</td><td>read</td><td><a href="), rows[3]);

		// Empties the studies first, so that render's insert does not meet the rows of the first
		// render.
		clean();
		// With rights RK instead of RO, the study cell is expected to stay empty.
		html = render(ims, "RK");
		assertTrue(html.contains("<td>Lee, Bo</td><td>M&lt;R</td><td>read</td><td></td></tr>"), html);
		assertFalse(html.contains("<a "), html);
	}

	@Test
	void usersOwnLayoutReplacesSystemOne() throws Exception
	{
		Kit.write(OWN, "#type notify\nstudy.MAINST State\nstudy.PNAME Who\n");
		IMSession ims = new IMSession("alice", "Alice", null);
		ims.regID = "zz9layuser";
		// The user's layout lists only status and name, in its own order and under its own titles.
		String html = render(ims, "O");
		assertEquals("<table>\n<tr><th>State</th><th>Who</th></tr>\n<tr><td>new</td><td>O'Hara&lt;&amp;&gt;, Ann Kay</td></tr>\n"
		    + "<tr><td>read</td><td>Lee, Bo</td></tr>\n</table>\n", html);
	}
}
