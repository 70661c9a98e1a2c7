package mellevex.actions;

import mellevex.exception.IMException;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.imsession.IMSession;
import mellevex.util.IMProperties;

import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * An action on a user's list, run by checkAction on the studies new on the list. Its settings and
 * the studies it has handled (DONE) are kept in LIST.getExtension() beside the user's filters.
 */
public abstract class DcAction {

    protected String m_user;
    protected String m_list;
    protected IMProperties m_prop = new IMProperties();
    protected boolean m_isGroupAction;
    private String m_group;

    public abstract void printParamInput(IMSession ims) throws IOException;

    public abstract void processParamInput(Map<String, String[]> params, IMSession ims);

    public abstract String getExtension();

    public abstract String getName();

    /**
     * Runs the action on the studies of the space-separated list.
     */
    public abstract void runActions(IMSession ims, String studyiuidlist) throws IOException;

    public abstract String getFID();

    /**
     * The action of user's list, run for the list of that name of group (without "#") when group
     * is not null. Reads the action's rec file.
     */
    public void setGroupList(String user, String list, String group) {
        m_user = user;
        m_list = list;
        m_group = group;
        m_isGroupAction = group != null;
        m_prop = new IMProperties();
        m_prop.recRead(getFilters(m_user) + m_list + "." + getExtension());
    }

    /**
     * The list is the filter LIST.rec of the user (of the group for a group action) and the
     * user's .access.rec when present: COLUMN=value lines of the study table that must all hold.
     */
    public void checkAction(IMSession ims) throws IOException, SQLException, IMException {
        IMProperties filter = new IMProperties();
        String owner = m_isGroupAction ? "#" + m_group : m_user;
        if (!filter.recRead(getFilters(owner) + m_list + ".rec")) {
            throw new IMException("no list " + m_list + " of " + owner);
        }
        filter.recRead(getFilters(m_user) + ".access.rec");

        String query = "select STYIUID from " + IMEnvBase.getEnv("STUDYTBL") + " where 1=1";
        List<String> columns = new ArrayList<String>(filter.stringPropertyNames());
        for (String column : columns) {
            query += " and " + column + "=?";
        }
        PreparedStatement ps = IMEnv.getDB().prepareStatement(query);
        for (int i = 0; i < columns.size(); i++) {
            ps.setString(i + 1, filter.getProperty(columns.get(i)));
        }
        ResultSet rs = ps.executeQuery();
        String done = m_prop.getProperty("DONE", "");
        String uids = "";
        while (rs.next()) {
            String uid = rs.getString("STYIUID");
            if ((" " + done + " " + uids + " ").indexOf(" " + uid + " ") == -1) {
                uids = (uids + " " + uid).trim();
            }
        }
        ps.close();
        if (uids.length() > 0) {
            runActions(ims, uids);
            m_prop.setProperty("DONE", (done + " " + uids).trim());
            m_prop.recWrite(getFilters(m_user) + m_list + "." + getExtension());
        }
    }

    private static String getFilters(String user) {
        return IMEnvBase.getEnv("USERS_DATA") + "/" + user + "/filters/";
    }
}
