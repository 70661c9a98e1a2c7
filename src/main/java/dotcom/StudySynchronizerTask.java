/*
 * Turns the command-line options into properties in parseArguments, and runCommand reads those
 * same properties to sync the study to the parent device named in dotcom.cfg. It returns 0 on
 * success, or 1 after logging any exception.
 */
package dotcom;

import java.util.Properties;

import mellevex.dotcom.DotcomConfig;
import mellevex.dotcom.StudySynchronizer;
import mellevex.taskd.IMScript;
import mellevex.taskd.IMScriptContext;
import mellevex.util.GetOpt;
import mellevex.util.Helper;

/**
 * Task that sends a study's data to the parent server: -s study, -f forced, -y send even when
 * nothing changed, -n number of sources. A failed sync is retried.
 */
public class StudySynchronizerTask extends IMScript
{
	protected boolean parseArguments(String[] args, Properties props)
	{
		// f and y are flags, while s and n take an argument that getArgument reads.
		GetOpt opt = new GetOpt(args, "fys:n:");
		String arg;
		boolean result = true;
		while (null != (arg = opt.getNextOption()))
		{
			if ("f".equals(arg))
				props.setProperty("forced", "true");
			else if ("y".equals(arg))
				props.setProperty("sendEmpty", "true");
			else if ("s".equals(arg))
				props.setProperty("study", opt.getArgument());
			else if ("n".equals(arg))
				props.setProperty("numSources", opt.getArgument());
			else
				result = false;
		}
		// Fails on an unknown option, a GetOpt error or a missing study; -n is optional and
		// otherwise reaches syncQuery as null.
		return result && opt.getError() == 0 && props.getProperty("study") != null;
	}

	protected int runCommand(Properties props, int retry, IMScriptContext ctx)
	{
		try
		{
			// Only the exact string "true" turns forced or sendEmpty on; a missing ParentID throws
			// and is logged below.
			StudySynchronizer.syncQuery(DotcomConfig.selfParent(), props.getProperty("study"),
			    "true".equals(props.getProperty("forced")), "true".equals(props.getProperty("sendEmpty")),
			    props.getProperty("numSources"));
			return 0;
		}
		catch (Exception e)
		{
			Helper.ERRORLOG("StudySynchronizerTask", "sync of " + props.getProperty("study") + " failed: " + e);
			return 1;
		}
	}

	protected String getDisplayName(Properties props)
	{
		return "Synchronize study data to worklist server";
	}
}
