package mellevex.dotcom;

import mellevex.exception.IMException;
import mellevex.http.IMRemoteHttpCommand;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.taskd.IMScriptContext;
import mellevex.util.Helper;
import mellevex.util.LockMgr;
import mellevex.util.MultipartRequest;
import mellevex.util.RepositoryHandler;

import java.io.File;
import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * This class manages synchronization tasks between the parent server and the wlmserver.
 *
 */
public class StudySynchronizer
{
  // Synchronized tables with their unique attribute, as "table:attribute"
  public static final String[] TableNameWithUniqAttr =
      {"Dcstudy:FOLDER",
       "Dcobject:FNAME",
       "Dcreport:SOPIUID" };

  /**
   * Shared by all threads; the lock key is the study id, so syncs of different studies do not
   * block each other.
   */
  static LockMgr lm = new LockMgr();
  /**
   * Lock wait in milliseconds. It is reread from the config on every sync and keeps its previous
   * value if parsing fails.
   */
  static int m_timeout = 1000;

  static void calcTimeout()
  {
    try
    {
      m_timeout = Integer.parseInt(IMEnv.getConfigProperty(IMEnvBase.getEnv("CONF") + "/dotcom.cfg",
              "SyncStudyTimeout", "1000"));
    }
    catch (Throwable t)
    {
      // don't matter
    }
  }


 /**
  * This methods sends MultipartRequest to the specified host.
  *
  * @param syncId the id of the destination host
  * @param request request to send
  *
  * @throws SQLException
  * @throws IOException
  * @throws IMException
  */
  public static void sendMprToHost(String syncId, MultipartRequest request)
      throws SQLException, IOException, IMException
  {
    // ----- Determine connection parameters -----
    PreparedStatement select = IMEnv.getDB().prepareStatement(
        "select HOST, PROTOCOL from " + IMEnvBase.getEnv("TARGETTBL") +
        " where ID=?");
    // syncId selects the row in the target table that gives the host and protocol; "S" means
    // HTTPS.
    select.setString(1, syncId);
    ResultSet rs = select.executeQuery();

    if (rs.next())
    {
      String host = rs.getString("HOST");
      boolean secure = "S".equals(rs.getString("PROTOCOL"));
      select.close();

      String sProtocol = (secure) ? "https" : "http";
      String sPort = (secure) ? IMEnvBase.getEnv("HTTPS_PORT") :  IMEnvBase.getEnv("HTTP_PORT");
      int port = -1;
      try
      {
        // If the port variable is not a number, port stays -1.
        port = Integer.parseInt(sPort);
      }
      catch (Throwable t)
      {
        // don't matter
      }

      Properties response = new Properties();
      String remoteCommand = "/dotcom/syncStudy.jsp";

      // Send the MPR
      Properties reqHeaders = new Properties();
      reqHeaders.setProperty("Content-Type", request.getContentType());

      IMRemoteHttpCommand cmd = new IMRemoteHttpCommand(sProtocol, host, port, remoteCommand);
      // 120000 ms is a two-minute limit for the whole upload.
      cmd.setTimeout(120000L);
      String resStr = cmd.call(request.getMultipartBody(), reqHeaders, response);
      int status = 0;
      try
      {
        // Status 0 means no numeric response code came back, which is treated as a connection
        // failure.
        status = Integer.parseInt(response.getProperty("HTTP_RESPONSE_CODE"));
      }
      catch (Throwable t)
      {
        // don't matter
      }
      if (status == 0)
      {
        throw new IMException("Can't connect to reference server"
            + " http status code :" + status);
      }
      else if (status != 200)
      {
        throw new IMException(response.getProperty("HTTP_RESPONSE_MESSAGE", ""));
      }
      // Even with HTTP 200, the body must contain "OK" or the sync counts as failed.
      if (resStr.indexOf("OK") == -1)
      {
        throw new IMException("Database Only server failed");
      }
    }
    else
    {
      select.close();
      throw new IMException("Device " + syncId + " is not found in the devices table");
    }
  }

 /**
  * This methods fills the MultipartRequest with the needed parameters.
  *
  * @param StudyId the id of the study which needs to be sync.
  * @param uniqDirtyObjects SOPIUIDs of the objects to send, or null to send all of them
  *
  * @throws SQLException
  *
  */
  private static MultipartRequest makeRequest(String StudyId,String [] uniqDirtyObjects) throws SQLException
  {
    MultipartRequest request = new MultipartRequest();
    request.addParam("cStudy", StudyId, 0);

    // dynamically extract the data from the db and send them
    int normalTables = 0;
    // Table parameters are numbered by normalTables, not i, so skipped tables leave no gap. With
    // an empty dirty list only Dcstudy is sent, as index 0, and cNumTables is 1.
    for (int i = 0; i < StudySynchronizer.TableNameWithUniqAttr.length; ++i)
    {
      String tableName = StudySynchronizer.TableNameWithUniqAttr[i].split(":")[0];
      String uniqAttr = StudySynchronizer.TableNameWithUniqAttr[i].split(":")[1];

		  boolean sendThis = true;
      String[] boundUniqs = null;
      // Dcreport links to its study through SRCSTUDY; the other tables use STYIUID.
      String StudyAttrName = "Dcreport".equals(tableName) ? "SRCSTUDY" : "STYIUID";
			StringBuffer query = new StringBuffer(1024);
     	query.append("select * from ");
			query.append(tableName);
			query.append(" where ");
			query.append(StudyAttrName);
			query.append(" = ?");

			// restrict to the given objects
			if(uniqDirtyObjects!=null){

				// Only add the uniqDirtyObjects if the table isn't Dcstudy
				if( ! "Dcstudy".equals(tableName)){

					// if 0 uniqDirties to send
					if(uniqDirtyObjects.length==0){
						// An empty dirty list skips every table except Dcstudy, so the receiver
						// gets only the study row.
						sendThis=false;

					// if some existing uniqDirty to send
					}else{

						if( "Dcobject".equals(tableName)||
								"Dcreport".equals(tableName)){
							// The SOPIUIDs come from Dcobject, so Dcreport rows are sent only when
							// their SOPIUID is in the same dirty list.
							query.append(" and SOPIUID ");
							query.append(createSOPIUIDWhereClausePart(uniqDirtyObjects));
							boundUniqs = uniqDirtyObjects;
						}
					}
				}
  		}

      if (sendThis)
      {
        ResultSet drs;
        int rows = 0;
        StringBuffer values = new StringBuffer(1024);
        StringBuffer uniqValues = new StringBuffer(2048);
        Helper.DEBUG("StudySynchronizer Sending Query: "+query.toString());
        PreparedStatement select = IMEnv.getDB().prepareStatement(query.toString());
        // Parameter 1 is always the study id; the SOPIUID placeholders start at 2, in array order.
        select.setString(1, StudyId);
        if (boundUniqs != null)
        {
          setSOPIUIDParams(select, 2, boundUniqs);
        }
        drs = select.executeQuery();
        ResultSetMetaData rsMetaData = drs.getMetaData();
        // create field names
        int nCol = rsMetaData.getColumnCount();
        StringBuffer fieldList = new StringBuffer(1024);
        int ID_index = -1; int DIRTY_index = -1;
        for (int j = 1; j <= nCol; ++j)
        {
          String fieldName = rsMetaData.getColumnName(j);
          if (fieldName.equals("DIRTY")) DIRTY_index = j;
          // The row id column ("ID" or the table name plus "ID") is left out of both fields and
          // values, so the receiver assigns its own id.
          if (fieldName.equals("ID") || fieldName.equals(tableName + "ID")) {
						ID_index = j;
          }
          else
          {
            fieldList.append(",").append(fieldName);
          }
        }
        while (drs.next())
        {
          // create new record values
          StringBuffer recs = new StringBuffer(1024);
          for (int j = 1; j <= nCol; ++j)
          {
            if (j != ID_index)
            {
							// getString must come before wasNull, because wasNull reports on the
							// last column read.
							String val = drs.getString(j);
							// Rows always arrive at the receiver marked dirty; a NULL DIRTY column
							// is still sent as null.
							if (j == DIRTY_index) val = "1";	// modify dirty fields
              if (
                  rsMetaData.getColumnClassName(j).equals("java.lang.String")
                  &&
                  !drs.wasNull())
              {
                // Only String columns are quoted and escaped; other values are written raw, and
                // NULLs become the literal null.
                recs.append(",'").append(Helper.sqlEncode(val)).append("'");
              }
              else
              {
                if (!drs.wasNull())
                {
                  recs.append(",").append(val);
                }
                else
                {
                  recs.append(",").append("null");
                }
              }
            }
          }
          // One line per row. The uniq value lines and value lines stay in the same order, so line
          // n of each describes the same row.
          uniqValues.append("\n").append(drs.getString(uniqAttr));
          // substring(1) drops the leading comma; fieldList uses the same column order and skips
          // the same id column, so values line up with fields.
          values.append("\n").append(recs.toString().substring(1));
          ++rows;
        }
        select.close();
        Helper.DEBUG("StudySynchronizer fields: " + fieldList.toString().substring(1));

        request.addParam("cTableName" + normalTables, tableName, 0);
        request.addParam("cTableRows" + normalTables, "" + rows, 0);
        request.addParam("cUniqAttr" + normalTables, uniqAttr, 0);
        request.addParam("cFields" + normalTables, fieldList.toString().substring(1), 0);

        if (rows > 0)
        {
          Helper.DEBUG("StudySynchronizer Uniqvalues: " + uniqValues.toString().substring(1));
          Helper.DEBUG("StudySynchronizer values: " + values.toString().substring(1));

          request.addParam("cUniqValues" + normalTables, uniqValues.toString().substring(1), 0);
          request.addParam("cValues" + normalTables, values.toString().substring(1), 0);
        }
        else
        {
          request.addParam("cUniqValues" + normalTables, "", 0);
          request.addParam("cValues" + normalTables, "", 0);
        }
        ++normalTables;
      }
      else
      {
        Helper.DEBUG("Not sending table "+tableName+" for study: "+StudyId);
      }
    }

    request.addParam("cNumTables", "" + normalTables, 0);

    return request;
  }

  /**
  * This method synchronizes all study data after it has been corrected.
  * The DIRTY flags of the sent objects are cleared before sending; if sending
  * fails, an IMException is generated and the DIRTY flags are set again.
  * During this update no other thread can use this method for the same study.
  * If the synchronization lock for the study can't be acquired within the
  * configured SyncStudyTimeout, an IMException is generated.
  *
  * @param syncId
  * @param studyId
  * @param forced
  *
  * @throws SQLException
  * @throws IMException
  */
  public static void syncQuery(String syncId, String studyId, boolean forced, boolean sendEmpty, String sNumSources)
      throws SQLException, IMException
  {
    // Reads SyncStudyTimeout, with a default of 1000 ms, before taking the lock.
    calcTimeout();

    // Only one sync per study runs at a time; a caller that can't get the lock in m_timeout ms
    // fails rather than waiting longer.
    if (!lm.lock(studyId, m_timeout))
    {
      throw new IMException("Can't get synchronization lock for study " + studyId + " [" + m_timeout + " ms]");
    }
    long cur = System.currentTimeMillis();

    IMEnv.debugLog("Dotcom::syncQuery()");

    MultipartRequest request = null;
  	String[] uniqDirties=null;

    try
    {
    // A forced sync clears DIRTY on every Dcobject row of the study and sends all tables in full.
    if (forced) // lets send the whole study
    {
			// clear the DIRTY records
		  setOrRemoveDirtyFlags(studyId, null, false);

      request = makeRequest(studyId, null);
    }
    else // lets send all unsynchronized data
    {
      // Dirty objects are read and their flags cleared before the request is built. Rows marked
      // dirty after this read are not in this request and keep their flag.
      uniqDirties=getDirtyObjects(studyId);

      // send if there are dirty objects, or if an empty sync was requested
      if (uniqDirties.length !=0 || sendEmpty)
      {
				// clear the DIRTY records
			  setOrRemoveDirtyFlags(studyId, uniqDirties, false);
	      request = makeRequest(studyId, uniqDirties);
  		}
    }

      // request stays null when nothing is dirty and no empty sync was asked for; then nothing is
      // sent.
      if (request != null)
      {
        if (forced)
        {
          request.addParam("cForced", "yes", 0);
        }

        if (sNumSources != null)
        {
          request.addParam("cNumSources", sNumSources, 0);
        }

        // the boundary includes the studyId
        request.setBoundary("--[" + studyId + "]--");

        String filename = RepositoryHandler.getLocation( RepositoryHandler.DATA, studyId) + "/.info/doAutoRetrieve";

        //if an autoretrieve will be started on the child dotcom the doAutoRetrieve flag file will be added
        File file = new File(filename);
        // The flag file is removed before sending, so a failed send does not bring it back.
        if (file.exists())
        {
          request.addParam("cAutoRetrieve", "true", 0);
          //remove the flag file
          file.delete();
        }

        sendMprToHost(syncId, request);
      }
      IMEnv.debugLog("Dotcom::syncQuery take: " + (System.currentTimeMillis() - cur));
    }
    catch(Exception e){
      Helper.ERRORLOG("StudySynchronizer.syncQuery", "EXCEPTION: " + Helper.throwable2String(e));
			//reset the DIRTY records if resend needed if failed sending
      if (forced)
      {
          // Restores DIRTY on the same set of objects that was cleared above, so a later sync
          // sends them again.
          setOrRemoveDirtyFlags(studyId, null, true);
      }
      else if (uniqDirties!=null)
      {
        setOrRemoveDirtyFlags(studyId, uniqDirties, true);
      }
      // Any failure reaches the caller as an IMException holding the original exception text.
      throw new IMException(e.toString());
    }
    finally
    {
      // Releases the per-study lock so other threads waiting in lm.lock can proceed.
      lm.release(studyId);
    }


  }

  // builds " IN (?,?,...)" with one placeholder per given object
  private static String createSOPIUIDWhereClausePart(String[] uniqDirties){
    // One placeholder per value; for example, 3 values give " IN (?,?,?)". An empty array would
    // produce invalid SQL, and both callers skip that case.
    String retstr = " IN (";
    for (int i = 0; i < uniqDirties.length; i++)
      retstr += "?,";
    retstr =  retstr.substring(0, retstr.length() - 1);
    retstr += ")";
    return retstr;
  }

  // binds the values for the placeholders of createSOPIUIDWhereClausePart
  private static void setSOPIUIDParams(PreparedStatement stmt, int firstIndex, String[] uniqDirties) throws SQLException
  {
    for (int i = 0; i < uniqDirties.length; i++)
      stmt.setString(firstIndex + i, uniqDirties[i]);
  }

  /**
  * This method sets or removes the DIRTY flags of the whole study
  * or the given uniqDirties (that is SOPIUID list= Unique list of DICOM objects).
  *
  * @param studyId
  * @param uniqDirties unique id list of DICOM objects
  * @param setFlag
  *
  */
  private static void setOrRemoveDirtyFlags(String studyId, String[] uniqDirties, boolean setFlag)
  {
		// An empty list means there is nothing to change; null means the whole study.
		if(uniqDirties!=null&&uniqDirties.length==0){
			return;
		}
		try{
			// Only Dcobject rows carry the DIRTY flag touched here.
			String query = "update Dcobject set DIRTY=" + (setFlag ? 1 : 0) +
                    " where STYIUID = ?";

			if (uniqDirties != null)
			{
        query += " and SOPIUID " + createSOPIUIDWhereClausePart(uniqDirties);
			}

			PreparedStatement stmt = IMEnv.getDB().prepareStatement(query);
			stmt.setString(1, studyId);
			if (uniqDirties != null)
			{
        setSOPIUIDParams(stmt, 2, uniqDirties);
			}

			stmt.executeUpdate();
			stmt.close();
    }
   	catch (SQLException sql) {
      // SQL errors are logged and swallowed, so a failed flag update does not stop the sync.
      Helper.ERRORLOG("StudySynchronizer.setOrRemoveDirtyFlags", "EXCEPTION: " + Helper.throwable2String(sql));
    }
  }

  /**
  * This method gets the DIRTY flagged objects from Dcobject table of the whole study.
  *
  * @param studyId
  *
 	* @return array, with all flagged objecs (by id list)
  *
  */
  private static String[] getDirtyObjects(String studyId)
  {
    try
    {
			ResultSet rs;
			String dirtyObjectsQuery="select SOPIUID from Dcobject where STYIUID = ? AND DIRTY=1";
			PreparedStatement stmt = IMEnv.getDB().prepareStatement(dirtyObjectsQuery);
			stmt.setString(1, studyId);
			// we create new resultset to objects in this study
			rs = stmt.executeQuery();
			List<String> idList = new ArrayList<String>();
      Helper.DEBUG("getDirtyObjects query: "+dirtyObjectsQuery);
			while(rs.next()){
				String id = rs.getString(1);
	      Helper.DEBUG("getDirtyObjects SOPIUID: "+id);
				// Rows with a null SOPIUID are left out of the list.
				if(id!=null){
					idList.add(id);
				}
			}
			stmt.close();

			return idList.toArray(new String[0]);
    }
   	catch (SQLException sql) {
      Helper.ERRORLOG("StudySynchronizer.getDirtyObjects", "EXCEPTION: " + Helper.throwable2String(sql));
    }
    // Returns null, not an empty array, when the query fails.
    return null;
 	}


  /**
  * This method synchronizes all study data after it has been corrected.
  * Same as syncQuery without sending empty data.
  * @see mellevex.dotcom.StudySynchronizer.syncQuery()
  *
  * @param dct The JobContext of the caller task.
  * @param studyId
  * @param forced
  */
  public static void startTask(IMScriptContext dct, String studyId, boolean forced)
  {
    StudySynchronizer.startTask(dct, studyId, forced, false);
  }

  /**
  * This method synchronizes all study data after it has been corrected.
  * It starts a new synch task to do the synchronization in the background.
  *
  * @see mellevex.dotcom.StudySynchronizer.syncQuery()
  *
  * @param dct The JobContext of the caller task.
  * @param studyId
  * @param forced
  * @param sendEmpty Should we send the whole study if there is nothing to synchronize?
  */
  public static void startTask(IMScriptContext dct, String studyId, boolean forced, boolean sendEmpty)
  {
    StudySynchronizer.startTask(dct, studyId, forced, sendEmpty, null);
  }


 /**
  * This method synchronizes all study data after it has been corrected.
  * It starts a new synch task to do the synchronization in the background.
  *
  * @see mellevex.dotcom.StudySynchronizer.syncQuery()
  *
  * @param dct The JobContext of the caller task.
  * @param studyId
  * @param forced
  * @param sendEmpty Should we send the whole study if there is nothing to synchronize?
  * @param numSources sources, where we synchronize reports.
  */
  public static void startTask(IMScriptContext dct, String studyId, boolean forced, boolean sendEmpty, String numSources)
  {
    try
    {
      // Background sync tasks are created only on a parent DB-only server; otherwise this method
      // does nothing.
      if (DotcomConfig.isParentDbOnly())
      {
        String javaPackageName = IMEnvBase.getEnv("DOTCOM_HOME");
        // The task package is the last path segment of DOTCOM_HOME; for example, "/x/dotcom" gives
        // "dotcom.StudySynchronizerTask".
        int i = javaPackageName.lastIndexOf('/');
        if (i != -1)
        {
          javaPackageName = javaPackageName.substring(i +1);
        }
        StringBuffer cmd = new StringBuffer();
        cmd.append(javaPackageName).append(".StudySynchronizerTask");
        // -f forced, -y send empty, -s study id, -n number of sources; the values are wrapped in
        // double quotes.
        if (forced) cmd.append(" -f");
        if (sendEmpty) cmd.append(" -y");
        cmd.append(" -s\"").append(studyId).append("\"");
        if (numSources != null) cmd.append(" -n\"").append(numSources).append("\"");
        if (dct == null)
        {
          // Without a caller context, a new job is created to own the child task.
          dct = new IMScriptContext(new IMScriptContext.JobInfo(null,
                                                        "Synchronize study data to worklist server"));
        }
        dct.createChildTask("STUDY_SYNCHRONIZER",
                            cmd.toString(),
                            "class");
      }
    }
    catch (IMException e)
    {
      IMEnv.debugLog(e.toString());
    }
  }

  /**
  * This method synchronizes all study data after it has been corrected.
  * Same as syncQuery without sending empty data.
  * @see mellevex.dotcom.StudySynchronizer.syncQuery();
  *
  * It tries to do the synchronization directly.
  * If it fails, it starts a new synch task to do the synchronization in the background.
  *
  * @param dct The JobContext of the caller task.
  * @param studyId
  * @param forced
  */
  public static void runTask(IMScriptContext dct, String studyId, boolean forced)
  {
    runTask(dct, studyId, forced, false);
  }

  /**
  * This method synchronizes all study data after it has been corrected.
  * It tries to do the synchronization directly.
  * If it fails, it starts a new synch task to do the synchronization in the background.
  *
  * @see mellevex.dotcom.StudySynchronizer.syncQuery()
  *
  * @param dct The JobContext of the caller task.
  * @param studyId
  * @param forced
  * @param sendEmpty Should we send the whole study if there is nothing to synchronize?
  */
  public static void runTask(IMScriptContext dct, String studyId, boolean forced, boolean sendEmpty)
  {
    try
    {
      if (DotcomConfig.isParentDbOnly())
      {
        try
        {
          // Syncs directly with this server's own parent entry; the return skips the background
          // task on success.
          StudySynchronizer.syncQuery(DotcomConfig.selfParent(), studyId, forced, sendEmpty, null);
          return;
        }
        catch (Throwable e)
        {
          // Any failure, lock timeout included, is only logged here; the background task then
          // retries.
          Helper.DEBUG("StudySynchronizer.runTask", Helper.throwable2String(e));
        }
      }
    }
    catch (IMException e)
    {
      IMEnv.debugLog(e.toString());
    }
    // Reached after a failed direct sync, and also when this is not a DB-only server, in which
    // case startTask does nothing.
    startTask(dct, studyId, forced, sendEmpty);
  }
}
