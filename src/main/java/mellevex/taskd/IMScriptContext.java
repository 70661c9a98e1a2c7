package mellevex.taskd;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;

import mellevex.util.Helper;

/**
 * The job a task runs in. Child tasks of the job go into the queue of the process, which the task
 * runner works off after the task.
 */
public class IMScriptContext
{
	/**
	 * The id and the name of a job; a null id gives a new one.
	 */
	public static class JobInfo
	{
		final String m_id;
		final String m_name;

		public JobInfo(String jobId, String name)
		{
			m_id = jobId != null ? jobId : "job." + System.currentTimeMillis() + "." + Helper.getCounter();
			m_name = name;
		}
	}

	private static final LinkedList<Task> QUEUE = new LinkedList<Task>();
	private final JobInfo m_job;

	public IMScriptContext(JobInfo job)
	{
		m_job = job;
	}

	/**
	 * Adds the job's id and name, which go out as request headers.
	 */
	public void addJobContextTo(Properties props)
	{
		props.setProperty("IMJobID", m_job.m_id);
		props.setProperty("IMJobName", m_job.m_name);
	}

	/**
	 * Queues a task of this job. Kind "class": command is "PACKAGE.Class ARGS", a task script;
	 * kind "exec": an outside program and its arguments. The command is split into words like a
	 * shell does, with double quotes removed. A Collapsible task is dropped while an equal one waits.
	 */
	public void createChildTask(String type, String command, String kind)
	{
		String[] words = split(command);
		Task task = new Task(this, type, words, "exec".equals(kind));
		synchronized (QUEUE)
		{
			for (Task waiting : QUEUE)
			{
				if (task.m_duplicate != null && task.m_duplicate.equals(waiting.m_duplicate))
				{
					Helper.INFOLOG("Dropped task " + type + ", the same one waits: " + command);
					return;
				}
			}
			QUEUE.add(task);
		}
		Helper.INFOLOG("Queued task " + type + " (" + kind + "): " + command);
	}

	/**
	 * Runs the queued tasks, and those they queue, in order; true when all ended with 0.
	 */
	static boolean runQueuedTasks()
	{
		boolean ok = true;
		while (true)
		{
			Task task;
			synchronized (QUEUE)
			{
				task = QUEUE.poll();
			}
			if (task == null)
				return ok;
			int status = task.run();
			Helper.INFOLOG("Task " + task.m_type + " ended with " + status);
			ok = ok && status == 0;
		}
	}

	/**
	 * Words parted by blanks; double quotes keep blanks in a word and are removed, also inside a
	 * word: -s"1.2" gives -s1.2.
	 */
	static String[] split(String command)
	{
		List<String> words = new ArrayList<String>();
		StringBuilder word = null;
		boolean quoted = false;
		for (char c : command.toCharArray())
		{
			if (!quoted && Character.isWhitespace(c))
			{
				if (word != null)
					words.add(word.toString());
				word = null;
				continue;
			}
			if (word == null)
				word = new StringBuilder();
			if (c == '"')
				quoted = !quoted;
			else
				word.append(c);
		}
		if (word != null)
			words.add(word.toString());
		return words.toArray(new String[0]);
	}

	private static class Task
	{
		final IMScriptContext m_ctx;
		final String m_type;
		final String[] m_words;
		final boolean m_exec;
		final Properties m_props = new Properties();
		IMScript m_script;
		TaskDuplicate m_duplicate;

		Task(IMScriptContext ctx, String type, String[] words, boolean exec)
		{
			m_ctx = ctx;
			m_type = type;
			m_words = words;
			m_exec = exec;
			if (!exec)
			{
				m_script = IMScript.create(words[0], Arrays.copyOfRange(words, 1, words.length), m_props);
				if (m_script instanceof Collapsible)
					m_duplicate = ((Collapsible) m_script).getDuplicateID(m_props);
			}
		}

		int run()
		{
			Helper.INFOLOG("Starting task " + m_type + ": " + String.join(" ", m_words));
			if (!m_exec)
				return m_script == null ? 1 : m_script.execute(m_props, m_ctx);
			try
			{
				Process p = new ProcessBuilder(m_words).redirectErrorStream(true).start();
				BufferedReader out = new BufferedReader(new InputStreamReader(p.getInputStream()));
				for (String line; (line = out.readLine()) != null;)
					System.out.println(line);
				return p.waitFor();
			}
			catch (IOException | InterruptedException e)
			{
				Helper.ERRORLOG("IMScriptContext", "can't run " + m_words[0] + ": " + e);
				return 1;
			}
		}
	}
}
