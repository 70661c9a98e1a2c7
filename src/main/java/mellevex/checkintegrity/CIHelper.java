package mellevex.checkintegrity;

import java.sql.PreparedStatement;
import java.sql.SQLException;

import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;

/**
 * Repairs of the study table made by the integrity check.
 */
public class CIHelper
{
	public static void setStudyTableEntryDeleted(String uid, boolean deleted) throws SQLException
	{
		PreparedStatement ps = IMEnv.getDB().prepareStatement(
		    "update " + IMEnvBase.getEnv("STUDYTBL") + " set Dcstudy_D=? where STYIUID=?");
		ps.setString(1, deleted ? "yes" : "no");
		ps.setString(2, uid);
		ps.executeUpdate();
		ps.close();
	}

	/**
	 * A row for a study folder that holds no files, so the study is known to the table.
	 */
	public static void createPlaceholderEntry(String uid, String sourceStudy, boolean deleted) throws SQLException
	{
		PreparedStatement ps = IMEnv.getDB().prepareStatement(
		    "insert into " + IMEnvBase.getEnv("STUDYTBL") + " (STYIUID, FOLDER, SRCSTUDY, Dcstudy_D) values (?,?,?,?)");
		ps.setString(1, uid);
		ps.setString(2, uid);
		ps.setString(3, sourceStudy);
		ps.setString(4, deleted ? "yes" : "no");
		ps.executeUpdate();
		ps.close();
	}
}
