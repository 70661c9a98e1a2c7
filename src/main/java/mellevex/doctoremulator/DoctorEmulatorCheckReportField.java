/*
 * Checks one field of a study's report from the command line. It parses host, user, study UID,
 * row, column and expected text, loads the saved session id, and exits with the code that
 * DoctorEmulator.checkReportField returns, using the RETVAL constants below as exit codes.
 */
package mellevex.doctoremulator;

import mellevex.util.Helper;
import mellevex.util.IMProperties;

public class DoctorEmulatorCheckReportField {

	public static void main(String[] args) {

		Helper.DEBUG("DoctorEmulator ---------------------------------------   Runs  ----------------------------------------");

		int retvalue = 0;

		// Fewer than six arguments, or a null entry among them, exit with
		// RETVAL_NOT_ENOUGH_PARAMETER (1).
		if (args == null || args.length < 6)
			System.exit(RETVAL_NOT_ENOUGH_PARAMETER);

		String protocol = "http";

		String host = null;
		String user = null;
		String studyuid = null;

		String row = null;
		String col = null;
		String field = null;

		if (args[0] != null)
			host = args[0];
		else
			System.exit(RETVAL_NOT_ENOUGH_PARAMETER);

		if (args[1] != null)
			user = args[1];
		else
			System.exit(RETVAL_NOT_ENOUGH_PARAMETER);

 		if (args[2] != null)
  			studyuid = args[2];
 		else
 			System.exit(RETVAL_NOT_ENOUGH_PARAMETER);

 		if (args[3] != null)
 		  	row = args[3];
 		else
 	  		System.exit(RETVAL_NOT_ENOUGH_PARAMETER);

 		if (args[4] != null)
 		  	col = args[4];
 		else
 	  		System.exit(RETVAL_NOT_ENOUGH_PARAMETER);

 		if (args[5] != null)
 		    field = args[5];
 		else
 	  		System.exit(RETVAL_NOT_ENOUGH_PARAMETER);

 		int r = 0;
 		int c = 0;

 		try {
 			// A non-numeric row or column ends the run with RETVAL_EXCEPTION (4), the same code
 			// checkReportField returns on a runtime error.
 			r = Integer.parseInt(row);
 			c = Integer.parseInt(col);
 		} catch (NumberFormatException nfe) {
 			System.exit(DoctorEmulatorCheckReportField.RETVAL_EXCEPTION);
 		}
 		
 		IMProperties sesinf = DoctorEmulator.readFromSessionFile(user, studyuid, host);

 		retvalue = DoctorEmulator.checkReportField(protocol, host, studyuid, r, c, field, sesinf.getProperty("sessionid"));

 		System.exit(retvalue);
	}

	/**
	 * Exit codes shared with DoctorEmulator.checkReportField: 0 means the field equals the
	 * expected text, 1 is produced only by main, 4 comes from both, and the rest come from the
	 * check itself.
	 */
	public final static int RETVAL_OK = 0;
	public final static int RETVAL_NOT_ENOUGH_PARAMETER = 1;
	public final static int RETVAL_NOT_EQUAL = 2;
	public final static int RETVAL_NO_SUCH_FIELD = 3;
	public final static int RETVAL_EXCEPTION = 4;
	public final static int RETVAL_INT_NOT_EXISTS = 5;
	public final static int RETVAL_NO_REPORT = 6;
	public final static int RETVAL_CHECK_FAILED = 7;


}
