/*
 * Walks the uid list once, querying the study table for each uid in turn and skipping uids with no
 * row; DBLayoutDataSource closes each row's statement before asking for the next one. getValue
 * then formats the current row's columns for the page, and no field is editable.
 */
package mellevex.layout.datasource;

import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.imsession.IMSession;
import mellevex.layout.datasource.pointer.FieldPointer;
import mellevex.types.IMType;
import mellevex.util.Helper;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.List;

/**
 * The studies of a notification: a row per study of allregs in the study table. Object "study"
 * has PNAME (as the PN type shows it), MODALITY, MAINST and LINK (to the study, only with the
 * open right "O"), HTML-encoded.
 */
public class NotifyDataSource extends DBLayoutDataSource {

    private final IMSession m_ims;
    private final String m_allregpath;
    private final String m_listname;
    private final Iterator<String> m_uids;
    private final String m_rights;

    public NotifyDataSource(IMSession ims, String allregpath, String listname,
        List<String> allregs, String rights) {
        m_ims = ims;
        m_allregpath = allregpath;
        m_listname = listname;
        // nextRow consumes the iterator, so the source can be walked only once.
        m_uids = allregs.iterator();
        m_rights = rights;
    }

    protected ResultSet nextRow() throws SQLException {
        while (m_uids.hasNext()) {
            PreparedStatement ps = IMEnv.getDB().prepareStatement(
                "select STYIUID,PNAME,MODALITY,MAINST from " + IMEnvBase.getEnv("STUDYTBL") +
                " where STYIUID=?");
            ps.setString(1, m_uids.next());
            ResultSet rs = ps.executeQuery();
            // For a uid with no row, the statement is closed and the loop moves on; a returned
            // result set stays open until the next call of next.
            if (rs.next()) {
                return rs;
            }
            ps.close();
        }
        return null;
    }

    public String getValue(FieldPointer fp) {
        // Fields of any object but study give null, which LayoutRoot shows as an empty cell.
        if (!"study".equals(fp.getObject())) {
            return null;
        }
        if ("PNAME".equals(fp.getField())) {
            return Helper.htmlEncode(IMType.getTypeFor("PN").displayText(getColumn("PNAME")), false);
        }
        if ("LINK".equals(fp.getField())) {
            // Without the O right, including when rights is null, the cell is empty instead of a
            // link.
            if (m_rights == null || m_rights.indexOf('O') == -1) {
                return "";
            }
            // Opens the study in the list it was found on.
            String url = "http://" + m_ims.http_server + "/study?list=" +
                Helper.URLEncode(m_allregpath) + "&uid=" + Helper.URLEncode(getColumn("STYIUID"));
            return "<a href=\"" + Helper.htmlEncode(url, true) + "\" title=\"" +
                Helper.htmlEncode(m_listname, true) + "\">Open</a>";
        }
        // Any other field name is read as a column of the current row; getColumn returns null for
        // a column the query did not select.
        return Helper.htmlEncode(getColumn(fp.getField()), false);
    }

    public String getFormInputName(FieldPointer fp) {
        return fp.getObject() + "." + fp.getField();
    }

    public boolean isEditable(FieldPointer fp) {
        return false;
    }
}
