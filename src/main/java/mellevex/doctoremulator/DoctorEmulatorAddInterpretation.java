/*
 * Uploads a report interpretation from the command line. It reads the saved session and lock ids,
 * calls DoctorEmulator.updateReport and exits with that method's result code.
 */
package mellevex.doctoremulator;

import mellevex.util.Helper;
import mellevex.util.IMProperties;

import java.io.File;

public class DoctorEmulatorAddInterpretation {

	public static void main(String[] args) {

		Helper.DEBUG("DoctorEmulator ---------------------------------------   Runs  ----------------------------------------");

		int retvalue = 0;

		// Seven arguments are required: host, user, study UID, type id, status id, text file and
		// note file; fewer end the run with exit code 1.
		if (args == null || args.length < 7)
			System.exit(1);

		String protocol = "http";

		String host = null;
		String user = null;
		String studyuid = null;
		String typeid = null;
		String statid = null;
		String fileText = null;
		String fileNote = null;

		if (args[0] != null)
			host = args[0];
		else
			System.exit(1);

		if (args[1] != null)
			user = args[1];
		else
			System.exit(1);

 		if (args[2] != null)
  			studyuid = args[2];
 		else
 			System.exit(1);

 		if (args[3] != null)
 		  	typeid = args[3];
 		else
 	  		System.exit(1);

 		if (args[4] != null)
 		  	statid = args[4];
 		else
 	  		System.exit(1);

 		if (args[5] != null)
 		  	fileText = args[5];

 		if (args[6] != null)
 		  	fileNote = args[6];

 		IMProperties sesinf = DoctorEmulator.readFromSessionFile(user, studyuid, host);

 		retvalue = DoctorEmulator.updateReport(protocol, host, studyuid, typeid, statid, fileText, fileNote, null, sesinf.getProperty("sessionid"), sesinf.getProperty("lockid"));

 		// The text and note files are deleted after the upload whatever its result, so the
 		// caller's input files do not survive the run.
 		if (fileText != null)
 			(new File(fileText)).delete();

 		if (fileNote != null)
 			(new File(fileNote)).delete();

 		System.exit(retvalue);
	}
}
