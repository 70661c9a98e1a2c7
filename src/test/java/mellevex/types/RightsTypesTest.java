/*
 * Covers the user-rights type IMTypeur and the group type IMTypegr: expanding rights and forcing
 * them from rightsForce.cfg, checking a set with its warnings, rendering the rights checkbox tree,
 * and building the group select from the Agroup table. A test that changes the shipped
 * rightsForce.cfg in CLASSES_HOME first saves its text in m_shipped. restore writes that text back
 * after each test, and also deletes CONF's copy and the zzgr groups. Requests are dynamic proxies
 * that answer four methods and give null for every other one.
 */
package mellevex.types;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import mellevex.imsession.IMEnvBase;
import mellevex.imsession.IMSession;
import mellevex.types.enumeration.IMTypegr;
import mellevex.types.flag.IMTypeur;
import testkit.Kit;

/**
 * The rights types: IMTypeur shows, checks and renders user and group rights, IMTypegr the groups.
 */
class RightsTypesTest
{
	static final String CONF = IMEnvBase.getEnv("CONF") + "/rightsForce.cfg";
	static final String SHIPPED = IMEnvBase.getEnv("CLASSES_HOME") + "/mellevex/types/flag/rightsForce.cfg";
	static final IMTypeur UR = (IMTypeur) IMType.getTypeFor("ur");
	/**
	 * Stays null unless a test saved the shipped file, so restore rewrites only what this test
	 * changed.
	 */
	String m_shipped;

	@AfterEach
	void restore() throws Exception
	{
		new File(CONF).delete();
		if (m_shipped != null)
			Kit.write(SHIPPED, m_shipped);
		Kit.sql("DELETE FROM Agroup WHERE ID LIKE 'zzgr%'");
	}

	static HttpServletRequest request(String page, Map<String, String> params)
	{
		// getRequestURL is built from page, the query string is fixed at id=u1, and getParameter
		// reads params.
		return (HttpServletRequest) Proxy.newProxyInstance(RightsTypesTest.class.getClassLoader(),
		    new Class<?>[] {HttpServletRequest.class}, (proxy, method, args) -> switch (method.getName())
		    {
			    case "getRequestURL" -> new StringBuffer("http://localhost/imserver/" + page);
			    case "getQueryString" -> "id=u1";
			    case "getServerName" -> "localhost";
			    case "getParameter" -> params.get(args[0]);
			    default -> null;
		    });
	}

	static String input(String page, String regRights, String value) throws Exception
	{
		IMSession session = new IMSession("u", "U", request(page, Map.of()));
		session.regRights = regRights;
		return UR.input("URGT", value, false, session, null);
	}

	@Test
	void displaysRightsWithImplicationsAndLicences()
	{
		// A brings l, D, O, H, C, 1-5 (and the scheduler rights and N, hidden); @ is shown as X.
		assertEquals("AlDOHC12345X", UR.displayText("A@O"));
		assertEquals("Edit\nOpen", UR.displayLongText("EOR"));
		// Refused licences force R/T/K/J, N and the scheduler rights off; G needs one refused.
		assertEquals("G", IMTypeur.applyForcedRights("RTKJNoG"));
	}

	@Test
	void rightsForceEntriesChangeTheRights() throws Exception
	{
		m_shipped = Kit.read(SHIPPED);
		Kit.write(SHIPPED, "E=on\nI=on\n");
		Kit.write(CONF, "E=off\nF=on\nU==SB\nW=~SB\nD=off\n");
		assertEquals("FWI", IMTypeur.applyForcedRights("EUW"));
		assertEquals("SBFUI", IMTypeur.applyForcedRights("SBUW"));
		assertTrue(IMTypeur.applyForcedRights("A").contains("D"), "implied despite off");
		assertEquals("SB", UR.displayText("SBEFUWI"));
	}

	@Test
	void checksRights()
	{
		IMType.FldResult result = new IMType.FldResult();
		// Z is unknown and O is dropped, each with a warning in the order shown.
		assertEquals(IMTypeur.rightsToSet("g"), IMTypeur.checkRights(IMTypeur.rightsToSet("gOZ"), result));
		assertEquals(Arrays.asList("Removing O depending on unset right: g", "Unrecognized right:Z"), result.getWarnings());

		result = new IMType.FldResult();
		// AD expands through its implications, with a warning for each right added, but none for
		// D, which was given.
		assertEquals(IMTypeur.rightsToSet("ADlOHCN12345opdsbcxevri"), IMTypeur.checkRights(IMTypeur.rightsToSet("AD"), result));
		assertTrue(result.getWarnings().contains("Adding implied right: O"));
		assertFalse(result.getWarnings().contains("Adding implied right: D"));

		// Duplicates go, and OAOA gives AO.
		assertEquals("AO", IMTypeur.setTotRights(IMTypeur.rightsToSet("OAOA")));
		assertEquals("ASBQMlDJEFKORGTPHWUCI12345@Nopdsbcxevri", IMTypeur.fullRight());
	}

	@Test
	void rendersTheRightsTree() throws Exception
	{
		String html = input("chuser.jsp", "", "gOP");
		// 23 checkboxes on chuser.jsp; the hidden rights @, R, N and o get none.
		assertEquals(23, html.split("type=\"checkbox\"").length - 1);
		assertTrue(html.contains("value=\"O\" checked> Open\n<ul>\n<li><input type=\"checkbox\" name=\"URGT_P\" value=\"P\" checked>"));
		assertTrue(html.contains("name=\"URGT_A\" value=\"A\"> Administration"));
		for (String hidden : new String[] {"@", "R", "N", "o"})
			assertFalse(html.contains("value=\"" + hidden + "\""), hidden);

		Properties posted = new Properties();
		// Collects each checked box as name and value, as a browser would post them, so
		// convertInput can be checked to give back gOP.
		Matcher m = Pattern.compile("name=\"(\\w+)\" value=\"(.)\" checked").matcher(html);
		while (m.find())
			posted.setProperty(m.group(1), m.group(2));
		assertEquals(IMTypeur.rightsToSet("gOP"), IMTypeur.rightsToSet(UR.convertInput(posted)));

		// On chgroup.jsp, g is not offered and @ is, as Support, still with 23 boxes.
		html = input("chgroup.jsp", "AX", "");
		assertFalse(html.contains("value=\"g\""));
		assertTrue(html.contains("value=\"@\"> Support"));
		assertEquals(23, html.split("type=\"checkbox\"").length - 1);
	}

	@Test
	void movesRightsUpWhenTheirParentIsNotShown() throws Exception
	{
		// With O forced off, its child P moves up to the top level, so no nested list follows the
		// one at the start.
		Kit.write(CONF, "O=off\n");
		String html = input("chuser.jsp", "", "");
		assertFalse(html.contains("value=\"O\""));
		assertTrue(html.contains("value=\"P\""));
		assertEquals(-1, html.indexOf("<ul>", 1));
	}

	@Test
	void mainRuns() throws Exception
	{
		// Runs IMTypeur's main in a child process and expects exit 0.
		assertEquals(0, Kit.run(null, "mellevex.types.flag.IMTypeur").exit);
	}

	@Test
	void groupsComeFromTheTable() throws Exception
	{
		IMTypegr gr = (IMTypegr) IMType.getTypeFor("gr");
		// The names differ in case and in insertion order, so the expected option order zzgrA,
		// zzgrb, zzgrC can be checked.
		Kit.sql("INSERT INTO Agroup (ID, RIGHTS) VALUES ('zzgrC','gO'), ('zzgrb','RE'), ('zzgrA','O')");
		assertTrue(Arrays.asList(gr.enumValues()).contains("zzgrb"));

		String html = gr.input("qi_UGRP", "zzgrb", false, null, null);
		assertTrue(html.startsWith("<SELECT name=\"qi_UGRP_g\""));
		Matcher m = Pattern.compile("<OPTION value=\"(zzgr.)\"( SELECTED)?").matcher(html);
		StringBuilder options = new StringBuilder();
		while (m.find())
			options.append(m.group(1)).append(m.group(2) == null ? "" : "*").append(' ');
		assertEquals("zzgrA zzgrb* zzgrC ", options.toString());
		// Splitting on <OPTION before "zzgrb" gives one piece more than the tags up to and
		// including zzgrb's own. Minus 2, b is zzgrb's zero-based option index; if zzgrb came
		// first, b would be 0.
		int b = html.substring(0, html.indexOf("\"zzgrb\"")).split("<OPTION", -1).length - 2;
		// zzgrb's rights RE are expected to appear in groupRights as E.
		assertTrue(html.contains("groupRights[" + b + "]=\"E\";"));
		assertTrue(html.contains("groupRights[" + (b + 1) + "]=\"gO\";"));

		// convertNewValue is expected to read the posted qi_UGRP_g parameter for the field UGRP.
		assertEquals("zzgrb", gr.convertNewValue(request("chuser.jsp", Map.of("qi_UGRP_g", "zzgrb")), "UGRP"));
	}
}
