/*
 * Updates one report of an opened study, using the sessionid and lockid saved by the open step. It
 * fetches the study's report listing, finds the line whose index matches the requested one and
 * takes its sopiuid value. It then calls DoctorEmulator.updateReport with the type, status and the
 * text and note files, and deletes both files afterwards. Exit codes are the update result, 1 for
 * missing arguments, 4 for no report, and 5 when no line matches the index.
 */
package mellevex.doctoremulator;

import mellevex.util.Helper;
import mellevex.util.IMProperties;

import java.io.File;
import java.util.Properties;
import java.util.StringTokenizer;

//
// Description:   Emulates the Doctor applet - updates a dicom report
//

public class DoctorEmulatorUpdateInterpretation
{
  public final static int RETVAL_OK = 0;
  public final static int RETVAL_NOT_ENOUGH_PARAMETER = 1;
  public final static int RETVAL_LOCK_PROBLEM = 2;
  public final static int RETVAL_UPDATE_FAILED = 3;
  public final static int RETVAL_NO_REPORT = 4;
  public final static int RETVAL_INT_NOT_EXISTS = 5;
  public final static int RETVAL_LOGIN_FAILED = 6;
  public final static int RETVAL_EXCEPTION = 7;

  public static void main( String[] args)
  {
    Helper.DEBUG( "DoctorEmulator ---------------------------------------   Runs  ----------------------------------------");

    int retvalue = RETVAL_OK;
    // Eight arguments: server, credentials, study UID, report index, type id and status id, then
    // the text and note file paths. Only the first six are checked for null.
    if ((args == null) || (args.length < 8))
    {
      System.exit(RETVAL_NOT_ENOUGH_PARAMETER);
    }

    String protocol = "http";
    String server = null;
    String credentials = null;
    String studyuid = null;
    String fileind = null;
    String typeid = null;
    String statid = null;
    String fileText = null;
    String fileNote = null;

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
      fileind = args[3];
    }
    else
    {
      System.exit( RETVAL_NOT_ENOUGH_PARAMETER);
    }
    if (args[4] != null)
    {
      typeid = args[4];
    }
    else
    {
      System.exit( RETVAL_NOT_ENOUGH_PARAMETER);
    }
    if (args[5] != null)
    {
      statid = args[5];
    }
    else
    {
      System.exit( RETVAL_NOT_ENOUGH_PARAMETER);
    }
    fileText = args[6];
    fileNote = args[7];

    IMProperties prop = DoctorEmulator.readFromSessionFile( credentials, studyuid, server);
    String sessionid = prop.getProperty( "sessionid");
    String lockid = prop.getProperty( "lockid");
    Properties newprop = new Properties();
    String rep = DoctorEmulator.getReport( protocol, server, studyuid, sessionid, newprop);
    // A null listing ends the process with code 4 before any parsing.
    if (rep == null)
    {
      System.exit( RETVAL_NO_REPORT);
    }

    String markerstr = "_sopiuid=";
    int ind1 = 0;
    boolean sopfound = false;
    String sopiuid = null;
    StringTokenizer st = new StringTokenizer( rep, "\n");
    while ( st.hasMoreTokens())
    {
      String token = st.nextToken().trim();

      // Each listing line is trimmed and searched for the marker, and the first three characters
      // are skipped before the index. For the line abc12_sopiuid=1.2.3 the marker sits at 5, the
      // index read is 12, and the value after the marker, URL-decoded, is 1.2.3.
      if (-1 != (ind1 = token.indexOf( markerstr)))
      {
        // A marker at position 3 or less would leave an empty index, so such lines are ignored.
        if (ind1 >= 4)
        {
          String reportdicomind = token.substring( 3, ind1);
          // The loop does not stop at a match, so when several lines carry the same index the last
          // one's value is used.
          if (reportdicomind.equals( fileind))
          {
            sopfound = true;
            sopiuid = Helper.URLDecode( token.substring( ind1 + markerstr.length()));
          }
        }
      }
    }
    if (! sopfound) System.exit( RETVAL_INT_NOT_EXISTS); // the requested report index wasn't found

    Helper.DEBUG( "SOPIUID found:" + sopiuid);

    retvalue = DoctorEmulator.updateReport( protocol, server, studyuid, typeid, statid, fileText, fileNote, sopiuid, sessionid, lockid);

    // The text and note files are removed whatever the update returned.
    if (fileText != null)
    {
      new File( fileText).delete();
    }
    if (fileNote != null)
    {
      new File( fileNote).delete();
    }
    System.exit( retvalue);
  }
}
