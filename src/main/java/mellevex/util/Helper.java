package mellevex.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Static helpers shared by the server code: logging to standard error, encodings and small file
 * operations.
 */
public class Helper
{
	private static final AtomicInteger COUNTER = new AtomicInteger();

	static void log(String level, String who, String msg)
	{
		System.err.println(level + (who == null ? "" : " [" + who + "]") + ": " + msg);
	}

	public static void ERRORLOG(String who, String msg)
	{
		log("ERROR", who, msg);
	}

	public static void ERRORLOG(String msg)
	{
		log("ERROR", null, msg);
	}

	public static void INFOLOG(String msg)
	{
		log("INFO", null, msg);
	}

	public static void DEBUG(String msg)
	{
		log("DEBUG", null, msg);
	}

	public static void DEBUG(String who, String msg)
	{
		log("DEBUG", who, msg);
	}

	public static String URLEncode(String s)
	{
		return s == null ? null : URLEncoder.encode(s, StandardCharsets.UTF_8);
	}

	public static String URLDecode(String s)
	{
		return s == null ? null : URLDecoder.decode(s, StandardCharsets.UTF_8);
	}

	public static String throwable2String(Throwable t)
	{
		StringWriter sw = new StringWriter();
		t.printStackTrace(new PrintWriter(sw));
		return sw.toString();
	}

	/**
	 * A process-wide number that grows by one on every call.
	 */
	public static int getCounter()
	{
		return COUNTER.incrementAndGet();
	}

	/**
	 * Escapes a value for a single-quoted MariaDB string literal that stays on one line.
	 */
	public static String sqlEncode(String s)
	{
		return s == null ? null : s.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r");
	}

	/**
	 * The last segment of a path, which names the package of the java tasks kept there: "/x/y/cases"
	 * gives "cases".
	 */
	public static String convertPathForJavaTask(String path)
	{
		String p = path;
		while (p.endsWith("/") && p.length() > 1)
			p = p.substring(0, p.length() - 1);
		return p.substring(p.lastIndexOf('/') + 1);
	}

	/**
	 * Overwrites the file with the text; a failure is logged and gives false.
	 */
	public static boolean writeTextFile(String path, String text)
	{
		try (OutputStream out = new FileOutputStream(path))
		{
			out.write((text == null ? "" : text).getBytes(StandardCharsets.UTF_8));
			return true;
		}
		catch (IOException e)
		{
			ERRORLOG("Helper.writeTextFile", "can't write " + path + ": " + e.getMessage());
			return false;
		}
	}

	/**
	 * Sorted names of the plain files in the folder, or null when it is not a readable folder.
	 */
	public static String[] getFileNamesNotDirectories(String dir)
	{
		return listNames(dir, false);
	}

	/**
	 * Sorted names of the folders (directories true) or of the plain files in the folder, or null
	 * when it is not a readable folder.
	 */
	static String[] listNames(String dir, boolean directories)
	{
		File[] files = new File(dir).listFiles();
		if (files == null)
			return null;
		List<String> names = new ArrayList<String>();
		for (File f : files)
		{
			if (directories ? f.isDirectory() : f.isFile())
				names.add(f.getName());
		}
		String[] ret = names.toArray(new String[0]);
		Arrays.sort(ret);
		return ret;
	}

	public static String htmlEncode(String s, boolean quotes)
	{
		if (s == null)
			return null;
		String ret = s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
		return quotes ? ret.replace("\"", "&quot;").replace("'", "&#39;") : ret;
	}

	/**
	 * Replaces every occurrence of what.
	 */
	public static String replace(String s, String what, String with)
	{
		return s == null ? null : s.replace(what, with);
	}
}
