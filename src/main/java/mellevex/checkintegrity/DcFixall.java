/*
 * Checks each study directory in the data repository against its row in the study table and, when
 * run with -f, repairs what differs. parseArguments turns that option into a "fix" property, which
 * runCommand reads before walking the directories with one prepared query reused for every
 * directory. A mismatched deleted flag is copied from the directory's stored state into the
 * database. A missing row gets a placeholder entry when the directory is empty, or one
 * registration task per file otherwise. Without -f each finding is only logged.
 */
package mellevex.checkintegrity;

import mellevex.dotcom.DotcomConfig;
import mellevex.exception.IMException;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.jsputil.StudyToolbox;
import mellevex.taskd.IMScript;
import mellevex.taskd.IMScriptContext;
import mellevex.util.GetOpt;
import mellevex.util.Helper;
import mellevex.util.RepositoryHandler;
import mellevex.util.StoreState;
import mellevex.util.Syslog;

import java.io.Serializable;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Properties;

public class DcFixall extends IMScript implements Serializable
{
	private static final long serialVersionUID = 8332734869551622703L;

	/**
	 * Accepts only the -f option: any other option, an error reported by GetOpt, or any thrown
	 * exception makes the result false, and a null array is rejected at once. With no options the
	 * result is true and no "fix" property is set, so runCommand only reports.
	 */
	protected boolean parseArguments(String[] argv, Properties properties)
	{
		if (argv == null)
		{
			return false;
		}
		boolean returnvalue = true;
		try
		{

			GetOpt opt = new GetOpt(argv, "f");
			String optionString = null;
			while (null != (optionString = opt.getNextOption()))
			{
				if ("f".equals(optionString))
				{
					properties.setProperty("fix", "true");
				}
				else
				{
					returnvalue = false;
				}
			}
			if (0 != opt.getError())
			{
				returnvalue = false;
			}
		}
		catch (Throwable e)
		{
			returnvalue = false;
		}
		return returnvalue;
	}

	protected int runCommand(Properties properties, int retry, IMScriptContext scriptContext)
	{
		// Anything but the exact string "true", including an absent property, leaves the run in
		// report-only mode.
		boolean fixFlag = "true".equals(properties.getProperty("fix"));

		Syslog syslog = new Syslog("DcFixall", 0, IMEnvBase.getEnv("LOG_FACILITY"));

		// Whether this device is DB-only decides below whether directories without a table row are
		// handled; if it cannot be read, the run stops with 1 before any directory is checked.
		boolean isDbonly;
		try
		{
			isDbonly = DotcomConfig.selfDevice().isDbOnly();
		}
		catch (IMException e)
		{
			syslog.syslog(3, "Exception caught: " + Helper.throwable2String(e));
			return 1;
		}

		syslog.syslog(6, "Starting [Fix detected inconsistencies: " + fixFlag + "]");
		String[] dirs = RepositoryHandler.listDirs(RepositoryHandler.DATA);

		PreparedStatement statement = null;
		try
		{
			// Prepared once and rebound for each directory, which is why it is closed only after
			// the loop; the directory name is used as the study instance UID.
			statement = IMEnv.getDB().prepareStatement("select Dcstudy_D from " + IMEnvBase.getEnv("STUDYTBL") + " where STYIUID=?");
		}
		catch (SQLException e1)
		{ // this should not happen!
			syslog.syslog(3, "SqlException at startup: " + Helper.throwable2String(e1));
			return 1;
		}

		// An error in one directory is logged and the loop goes on; the result stays 0 even then.
		for (int i = 0; i < dirs.length; i++)
		{
			try
			{
				StoreState storeState = new StoreState(dirs[i]);
				storeState.load();

				// The stored state counts as deleted only when ProcessMode is exactly "Deleted";
				// the database counts as deleted only when Dcstudy_D is "yes", so a null column
				// reads as not deleted.
				boolean deletedState = "Deleted".equals(storeState.getAttribute("ProcessMode"));
				String deletedStateString = deletedState ? "yes" : "no";

				statement.setString(1, dirs[i]);
				ResultSet rs = statement.executeQuery();
				if (rs.next())
				{
					boolean deletedDb = "yes".equals(rs.getString("Dcstudy_D"));

					if (deletedDb != deletedState)
					{
						syslog.syslog(6, "Deleted flag mismatch for " + dirs[i] + ": [Database: " + deletedDb + "; Storestate: " + deletedState + "]");
						// The directory's stored state wins: the table entry is changed to match
						// it, never the other way round.
						if (fixFlag)
						{
							CIHelper.setStudyTableEntryDeleted(dirs[i], deletedState);
							syslog.syslog(6, "Deleted flag has been set to " + deletedStateString + " for " + dirs[i]);
						}
					}
					rs.close();
				}
				else
				{
					rs.close();

					// On a DB-only device only directories that StudyToolbox.isOrder accepts are
					// handled here; all others fall to the skip branch below.
					if (!isDbonly || StudyToolbox.isOrder(dirs[i]))
					{
						String[] fileNames = Helper.getFileNamesNotDirectories(RepositoryHandler.getLocation(RepositoryHandler.DATA, dirs[i]));
						// A null file listing is treated like an empty directory, so it also gets
						// a placeholder entry rather than registration tasks.
						if (fileNames == null || fileNames.length == 0)
						{
							syslog.syslog(6, "Missing study table for study having empty study directory " + dirs[i] + " [Deleted flag: " + deletedStateString + "]");
							if (fixFlag)
							{
								CIHelper.createPlaceholderEntry(dirs[i], storeState.getSourceStudy(true), deletedState);
								syslog.syslog(6, "Empty entry has been created for " + dirs[i] + " [Deleted flag: " + deletedStateString + "]");
							}
						}
						else
						{
							syslog.syslog(6, "Missing study table for study having " + fileNames.length + " file(s) in study directory " + dirs[i] + " [Deleted flag: " + deletedStateString + "]");
							if (fixFlag)
							{
								// One task per plain file: a directory with three files schedules
								// three tasks, each with the same task name and the OPT_DCFIXALL
								// reindex mode.
								for (int j = 0; j < fileNames.length; j++)
									StudyToolbox.startStorescpRegTask(scriptContext, dirs[i], fileNames[j], "DELTA_STORESCP_REG_CHECKINTEGRITY", StudyToolbox.ReindexMode.OPT_DCFIXALL);
								syslog.syslog(6, "StorescpReg task(s) has/have been scheduled for " + fileNames.length + " file(s) for " + dirs[i]);
							}
						}
					}
					else
					{
						syslog.syslog(6, "Missing study table entry for study " + dirs[i] + " [Deleted flag: " + deletedStateString + "] :: Skipping on CWL server");
					}
				}
			}
			catch (SQLException e)
			{
				syslog.syslog(3, "SqlException while checking " + dirs[i] + ": " + Helper.throwable2String(e));
			}
			catch (IMException e)
			{
				syslog.syslog(3, "IMException while checking " + dirs[i] + ": " + Helper.throwable2String(e));
			}
		}
		// A failure to close is ignored because every directory has already been checked; reaching
		// this point always yields 0.
		try
		{
			statement.close();
		}
		catch (SQLException e)
		{
			// the checks are done
		}
		return 0;
	}
}
