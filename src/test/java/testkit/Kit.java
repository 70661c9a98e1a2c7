package testkit;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.io.ByteArrayOutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;

/**
 * Shared test helpers: SQL on the test database, files, programs run as the README runs them,
 * and the stand-in server of stubs/.
 */
public class Kit
{
	/** What a program printed and its exit status. */
	public static class Result
	{
		public final int exit;
		public final String out;

		Result(int exit, String out)
		{
			this.exit = exit;
			this.out = out;
		}
	}

	public static int sql(String sql, Object... params) throws SQLException
	{
		try (PreparedStatement ps = IMEnv.getDB().prepareStatement(sql))
		{
			for (int i = 0; i < params.length; i++)
				ps.setObject(i + 1, params[i]);
			return ps.executeUpdate();
		}
	}

	/** Writes the file, making its folders. */
	public static File write(String path, String text) throws IOException
	{
		File f = new File(path);
		f.getAbsoluteFile().getParentFile().mkdirs();
		Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
		return f;
	}

	public static String read(String path) throws IOException
	{
		return new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8);
	}

	/** Runs java -cp "target/classes:target/lib/*" ARGS with the extra environment; output and errors together. */
	public static Result run(Map<String, String> env, String... args) throws Exception
	{
		List<String> cmd = new ArrayList<String>(Arrays.asList("java", "-cp", "target/classes:target/lib/*"));
		cmd.addAll(Arrays.asList(args));
		ProcessBuilder pb = new ProcessBuilder(cmd).redirectErrorStream(true);
		if (env != null)
			pb.environment().putAll(env);
		Process p = pb.start();
		String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		return new Result(p.waitFor(), out);
	}

	/** What the code wrote on standard error while it ran. */
	public static String stderrOf(ThrowingRunnable r) throws Exception
	{
		PrintStream old = System.err;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		System.setErr(new PrintStream(buf, true, StandardCharsets.UTF_8));
		try
		{
			r.run();
		}
		finally
		{
			System.setErr(old);
		}
		return buf.toString(StandardCharsets.UTF_8);
	}

	public interface ThrowingRunnable
	{
		void run() throws Exception;
	}

	private static Process s_standIn;
	public static final int PORT = Integer.parseInt(IMEnvBase.getEnv("HTTP_PORT"));

	/** (Re)starts the stand-in server on HTTP_PORT, knowing the given studies; its output goes to target/standin.log. */
	public static synchronized void startStandIn(String... studies) throws Exception
	{
		stopStandIn();
		List<String> cmd = new ArrayList<String>(Arrays.asList("java", "stubs/server/PeerStandIn.java", String.valueOf(PORT)));
		cmd.addAll(Arrays.asList(studies));
		s_standIn = new ProcessBuilder(cmd).redirectErrorStream(true)
		    .redirectOutput(ProcessBuilder.Redirect.appendTo(new File("target/standin.log"))).start();
		for (int i = 0; i < 200; i++)
		{
			try (Socket s = new Socket("localhost", PORT))
			{
				return;
			}
			catch (IOException e)
			{
				Thread.sleep(100);
			}
		}
		throw new IllegalStateException("the stand-in server did not start");
	}

	public static synchronized void stopStandIn() throws InterruptedException
	{
		if (s_standIn != null)
		{
			s_standIn.destroy();
			s_standIn.waitFor();
			s_standIn = null;
		}
	}
}
