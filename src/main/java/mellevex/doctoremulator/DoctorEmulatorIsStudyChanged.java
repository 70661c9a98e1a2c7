/*
 * Checks from the command line whether a study changed since it was opened, given server,
 * credentials and study UID. It loads the sessionid, lockid and viewsessionid saved by the open
 * step and passes them to DoctorEmulator.isStudyChanged, whose result becomes the exit code.
 * Unlike the close and status steps it leaves the session file in place, so it can run repeatedly
 * between open and close.
 */
package mellevex.doctoremulator;

import mellevex.util.Helper;
import mellevex.util.IMProperties;

//
// Description:   Emulates the Doctor applet - checks whether the study has changed
//                since it was opened
//

public class DoctorEmulatorIsStudyChanged
{
  /**
   * Exit code 0 means changed and 1 means not changed, so callers must not read 0 as plain
   * success.
   */
  public final static int RETVAL_CHANGED = 0;
  public final static int RETVAL_NOT_CHANGED = 1;
  public final static int RETVAL_NOT_ENOUGH_PARAMETER = 2;
  public final static int RETVAL_EXCEPTION = 3;
  public final static int RETVAL_NO_ANSWER = 4;

  public static void main( String[] args)
  {
    Helper.DEBUG( "DoctorEmulator ---------------------------------------   Runs  ----------------------------------------");

    int retvalue = 0;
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
    retvalue = DoctorEmulator.isStudyChanged( protocol, server, studyuid, prop.getProperty( "sessionid"),
                                              prop.getProperty( "lockid"), prop.getProperty( "viewsessionid"));

    System.exit(retvalue);
  }
}
