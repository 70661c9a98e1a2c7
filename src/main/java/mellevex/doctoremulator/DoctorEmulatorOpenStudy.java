/*
 * Starts an emulated session from the command line: it logs the user in, opens the study, and
 * stores the session id, the lock id and the view session id in a session file. That file is keyed
 * by user, study UID and server. The close, change-check, status and update steps find it again
 * through the same three arguments.
 */
package mellevex.doctoremulator;

import mellevex.util.Helper;
import mellevex.util.IMProperties;

import java.util.Properties;

//
// Description:   Emulates the Doctor applet - opens the study
//

public class DoctorEmulatorOpenStudy
{
  public final static int RETVAL_OK = 0;
  public final static int RETVAL_NOT_ENOUGH_PARAMETER = 1;
  public final static int RETVAL_LOGIN_FAILED = 2;
  public final static int RETVAL_OPEN_FAILED = 3;

  public static void main(String[] args)
  {
    Helper.DEBUG( "DoctorEmulator ---------------------------------------   Runs  ----------------------------------------");
    int retvalue = RETVAL_OK;
    if ((args == null) || (args.length < 3))
    {
      System.exit(RETVAL_NOT_ENOUGH_PARAMETER);
    }

    String protocol = "http";
    String server = null;
    String user = null;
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
      user = args[1];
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

    // A null session id means login failed, so the process exits with 2 and nothing is opened or
    // stored.
    String sessionid = DoctorEmulator.loginUser( protocol, server, user);
    if (sessionid == null)
    {
      System.exit( RETVAL_LOGIN_FAILED);
    }
    Properties prop = new Properties();
    String viewsessionid = DoctorEmulator.openStudy( protocol, server, sessionid, studyuid, prop);
    // When openStudy returns null no session file is written, so the follow-up steps have nothing
    // to read.
    if (viewsessionid == null)
    {
      retvalue = RETVAL_OPEN_FAILED;
    }
    else
    {
      String lockid = prop.getProperty( "IMLockID");
      String imlock = prop.getProperty( "IMLock");

      IMProperties sessdata = new IMProperties();
      sessdata.setProperty( "sessionid", sessionid);
      // The lock id is kept only when openStudy reported IMLock as OK, so a study opened without
      // the lock leaves no lockid entry for the follow-up steps.
      if ("OK".equals( imlock))
      {
        sessdata.setProperty( "lockid", lockid);
      }
      sessdata.setProperty( "viewsessionid", viewsessionid);

      // store the session data for the follow-up emulator calls
      sessdata.recWrite( DoctorEmulator.getSessionFileName( user, studyuid, server));
    }

    System.exit(retvalue);
  }
}
