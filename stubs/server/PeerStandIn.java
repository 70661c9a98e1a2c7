/*
 * STAND-IN for the imaging server's pages, which are not part of this code (see README,
 * "Stand-ins"): the pages that the tools, the peer tasks and the study synchronizer call. It keeps
 * its state in memory, computes every answer from what it is sent and prints one line per request.
 * Usage: java stubs/server/PeerStandIn.java PORT [STUDY_UID...]
 * It knows (and owns) the studies of its command line and those met through its pages. The study
 * lock travels in the request header IMLockID and the response headers IMLock and IMLockID.
 */
import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

public class PeerStandIn
{
	/** A report of a study. */
	static class Report
	{
		String m_sopiuid;
		String m_typeid;
		String m_statid;
		String m_text = "";
		String m_note = "";
	}

	/** What the stand-in knows of a study. */
	static class Study
	{
		final List<Report> m_reports = new ArrayList<Report>();
		final Map<String, String> m_files = new LinkedHashMap<String, String>();
		final Map<String, String> m_opers = new LinkedHashMap<String, String>();
		int m_changes = 0;
		boolean m_owned = true;
		String m_status;
		String m_lockid;
		String m_locksession;
	}

	/** An uploaded or posted form field. */
	static class Part
	{
		String m_filename;
		byte[] m_data;

		String text()
		{
			return new String(m_data, StandardCharsets.UTF_8);
		}
	}

	private final Map<String, Study> m_studies = new HashMap<String, Study>();
	private final Map<String, String> m_sessions = new HashMap<String, String>();
	/** view session id: { study, change count when it was opened } */
	private final Map<String, Object[]> m_views = new HashMap<String, Object[]>();
	private final Map<String, Map<String, String>> m_orders = new HashMap<String, Map<String, String>>();
	/** table name: unique value: stored row */
	private final Map<String, Map<String, String>> m_tables = new LinkedHashMap<String, Map<String, String>>();
	private int m_counter = 0;

	public static void main(String[] args) throws IOException
	{
		if (args.length < 1)
		{
			System.err.println("usage: java stubs/server/PeerStandIn.java PORT [STUDY_UID...]");
			System.exit(2);
		}
		PeerStandIn standIn = new PeerStandIn();
		for (int i = 1; i < args.length; i++)
			standIn.m_studies.put(args[i], new Study());
		try (ServerSocket server = new ServerSocket(Integer.parseInt(args[0])))
		{
			System.out.println("PeerStandIn listening on port " + args[0] + ", studies " + standIn.m_studies.keySet());
			while (true)
			{
				// Connections are accepted and answered one at a time on this single thread, so a
				// second client waits until the current request is done, unlike a servlet
				// container, which serves several connections at once.
				try (Socket s = server.accept())
				{
					s.setSoTimeout(30000);
					standIn.serve(s);
				}
				catch (IOException | RuntimeException e)
				{
					System.out.println("broken request: " + e);
				}
			}
		}
	}

	/**
	 * Reads one HTTP/1.1 request, answers it and closes the connection. A plain socket is used
	 * because the header names (IMLock, IMLockID) must go out spelled as the real server spells them.
	 */
	void serve(Socket s) throws IOException
	{
		InputStream is = new BufferedInputStream(s.getInputStream());
		String first = readLine(is);
		if (first == null)
			return; // a connection without a request, such as a check that the port is open
		String[] request = first.split(" ");
		Map<String, String> hdrs = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
		for (String line = readLine(is); line != null && !line.isEmpty(); line = readLine(is))
		{
			int colon = line.indexOf(':');
			if (colon > 0)
				hdrs.put(line.substring(0, colon).trim(), line.substring(colon + 1).trim());
		}
		// Only a Content-Length body is read. A request sent with Transfer-Encoding: chunked gets
		// an empty body here, so its posted fields are lost, unlike an HTTP/1.1 server, which must
		// decode chunked request bodies.
		byte[] body = is.readNBytes(Integer.parseInt(hdrs.getOrDefault("Content-Length", "0")));
		Properties headers = new Properties();
		String uri = request.length > 1 ? request[1] : "/";
		String answer = handle(request[0], uri, hdrs, body, headers);
		int code = answer == null ? 404 : 200;
		if (answer == null)
			answer = "no page " + uri + "\n";
		StringBuilder head = new StringBuilder("HTTP/1.1 " + code + (code == 200 ? " OK" : " Not Found") + "\r\n");
		for (String name : headers.stringPropertyNames())
			head.append(name).append(": ").append(headers.getProperty(name)).append("\r\n");
		byte[] out = answer.getBytes(StandardCharsets.UTF_8);
		// Every answer closes the connection after one request, unlike an HTTP/1.1 server, which
		// by default keeps the connection open for further requests.
		head.append("Content-Type: text/plain; charset=UTF-8\r\nContent-Length: " + out.length + "\r\nConnection: close\r\n\r\n");
		OutputStream os = s.getOutputStream();
		os.write(head.toString().getBytes(StandardCharsets.UTF_8));
		os.write(out);
		os.flush();
	}

	/** A line without its end; null when the connection ends first. */
	private static String readLine(InputStream is) throws IOException
	{
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		for (int c = is.read(); c != '\n'; c = is.read())
		{
			if (c < 0)
				return null;
			if (c != '\r')
				line.write(c);
		}
		return line.toString(StandardCharsets.UTF_8);
	}

	/**
	 * The answer of a page, its headers put into headers; null for a page not served.
	 */
	String handle(String method, String uri, Map<String, String> hdrs, byte[] body, Properties headers)
	{
		int q = uri.indexOf('?');
		String path = q < 0 ? uri : uri.substring(0, q);
		Map<String, Part> in = parseQuery(q < 0 ? null : uri.substring(q + 1));
		String type = hdrs.get("Content-Type");
		if (type != null && type.startsWith("multipart/form-data"))
			in.putAll(parseMultipart(body, type));
		else if (body.length > 0)
			in.putAll(parseQuery(new String(body, StandardCharsets.UTF_8)));
		String lockid = hdrs.get("IMLockID");
		String answer;
		switch (path)
		{
		case "/iface/loginUser.jsp": answer = login(in); break;
		case "/iface/getpbs.jsp": answer = getpbs(in, "http://" + hdrs.get("Host") + uri); break;
		case "/cases/getrep.jsp": answer = getrep(in, headers); break;
		case "/cases/putrep.jsp": answer = putrep(in, lockid, headers); break;
		case "/iface/report.jsp": answer = report(in); break;
		case "/cases/setStatus.jsp": answer = unlock(value(in, "study"), value(in, "qe_STAT"), lockid, headers); break;
		case "/cases/lockstudy.jsp": answer = "Unlock".equals(value(in, "cOp")) ? unlock(value(in, "cStudy"), null, lockid, headers)
		    : "FAILED: operation " + value(in, "cOp") + " not served\n"; break;
		case "/cases/activitysign.jsp": answer = activity(in); break;
		case "/cases/uploadDicom.jsp": answer = upload(in, false); break;
		case "/scheduler/upload.jsp": answer = upload(in, true); break;
		case "/cases/changestudyprp.jsp": answer = changePrp(in); break;
		case "/dotcom/syncStudy.jsp": answer = sync(in); break;
		default: answer = null;
		}
		StringBuilder params = new StringBuilder();
		for (Map.Entry<String, Part> e : in.entrySet())
		{
			String v = e.getValue().text();
			if (e.getValue().m_filename == null && v.length() < 100 && v.indexOf('\n') < 0)
				params.append(params.length() == 0 ? " " : "&").append(e.getKey()).append('=').append(v);
		}
		System.out.println(method + " " + path + params + (lockid == null ? "" : " [IMLockID " + lockid + "]")
		    + (hdrs.containsKey("IMJobID") ? " [job " + hdrs.get("IMJobID") + " " + hdrs.get("IMJobName") + "]" : "")
		    + (headers.isEmpty() ? "" : " " + headers) + " -> " + (answer == null ? "404" : answer.trim().replace("\n", " | ")));
		System.out.flush();
		return answer;
	}

	private String newId(String prefix)
	{
		return prefix + Long.toString(System.currentTimeMillis(), 36) + "." + (++m_counter);
	}

	/** The study, which becomes known (and owned) when it is met for the first time. */
	private Study meet(String uid)
	{
		return m_studies.computeIfAbsent(uid, k -> new Study());
	}

	private String login(Map<String, Part> in)
	{
		String user = value(in, "cUser");
		if (user == null || user.isEmpty())
			return "#RESULT: no user given\n";
		String session = newId("S");
		m_sessions.put(session, user + "@" + value(in, "cClientIP"));
		return "#RESULT: OK\n" + session + "\n";
	}

	private String getpbs(Map<String, Part> in, String url)
	{
		String session = value(in, "sessionid");
		String uid = value(in, "SYUI");
		if (!m_sessions.containsKey(session))
			return "#RESULT: no such session " + session + "\n";
		if (uid == null || uid.isEmpty())
			return "#RESULT: no study given\n";
		String view = newId("V");
		m_views.put(view, new Object[] {uid, meet(uid).m_changes});
		return "# FrameRequest: study " + uid + "\n# SessionID: " + session + "\n# ThisURL: " + url
		    + "\n# ViewSessionID: " + view + "\n";
	}

	private String getrep(Map<String, Part> in, Properties headers)
	{
		String session = value(in, "sessionid");
		String uid = value(in, "study");
		if (!m_sessions.containsKey(session) || uid == null)
			return "FAILED: no such session or no study\n";
		Study st = meet(uid);
		if (st.m_lockid == null || session.equals(st.m_locksession))
		{
			if (st.m_lockid == null)
				st.m_lockid = newId("L");
			st.m_locksession = session;
			headers.setProperty("IMLock", "OK");
			headers.setProperty("IMLockID", st.m_lockid);
		}
		else
		{
			headers.setProperty("IMLock", "FAILED");
		}
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < st.m_reports.size(); i++)
			sb.append("int" + i + "_sopiuid=" + URLEncoder.encode(st.m_reports.get(i).m_sopiuid, StandardCharsets.UTF_8) + "\n");
		return sb.toString();
	}

	/** Whether the study is held by a lock other than lockid. */
	private static boolean lockedByOther(Study st, String lockid)
	{
		return st.m_lockid != null && !st.m_lockid.equals(lockid);
	}

	private String putrep(Map<String, Part> in, String lockid, Properties headers)
	{
		String uid = value(in, "study");
		if (!m_sessions.containsKey(value(in, "sessionid")) || uid == null)
			return "FAILED: no such session or no study\n";
		Study st = meet(uid);
		if (lockedByOther(st, lockid))
		{
			headers.setProperty("IMLock", "FAILED");
			return "FAILED\n";
		}
		String sop = value(in, "int0_sopiuid");
		Report rep = null;
		if (sop == null)
		{
			rep = new Report();
			rep.m_sopiuid = uid + "." + (st.m_reports.size() + 1) + "." + (++m_counter);
			st.m_reports.add(rep);
		}
		else
		{
			for (Report r : st.m_reports)
			{
				if (r.m_sopiuid.equals(sop))
					rep = r;
			}
			if (rep == null)
				return "FAILED\n";
		}
		rep.m_typeid = value(in, "int0_typeid");
		rep.m_statid = value(in, "int0_statid");
		if (in.containsKey("int0_text"))
			rep.m_text = value(in, "int0_text");
		if (in.containsKey("int0_note"))
			rep.m_note = value(in, "int0_note");
		st.m_changes++;
		if ("true".equals(value(in, "unlock")))
			st.m_lockid = st.m_locksession = null;
		return "int0_sopiuid=" + rep.m_sopiuid + "\n";
	}

	private String report(Map<String, Part> in)
	{
		String uid = value(in, "cStudy");
		if (!m_sessions.containsKey(value(in, "sessionid")))
			return "#RESULT: no such session " + value(in, "sessionid") + "\n";
		if (uid == null)
			return "#RESULT: no study given\n";
		StringBuilder sb = new StringBuilder("#RESULT: OK\n");
		for (Report r : meet(uid).m_reports)
		{
			sb.append("Report\t" + r.m_typeid + "\t" + r.m_statid + "\t" + oneLine(r.m_text) + "\n");
			if (!r.m_note.isEmpty())
				sb.append("Addendum\t" + r.m_typeid + "\t" + r.m_statid + "\t" + oneLine(r.m_note) + "\n");
		}
		return sb.toString();
	}

	/**
	 * setStatus.jsp (status given) and lockstudy.jsp: sets the status, releases the lock.
	 */
	private String unlock(String uid, String status, String lockid, Properties headers)
	{
		if (uid == null)
			return "FAILED: no study given\n";
		Study st = meet(uid);
		if (lockedByOther(st, lockid))
		{
			headers.setProperty("IMLock", "FAILED");
			return "FAILED\n";
		}
		if (status != null)
		{
			st.m_status = status;
			st.m_changes++;
		}
		st.m_lockid = st.m_locksession = null;
		return "OK\n";
	}

	private String activity(Map<String, Part> in)
	{
		Object[] view = m_views.get(value(in, "ViewSessionID"));
		if (view == null || !m_sessions.containsKey(value(in, "sessionid")))
			return "# Error: no such view session or session\n";
		Study st = m_studies.get(view[0]);
		if (st == null)
			return "# Changed: study " + view[0] + " is gone\n";
		int since = st.m_changes - (Integer) view[1];
		return since > 0 ? "# Changed: " + since + " change(s) of study " + view[0] + "\n"
		    : "# Unchanged: study " + view[0] + " did not change\n";
	}

	/**
	 * uploadDicom.jsp, and scheduler/upload.jsp (order) that keeps the file for the order id, or
	 * for the study when isUID is true.
	 */
	private String upload(Map<String, Part> in, boolean order)
	{
		Part file = in.get("userfile");
		String id = value(in, order ? "id" : "cStudyIUID");
		if (file == null || file.m_filename == null)
			return "ERROR: no file uploaded\n";
		if (id == null || id.isEmpty())
			return "ERROR: no " + (order ? "order id" : "study") + " given\n";
		String name = order && value(in, "savename") != null ? value(in, "savename") : file.m_filename;
		String what = file.m_data.length + " bytes, " + (order ? value(in, "cDocType") : "series " + value(in, "cSeriesID"));
		if (!order || "true".equals(value(in, "isUID")))
			meet(id).m_files.put(name, what);
		else
			m_orders.computeIfAbsent(id, k -> new LinkedHashMap<String, String>()).put(name, what);
		return "FILE:" + name + "\n";
	}

	private String changePrp(Map<String, Part> in)
	{
		String uid = value(in, "study");
		String oper = value(in, "oper");
		if (uid == null || uid.isEmpty() || oper == null || oper.isEmpty())
			return "false";
		Study st = m_studies.get(uid);
		if (st == null)
			return "nosuchstudy";
		if ("nuke".equals(oper))
		{
			m_studies.remove(uid);
			return "true";
		}
		if ("passownership".equals(oper))
		{
			if (!st.m_owned)
				return "false";
			st.m_owned = false;
			return "true";
		}
		st.m_opers.put(oper, value(in, "timestamp"));
		return "true";
	}

	/**
	 * syncStudy.jsp: checks every table first, then stores the rows by table and unique value.
	 */
	private String sync(Map<String, Part> in)
	{
		String uid = value(in, "cStudy");
		int tables;
		try
		{
			tables = Integer.parseInt(value(in, "cNumTables"));
		}
		catch (RuntimeException e)
		{
			return "ERROR: no number of tables\n";
		}
		if (uid == null || uid.isEmpty())
			return "ERROR: no study given\n";
		List<String[]> stored = new ArrayList<String[]>();
		for (int i = 0; i < tables; i++)
		{
			String table = value(in, "cTableName" + i);
			String fieldList = value(in, "cFields" + i);
			int rows;
			try
			{
				rows = Integer.parseInt(value(in, "cTableRows" + i));
			}
			catch (RuntimeException e)
			{
				return "ERROR: table " + i + " has no row count\n";
			}
			if (table == null || fieldList == null || value(in, "cUniqAttr" + i) == null)
				return "ERROR: table " + i + " has no name, fields or unique attribute\n";
			String[] fields = fieldList.split(",", -1);
			String[] uniqs = lines(value(in, "cUniqValues" + i));
			String[] values = lines(value(in, "cValues" + i));
			if (uniqs.length != rows || values.length != rows)
				return "ERROR: table " + table + " announces " + rows + " rows but sends " + uniqs.length
				    + " unique values and " + values.length + " value lines\n";
			for (int r = 0; r < rows; r++)
			{
				List<String> vals = literals(values[r]);
				if (vals == null || vals.size() != fields.length)
					return "ERROR: table " + table + " row " + r + " has " + (vals == null ? "unreadable" : vals.size())
					    + " values for " + fields.length + " fields\n";
				StringBuilder row = new StringBuilder();
				for (int f = 0; f < fields.length; f++)
					row.append(f == 0 ? "" : ", ").append(fields[f]).append('=').append(vals.get(f));
				stored.add(new String[] {table, uniqs[r], row.toString()});
			}
		}
		meet(uid);
		for (String[] t : stored)
		{
			m_tables.computeIfAbsent(t[0], k -> new LinkedHashMap<String, String>()).put(t[1], t[2]);
			System.out.println("  stored " + t[0] + "[" + t[1] + "] = " + t[2]);
		}
		System.out.println("  study " + uid + ": " + tables + " table(s), forced=" + value(in, "cForced")
		    + ", numSources=" + value(in, "cNumSources") + ", autoRetrieve=" + value(in, "cAutoRetrieve"));
		return "OK\n";
	}

	/** The lines of a field; none for an absent or empty one. */
	private static String[] lines(String s)
	{
		return s == null || s.isEmpty() ? new String[0] : s.split("\r?\n", -1);
	}

	/**
	 * The comma-separated SQL literals of a line ('text' with backslash escapes, or a bare word);
	 * null when a quote is not closed.
	 */
	private static List<String> literals(String line)
	{
		List<String> ret = new ArrayList<String>();
		int i = 0;
		while (true)
		{
			int start = i;
			if (i < line.length() && line.charAt(i) == '\'')
			{
				for (i++; i < line.length() && line.charAt(i) != '\''; i++)
				{
					if (line.charAt(i) == '\\')
						i++;
				}
				if (i >= line.length())
					return null;
				i++;
			}
			while (i < line.length() && line.charAt(i) != ',')
				i++;
			ret.add(line.substring(start, i).trim());
			if (i >= line.length())
				return ret;
			i++;
		}
	}

	private static String oneLine(String s)
	{
		return s.trim().replaceAll("\\s*\r?\n\\s*", " ");
	}

	private static String value(Map<String, Part> in, String name)
	{
		Part p = in.get(name);
		return p == null ? null : p.text();
	}

	private static Map<String, Part> parseQuery(String query)
	{
		Map<String, Part> ret = new LinkedHashMap<String, Part>();
		if (query == null)
			return ret;
		for (String pair : query.split("&"))
		{
			if (pair.isEmpty())
				continue;
			int eq = pair.indexOf('=');
			Part p = new Part();
			p.m_data = URLDecoder.decode(eq < 0 ? "" : pair.substring(eq + 1), StandardCharsets.UTF_8).getBytes(StandardCharsets.UTF_8);
			ret.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8), p);
		}
		return ret;
	}

	/**
	 * The parts of a multipart/form-data body; the boundary of the content type may be quoted.
	 */
	private static Map<String, Part> parseMultipart(byte[] body, String contentType)
	{
		Map<String, Part> ret = new LinkedHashMap<String, Part>();
		int b = contentType.indexOf("boundary=");
		if (b < 0)
			return ret;
		String boundary = contentType.substring(b + 9).trim();
		if (boundary.startsWith("\""))
			boundary = boundary.substring(1, boundary.indexOf('"', 1));
		else if (boundary.indexOf(';') >= 0)
			boundary = boundary.substring(0, boundary.indexOf(';'));
		// ISO-8859-1 keeps one char per byte, so positions are byte positions
		String all = new String(body, StandardCharsets.ISO_8859_1);
		String delim = "--" + boundary;
		int pos = all.indexOf(delim);
		while (pos >= 0)
		{
			int start = pos + delim.length();
			if (all.startsWith("--", start))
				break;
			int headEnd = all.indexOf("\r\n\r\n", start);
			int next = all.indexOf("\r\n" + delim, start);
			if (headEnd < 0 || next < 0 || headEnd > next)
				break;
			String head = all.substring(start, headEnd);
			String name = attribute(head, "name");
			if (name != null)
			{
				Part p = new Part();
				p.m_filename = attribute(head, "filename");
				ByteArrayOutputStream data = new ByteArrayOutputStream();
				data.write(body, headEnd + 4, next - headEnd - 4);
				p.m_data = data.toByteArray();
				ret.put(name, p);
			}
			pos = next + 2;
		}
		return ret;
	}

	/** The quoted attribute of the part headers (name="..."), or null. */
	private static String attribute(String head, String name)
	{
		String key = "; " + name + "=\"";
		int i = head.indexOf(key);
		if (i < 0)
			return null;
		int end = head.indexOf('"', i + key.length());
		return new String(head.substring(i + key.length(), end).getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
	}
}
