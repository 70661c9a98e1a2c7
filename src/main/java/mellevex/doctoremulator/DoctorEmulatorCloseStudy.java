/*
 * Closes a study opened by the open-study emulator, run from the command line with server,
 * credentials and study UID. It reads the sessionid and lockid saved for those three arguments and
 * asks DoctorEmulator to close the study. It then deletes the session file. The exit code is
 * closeStudy's result, or 1 when arguments are missing.
 */
package mellevex.doctoremulator;

import mellevex.util.Helper;
import mellevex.util.IMProperties;

import java.io.File;

//
// Description:   Emulates the Doctor applet - closes the study
//

public class DoctorEmulatorCloseStudy
{
  public final static int RETVAL_OK = 0;
  public final static int RETVAL_NOT_ENOUGH_PARAMETER = 1;
  public final static int RETVAL_LOCK_PROBLEM = 2;
  public final static int RETVAL_CLOSE_FAILED = 3;
  public final static int RETVAL_EXCEPTION = 4;

  public static void main( String[] args)
  {
    Helper.DEBUG( "DoctorEmulator ---------------------------------------   Runs  ----------------------------------------");

    int retvalue = RETVAL_OK;
    // Fewer than three arguments ends the process with code 1, and extra arguments are ignored.
    if ((args == null) || (args.length < 3))
    {
      System.exit(RETVAL_NOT_ENOUGH_PARAMETER);
    }

    String protocol = "http";
    String server = null;
    String credentials = null;
    String studyuid = null;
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

    IMProperties prop = DoctorEmulator.readFromSessionFile( credentials, studyuid, server);
    retvalue = DoctorEmulator.closeStudy( protocol, server, studyuid,
                                          prop.getProperty( "sessionid"), prop.getProperty( "lockid"));

    String sessdatafname = DoctorEmulator.getSessionFileName( credentials, studyuid, server);
    // The file is removed whatever closeStudy returned, so that session cannot be reused
    // afterwards; a failed delete is only logged.
    if (! new File( sessdatafname).delete())
    {
      Helper.ERRORLOG( "couldn't delete session file:" + sessdatafname);
    }

    System.exit(retvalue);
  }
}
