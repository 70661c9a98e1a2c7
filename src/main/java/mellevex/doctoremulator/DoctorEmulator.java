/*
 * Drives the web interface over HTTP the way a doctor's client would, for test tools that each run
 * as a separate command. loginUser returns a session id. openStudy uses that id to fetch view data
 * and then the report, which fills lockData with the lock answer. The other calls pass the session
 * id and lock id back to set a status, upload a report, check a report field, poll for changes and
 * close the study. Between runs these values are read from a per-user, per-host, per-study
 * properties file named by getSessionFileName. Failures come back as null or a status code rather
 * than as exceptions.
 */
package mellevex.doctoremulator;

import mellevex.dotcom.Dotcom;
import mellevex.dotcom.HttpSettings;
import mellevex.imsession.IMEnvBase;
import mellevex.util.Helper;
import mellevex.util.IMProperties;
import mellevex.util.MultipartRequest;

import java.io.File;
import java.net.InetAddress;
import java.util.Properties;
import java.util.StringTokenizer;

public class DoctorEmulator {
	/**
	 * Appended to the TMP directory, followed by user, host and study id in that order, so user u,
	 * host h and study 1.2 give TMP/autotest-work/sessioninfo-u-h-1.2.
	 */
	public static final String SESSIONFILENAME = "/autotest-work/sessioninfo-";
	/**
	 * Get the session file name for this user / study
	 */
	public static String getSessionFileName(String cUser, String cID, String cHost) {
	    return IMEnvBase.getEnv("TMP")+ SESSIONFILENAME+cUser + "-"+cHost+"-" + cID;
	}

	/**
	 * Loads the session file into a fresh IMProperties through recRead; callers read its sessionid
	 * and lockid keys.
	 */
	public static IMProperties readFromSessionFile(String cUser, String cID, String cHost) {
  	    IMProperties tmp = new IMProperties();
  	    tmp.recRead(getSessionFileName(cUser, cID, cHost));
  	    return tmp;
	}

	/**
	 * Doctor login
	 */
	public static String loginUser(String protocol, String host, String user) {
		try {
			// The address of this machine is sent as cClientIP together with the user name.
			String clientIP = InetAddress.getLocalHost().getHostAddress();
			String page = "/iface/loginUser.jsp?cUser="+user+"&cClientIP="+clientIP;

    		Helper.DEBUG("DoctorEmulator loginUser called, page:"+page);

			String res = Dotcom.getURL(protocol, host, -1, page, null, null, null);

			Helper.DEBUG("DoctorEmulator loginuser result:"+res);

			// The raw answer is also written to a file so it can be inspected after a run.
			Helper.writeTextFile("/home/medsrv/tmp/dremuLogin.txt", res);

			if (res != null) {
				StringTokenizer tk = new StringTokenizer(res,"\n");
				while (tk.hasMoreTokens()) {
					String line = (tk.nextToken()).trim();
					// Only the first #RESULT: line counts. Any text after the 8-character tag
					// other than OK is an error; on OK the next line is the session id. If no line
					// follows it, or no #RESULT: line exists at all, the result is null.
					if (line.startsWith("#RESULT:")) {
						String result = line.substring(8).trim();
						if (!result.equals("OK")) {
							Helper.ERRORLOG("loginUser returned problem:"+result);
							return null;
						}
				  		if (tk.hasMoreTokens()) {
				  			String sessionid = (tk.nextToken()).trim();
				  			Helper.DEBUG("DoctorEmulator session id:"+sessionid);
				  			return sessionid;
				  		} else {
				  			return null;
				  		}
					}
				}
			}
		} catch (Exception e) {
			Helper.ERRORLOG("EXCEPTION:"+Helper.throwable2String(e));
		}
		return null;
	}

	/**
	 * Retrieve report
	 */
	public static String getReport(String protocol, String host, String studyuid, String sessionid, Properties lockData) {

		// lockData goes into the last argument of Dotcom.getURL, the slot the lock-aware calls use
		// for response properties, and openStudy reads IMLock and IMLockID from it afterwards.
		String page = "/cases/getrep.jsp?study="+studyuid+"&sessionid="+sessionid;

		Helper.DEBUG("DoctorEmulator open getrep called, page:"+page);

		return Dotcom.getURL(protocol, host, -1, page, null, null, lockData);
	}

	/**
	 * Open study
	 * Note you have to close the study when you are done
	 */
	public static String openStudy(String protocol, String host, String sessionid, String studyuid, Properties lockData) {

		try {
			String viewSessionID = null;

			String page = "/iface/getpbs.jsp?SYUI="+studyuid+"&sessionid="+sessionid;

			Helper.DEBUG("DoctorEmulator open getpbs called, page:"+page);

			String res = Dotcom.getURL(protocol, host, -1, page, null, null, null);

			Helper.DEBUG("DoctorEmulator getpbs result:"+res);

			Helper.writeTextFile("/home/medsrv/tmp/dremuOpen.txt", res);

			// Flags for the three header lines getpbs must return; the view session id is the
			// trimmed text after "# ViewSessionID:".
			int fr = 0;
			int sid = 0;
			int tu = 0;

			StringTokenizer tk = new StringTokenizer(res,"\n");
			while (tk.hasMoreTokens()) {
				String line = (tk.nextToken()).trim();
				if (line.startsWith("# FrameRequest")) {
					fr = 1;
				} else if (line.startsWith("# SessionID")) {
					sid = 1;
				} else if (line.startsWith("# ThisURL")) {
					tu = 1;
				} else if (line.startsWith("# ViewSessionID:")) {
					viewSessionID = line.substring("# ViewSessionID:".length()).trim();
				}
			}

			// All three headers and a non-empty view session id must be present before the report
			// is fetched.
			if (fr != 1 || sid != 1 ||tu != 1 || viewSessionID == null || "".equals(viewSessionID)) {
				Helper.ERRORLOG("getpbs result is not correct, no FrameRequest or SessionID or ThisURL or ViewSessionID!");
				return null;
			}

			String report = getReport(protocol, host, studyuid, sessionid, lockData);

			if (report == null)
				return null;


			Helper.DEBUG("DoctorEmulator getrep result:"+report);

			Helper.writeTextFile("/home/medsrv/tmp/dremuReport.txt", report);

			String IMLock = lockData.getProperty("IMLock");
			String IMLockID = lockData.getProperty("IMLockID");

			Helper.DEBUG("getrep IMLock:"+IMLock+" ,IMLockID:"+IMLockID);

			// Both OK and FAILED lock answers let the study count as open, so the view session id
			// is returned in either case; any other or missing IMLock value yields null.
			if (!("OK".equals(IMLock) || "FAILED".equals(IMLock)))
				return null;

			return viewSessionID;
		} catch (Exception e) {
			Helper.ERRORLOG("EXCEPTION:"+Helper.throwable2String(e));
			return null;
		}
	}

	/**
	 *
	 * @return
	 *      0 - OK
	 *      2 - study is locked
	 *      3 - wrong post data
	 *      4 - runtime error
	 */
	public static int setStudyStatusAndUnlock(String protocol, String host, String studyuid, String newstatus, String sessionid, String lockid) {
		try {
			// Without a session the server is not called at all.
			if (sessionid == null) {
				Helper.ERRORLOG("Problem with session/lock in setStudyStatusAndUnlock, study:"+studyuid+" session:"+sessionid+" lock:"+lockid);
				return DoctorEmulatorSetStudyStatusAndUnlock.RETVAL_SETSTATUS_FAILED;
			}

			String page = "/cases/setStatus.jsp?study="+studyuid+"&qe_STAT="+newstatus+"&sessionid="+sessionid;

			Helper.DEBUG("DoctorEmulator setstatus called, page:"+page);

			Properties respPr = new Properties();
			Properties reqPr = new Properties();

			// The lock id travels as the IMLockID request property, and the server's IMLock answer
			// comes back in respPr.
			if (lockid != null)
				reqPr.setProperty("IMLockID",lockid);

			String res = Dotcom.getURL(protocol, host, -1, page, null, reqPr, respPr);

			Helper.DEBUG("DoctorEmulator setstatus result:"+res);

			if (res == null)
				return DoctorEmulatorSetStudyStatusAndUnlock.RETVAL_SETSTATUS_FAILED;

			res = res.trim();

			String IMLock = respPr.getProperty("IMLock");

			// The lock answer is checked before the body, so FAILED is reported as a lock problem
			// even when the body says OK; otherwise the trimmed body must be exactly OK.
			if ("FAILED".equals(IMLock))
				return DoctorEmulatorSetStudyStatusAndUnlock.RETVAL_LOCK_PROBLEM;

			if (!("OK".equals(res))) {
				return DoctorEmulatorSetStudyStatusAndUnlock.RETVAL_SETSTATUS_FAILED;
			}
			return DoctorEmulatorSetStudyStatusAndUnlock.RETVAL_OK;
		} catch (Exception e) {
			Helper.ERRORLOG("EXCEPTION:"+Helper.throwable2String(e));
		}

		return DoctorEmulatorSetStudyStatusAndUnlock.RETVAL_EXCEPTION;
	}

	public static int closeStudy(String protocol, String host, String studyuid, String sessionid, String lockid) {
		try {
			if (sessionid == null) {
				Helper.ERRORLOG("Problem with session/lock in closeStudy, study:"+studyuid+" session:"+sessionid+" lock:"+lockid);
				return DoctorEmulatorCloseStudy.RETVAL_CLOSE_FAILED;
			}

			// Unlike the other study calls, this page carries no sessionid; the null check above
			// only gates the call, and the lock id goes as a request property.
			String page = "/cases/lockstudy.jsp?cStudy="+studyuid+"&cOp=Unlock&cClose=true";

			Helper.DEBUG("DoctorEmulator closeStudy called, page:"+page);

			Properties respPr = new Properties();
			Properties reqPr = new Properties();

			if (lockid != null)
				reqPr.setProperty("IMLockID",lockid);

			String res = Dotcom.getURL(protocol, host, -1, page, null, reqPr, respPr);

			Helper.DEBUG("DoctorEmulator closeStudy result:"+res);

			if (res == null)
				return DoctorEmulatorCloseStudy.RETVAL_CLOSE_FAILED;

			res = res.trim();

			String IMLock = respPr.getProperty("IMLock");

			if ("FAILED".equals(IMLock))
				return DoctorEmulatorCloseStudy.RETVAL_LOCK_PROBLEM;

			if (!("OK".equals(res))) {
				return DoctorEmulatorCloseStudy.RETVAL_CLOSE_FAILED;
			}
			return DoctorEmulatorCloseStudy.RETVAL_OK;
		} catch (Exception e) {
			Helper.ERRORLOG("EXCEPTION:"+Helper.throwable2String(e));
		}

		return DoctorEmulatorCloseStudy.RETVAL_EXCEPTION;
	}

	/**
	 * Update report
	 * file fields: int0_text, int0_note
	 *
	 * @return
	 *  0 - OK
	 *  2 - locked by other
	 *  3 - wrong post data
	 *  7 - run time error
	 */
	public static int updateReport(String protocol, String host, String studyuid, String typeid, String statid, String fileText, String fileNote, String sopiuid, String sessionid, String lockid) {
		try {
			if (sessionid == null) {
				Helper.ERRORLOG("Problem with session in updateReport, study:"+studyuid+" session:"+sessionid+" lock:"+lockid);
				return DoctorEmulatorUpdateInterpretation.RETVAL_UPDATE_FAILED;
			}

			String page = "/cases/putrep.jsp?sessionid="+sessionid;

			Helper.DEBUG("DoctorEmulator updateReport called, page:"+page);

			Properties respPr = new Properties();
			Properties reqPr = new Properties();

			if (lockid != null)
				reqPr.setProperty("IMLockID",lockid);

			// parameter type 0: plain value, 1: file upload
			MultipartRequest mpr = new MultipartRequest();
			mpr.addParam("study", studyuid, 0);
			mpr.addParam("unlock", "false", 0);

			mpr.addParam("int0_typeid", typeid, 0);
			mpr.addParam("int0_statid", statid, 0);

			if (sopiuid != null)
				mpr.addParam("int0_sopiuid", sopiuid, 0);

			// A file part is added only when its path names an existing file, so a missing text or
			// note file is left out of the upload without any error.
			if (fileText != null && (new File(fileText)).exists())
				mpr.addParam("int0_text", fileText, 1);
            if (fileNote != null && (new File(fileNote)).exists())
				mpr.addParam("int0_note", fileNote, 1);

			String res = Dotcom.getMultipartURL(new HttpSettings(protocol, host, -1), page, mpr, reqPr, respPr);

			Helper.DEBUG("DoctorEmulator updateReport result:"+res);

			if (res == null)
				return DoctorEmulatorUpdateInterpretation.RETVAL_UPDATE_FAILED;

			// Success is recognised only by a body starting with int0_sopiuid=. The lock answer is
			// consulted only when that prefix is missing, and any other body counts as an update
			// failure.
			if (res.trim().startsWith("int0_sopiuid="))
				return DoctorEmulatorUpdateInterpretation.RETVAL_OK;

			String IMLock = respPr.getProperty("IMLock");

			if ("FAILED".equals(IMLock))
				return DoctorEmulatorUpdateInterpretation.RETVAL_LOCK_PROBLEM;

			return DoctorEmulatorUpdateInterpretation.RETVAL_UPDATE_FAILED;
		} catch (Exception e) {
			Helper.ERRORLOG("EXCEPTION:"+Helper.throwable2String(e));
		}

		return DoctorEmulatorUpdateInterpretation.RETVAL_EXCEPTION;
	}

	public static int checkReportField(String protocol, String host, String studyuid, int row, int col, String exp, String sessionid) {
		try {
			String page = "/iface/report.jsp?cStudy="+studyuid+"&sessionid="+sessionid;

			Helper.DEBUG("DoctorEmulator checkReportField called, page:"+page);

			String res = Dotcom.getURL(protocol, host, -1, page, null, null, null);

			Helper.DEBUG("DoctorEmulator checkReportField result:"+res);

			if (res == null)
				return DoctorEmulatorCheckReportField.RETVAL_NO_REPORT;

			res = res.trim();

			Helper.writeTextFile("/home/medsrv/tmp/dremuCheckRep.txt", res);

			// Counts only lines starting with Report or Addendum, so row 0 is the first such line
			// whatever comes before it.
			int aktrow = 0;

			StringTokenizer tk = new StringTokenizer(res,"\n");
			while (tk.hasMoreTokens()) {
				String line = (tk.nextToken()).trim();
				// A #RESULT: line other than OK aborts the check; an OK one is skipped and does
				// not count as a row.
				if (line.startsWith("#RESULT:")) {
					String result = line.substring(8);
					if (result == null || !("OK".equals(result.trim())))
						return DoctorEmulatorCheckReportField.RETVAL_CHECK_FAILED;
					continue;
				}
				if (!(line.startsWith("Report") || line.startsWith("Addendum")))
					continue;
				if (aktrow == row) {
					int aktcol = 0;
					// The limit -1 keeps trailing empty fields, so a line ending in a tab still
					// has its last, empty column. For row 1 and col 2, the third tab-separated
					// field of the second Report or Addendum line is compared with exp,
					// case-sensitively.
					for (String field : line.split("\t", -1)) {
						if (aktcol == col) {
							if (field != null && field.equals(exp))
								return DoctorEmulatorCheckReportField.RETVAL_OK;
							else
								return DoctorEmulatorCheckReportField.RETVAL_NOT_EQUAL;
						}
						aktcol++;
					}
					// The requested row exists but has fewer than col+1 fields.
					return DoctorEmulatorCheckReportField.RETVAL_NO_SUCH_FIELD;
				}
				aktrow++;
			}

		} catch (Exception e) {
			Helper.ERRORLOG("EXCEPTION:"+Helper.throwable2String(e));
			return DoctorEmulatorCheckReportField.RETVAL_EXCEPTION;
		}
		// Reached when the answer holds fewer than row+1 Report or Addendum lines.
		return DoctorEmulatorCheckReportField.RETVAL_INT_NOT_EXISTS;
	}

	/**
	 * @return
	 * 		0 - study changed
         	1 - no change reported
         	4 - empty result or runtime error
	 */
	public static int isStudyChanged(String protocol, String host, String studyuid, String sessionid, String lockid, String viewsessionid) {
		try {
			String page = "/cases/activitysign.jsp?ViewSessionID="+viewsessionid+"&sessionid="+sessionid;

			Helper.DEBUG("DoctorEmulator isStudyChanged called, page:"+page);

			Properties respPr = new Properties();
            Properties reqPr = new Properties();

            if (lockid != null)
				reqPr.setProperty("IMLockID",lockid);

			String res = Dotcom.getURL(protocol, host, -1, page, null, reqPr, respPr);

			Helper.DEBUG("DoctorEmulator isStudyChanged result:"+res);

			// A whitespace-only answer is treated the same as no answer.
			if (res == null || "".equals(res.trim()))
				return DoctorEmulatorIsStudyChanged.RETVAL_NO_ANSWER;

			res = res.trim();

			Helper.writeTextFile("/home/medsrv/tmp/dremuActivitySign.txt", res);

			StringTokenizer tk = new StringTokenizer(res,"\n");
			while (tk.hasMoreTokens()) {
				String line = (tk.nextToken()).trim();
				// Any line starting with "# Changed:" marks a change, whatever follows it; a
				// non-empty answer without such a line counts as unchanged.
				if (line.startsWith("# Changed:"))
					return DoctorEmulatorIsStudyChanged.RETVAL_CHANGED;
			}

			return DoctorEmulatorIsStudyChanged.RETVAL_NOT_CHANGED;

		} catch (Exception e) {
			Helper.ERRORLOG("EXCEPTION:"+Helper.throwable2String(e));
			return DoctorEmulatorIsStudyChanged.RETVAL_NO_ANSWER;
		}
	}


}
