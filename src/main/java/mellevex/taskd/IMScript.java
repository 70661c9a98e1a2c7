package mellevex.taskd;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import mellevex.imsession.IMEnvBase;
import mellevex.util.DrWatson;
import mellevex.util.Helper;

/**
 * A task script, and the task runner that starts it: "IMScript CLASS [ARGS...]". The runner
 * parses the arguments, runs the task, retrying while it returns a positive status (at most
 * TASK_RETRIES times, TASK_RETRY_PAUSE seconds apart), prints the DrWatson messages of every run,
 * then runs the child tasks that the job queued, in order. It exits 0 when every task ended with
 * 0, 1 when one did not, 2 when the task can't be started.
 */
public abstract class IMScript
{
	/**
	 * Puts the arguments into props; false when they are wrong.
	 */
	protected abstract boolean parseArguments(String[] args, Properties props);

	/**
	 * Runs the task: 0 done, positive to be retried, negative failed for good.
	 */
	protected abstract int runCommand(Properties props, int retry, IMScriptContext ctx);

	protected String getDisplayName(Properties props)
	{
		return getClass().getName();
	}

	/**
	 * The resources the task works on.
	 */
	protected List<String> getResources(Properties props)
	{
		return new ArrayList<String>();
	}

	protected String toPrintString(Properties props)
	{
		return getDisplayName(props);
	}

	/**
	 * The message for the support staff after a run that ended with status, if any.
	 */
	protected DrWatson getWatsonMessage(Properties props, int retry, int status)
	{
		return null;
	}

	protected String getProperty(String key, Properties props)
	{
		return props.getProperty(key);
	}

	public static void main(String[] args)
	{
		if (args.length == 0)
		{
			System.err.println("usage: IMScript CLASS [ARGS...]");
			System.exit(2);
		}
		Properties props = new Properties();
		IMScript script = create(args[0], Arrays.copyOfRange(args, 1, args.length), props);
		if (script == null)
			System.exit(2);
		IMScriptContext ctx = new IMScriptContext(new IMScriptContext.JobInfo(null, script.getDisplayName(props)));
		boolean ok = script.execute(props, ctx) == 0;
		ok = IMScriptContext.runQueuedTasks() && ok;
		System.exit(ok ? 0 : 1);
	}

	/**
	 * The script of the class with its arguments parsed into props; null when that fails.
	 */
	static IMScript create(String className, String[] args, Properties props)
	{
		try
		{
			IMScript script = (IMScript) Class.forName(className).getDeclaredConstructor().newInstance();
			if (script.parseArguments(args, props))
				return script;
			Helper.ERRORLOG("IMScript", "wrong arguments for " + className + ": " + String.join(" ", args));
		}
		catch (ReflectiveOperationException | ClassCastException e)
		{
			Helper.ERRORLOG("IMScript", "no task script " + className + ": " + e);
		}
		return null;
	}

	/**
	 * Runs the task with its retries; the status of the last run.
	 */
	int execute(Properties props, IMScriptContext ctx)
	{
		int retries = Integer.parseInt(IMEnvBase.getEnv("TASK_RETRIES"));
		long pause = Long.parseLong(IMEnvBase.getEnv("TASK_RETRY_PAUSE"));
		Helper.INFOLOG("Running task: " + toPrintString(props));
		for (int retry = 0;; retry++)
		{
			int status = runCommand(props, retry, ctx);
			DrWatson watson = getWatsonMessage(props, retry, status);
			if (watson != null)
				System.out.println(watson);
			if (status <= 0 || retry >= retries)
			{
				Helper.INFOLOG("Task ended with status " + status + ": " + toPrintString(props));
				return status;
			}
			Helper.INFOLOG("Retry #" + (retry + 1) + " in " + pause + " s: " + toPrintString(props));
			try
			{
				Thread.sleep(pause * 1000);
			}
			catch (InterruptedException e)
			{
				Thread.currentThread().interrupt();
				return status;
			}
		}
	}
}
