/*
 * Sets a study's status and releases its lock from the command line, given server, credentials,
 * study UID and the new status. It reads the sessionid and lockid stored by the open step and
 * calls DoctorEmulator.setStudyStatusAndUnlock. It then deletes the session file, which ends that
 * emulated session. The exit code is the call's result, or 1 for missing arguments.
 */
package mellevex.doctoremulator;

import mellevex.util.Helper;
import mellevex.util.IMProperties;

import java.io.File;

//
// Description:   Emulates the Doctor applet - set the studystatus and unlock
//

public class DoctorEmulatorSetStudyStatusAndUnlock
{
  public final static int RETVAL_OK = 0;
  public final static int RETVAL_NOT_ENOUGH_PARAMETER = 1;
  public final static int RETVAL_LOCK_PROBLEM = 2;
  public final static int RETVAL_SETSTATUS_FAILED = 3;
  public final static int RETVAL_EXCEPTION = 4;

  public static void main( String[] args)
  {
    Helper.DEBUG( "DoctorEmulator ---------------------------------------   Runs  ----------------------------------------");

    int retvalue = RETVAL_OK;
    // Four arguments are needed here; the fourth is the status text, passed on unchanged.
    if ((args == null) || (args.length < 4))
    {
      System.exit(RETVAL_NOT_ENOUGH_PARAMETER);
    }

    String protocol = "http";
    String server = null;
    String credentials = null;
    String studyuid = null;
    String studystatus = null;
    if (args[0] != null)
    {
      server = args[0];
    }
    else
    {
      System.exit( RETVAL_NOT_ENOUGH_PARAMETER);
    }
    if (args[1] != null)
    {
      credentials = args[1];
    }
    else
    {
      System.exit( RETVAL_NOT_ENOUGH_PARAMETER);
    }

    if (args[2] != null)
    {
      studyuid = args[2];
    }
    else
    {
      System.exit( RETVAL_NOT_ENOUGH_PARAMETER);
    }

    if (args[3] != null)
    {
      studystatus = args[3];
    }
    else
    {
      System.exit( RETVAL_NOT_ENOUGH_PARAMETER);
    }

    IMProperties prop = DoctorEmulator.readFromSessionFile( credentials, studyuid, server);
    retvalue = DoctorEmulator.setStudyStatusAndUnlock( protocol, server, studyuid, studystatus,
                                                       prop.getProperty( "sessionid"), prop.getProperty( "lockid"));

    String sessdatafname = DoctorEmulator.getSessionFileName( credentials, studyuid, server);
    // Deletion happens even when setting the status failed, so a retry needs a new open step; a
    // failed delete is only logged.
    if (! new File( sessdatafname).delete())
    {
      Helper.ERRORLOG( "couldn't delete session file:" + sessdatafname);
    }

    System.exit( retvalue);
  }
}
