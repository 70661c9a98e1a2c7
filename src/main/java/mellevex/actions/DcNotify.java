/*
 * Sends notification mail listing new studies on a user's or a group's list, and shows or stores
 * the notify address as a form parameter. runActions checks the license and resolves the rights,
 * looks up each study UID in Dcstudy, and builds a boxed plain-text message. It renders the HTML
 * part from the "notify" system layout through a NotifyDataSource, then mails either the single
 * user or each member of the group through sendMail. An m_user starting with "#" names a group by
 * the rest of the string. That prefix chooses the branch in printParamInput and runActions, and it
 * changes which address and rights apply.
 */
package mellevex.actions;

import mellevex.http.tabs.TabBean;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.imsession.IMSession;
import mellevex.layout.LayoutPart;
import mellevex.layout.LayoutRoot;
import mellevex.layout.cache.LayoutCache;
import mellevex.layout.datasource.NotifyDataSource;
import mellevex.types.IMType;
import mellevex.types.flag.IMTypeur;
import mellevex.util.Helper;
import mellevex.util.LocalizedMessage;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

public class DcNotify extends DcAction {

    // Sending mail.
    public static int sendMail(IMSession ims, String toAddress,
        String fromAddress, String subject, String message_text,
        String message_html, String filename)
        throws IOException, InterruptedException {
        // Each header value is forced onto one line before it is built into the header. A CR or LF
        // in an address or subject therefore cannot begin an extra header line.
        toAddress = singleLine(toAddress);
        fromAddress = singleLine(fromAddress);
        subject = singleLine(subject);
        String mailContentId;
        String mimeBoundary;
        {
            // The counter value is the base of all three Content-IDs (suffixes _0, _1, _2) and of
            // the MIME boundary. With http_server "h" and counter 7, the boundary is "h.zzz7".
            int i = Helper.getCounter();
            mailContentId = "zzz" + i;
            mimeBoundary = ims.http_server + "." + mailContentId;
        }

        // Builds a multipart/alternative message with the text part first and the HTML part
        // second. Mail readers that handle the alternative type usually show the last part they
        // support. The closing boundary carries the extra "--" that ends the multipart body.
        String header =
            "To: " + toAddress + '\n' +
            "From: " + fromAddress + '\n' +
            "Subject: " + subject + '\n' +
            "Mime-Version: 1.0\n" +
            "Content-ID: <" + mailContentId + "_2@" + ims.http_server + ">\n" +
            "Content-type: multipart/alternative;\n" +
            "      boundary=" + mimeBoundary + "\n" +
            "--" + mimeBoundary + '\n' +
            "Content-ID: <" + mailContentId + "_0@" + ims.http_server + ">\n" +
            "Content-type: text/plain\n" +
            "Content-Description: text\n" +
            "Content-Transfer-Encoding: 8bit\n" +
            '\n' +
            message_text + '\n' +
            "--" + mimeBoundary + '\n' +
            "Content-ID: <" + mailContentId + "_1@" + ims.http_server + ">\n" +
            "Content-type: text/html\n" +
            "Content-Description: html\n" +
            "Content-Transfer-Encoding: 8bit\n" +
            '\n' +
            message_html + '\n' +
            "--" + mimeBoundary + "--\n";

        // A copy of each mail is kept as <filename>.mail in the server's TMP folder. A later mail
        // with the same filename overwrites it.
        Helper.writeTextFile(IMEnvBase.getEnv("TMP") + "/" + filename + ".mail", header);

        // The recipient goes to sendmail as its own argv entry after "--", so neither a shell nor
        // sendmail's option parser reads it.
        String[] command = {
            "/usr/sbin/sendmail", "--", toAddress };
        // A null environment array makes the child process inherit this JVM's environment,
        // including the PATH and mail settings that sendmail reads.
        Process process = Runtime.getRuntime().
            exec(command, null);
        OutputStream outputStream = process.getOutputStream();
        // The whole message, headers included, goes to sendmail on standard input. Closing the
        // stream sends end-of-file, so sendmail stops reading and can exit.
        outputStream.write(header.getBytes());
        outputStream.close();
        // Blocks until sendmail exits. Its exit status is what callers print as the "error code".
        int retval = process.waitFor();
        process.destroy();
        return retval;
    }

    /**
     * Replaces every CR and LF with a space and leaves null as null. For example, "a\r\nb" becomes
     * "a  b", with two spaces.
     */
    private static String singleLine(String value) {
        if (value == null) {
            return null;
        }
        return value.replace('\r', ' ').replace('\n', ' ');
    }

    /**
     * Escapes the five HTML-special characters and maps null to "". For example, <a&'b> becomes
     * &lt;a&amp;&#39;b&gt;. The quote escapes matter because the result goes inside a
     * single-quoted value attribute and into status lines shown on the page.
     */
    private static String escapeHtml(String value) {
        if (value == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * For a group, the table cell lists the IDs of members whose EMAIL is null or has no "@",
     * because runActions sends them no mail. For a single user, it shows a text field prefilled
     * from getAddress.
     */
    public void printParamInput(IMSession ims) throws IOException {
        if (m_user.startsWith("#")) {
            ims.out.
                println("<TR class=BgShadow><TD ALIGN=\"RIGHT\" VALIGN=\"TOP\">" +
                LocalizedMessage.getSimpleMessage(
                    "ACTIONS_NOTIFY_USERS_NO_VALID_EMAIL") +
                ":</TD><TD>");

            try {
                String qrson =
                    "SELECT ID, EMAIL FROM " + IMEnvBase.getEnv("ACCESSTBL") +
                    " WHERE AGROUP=?";
                PreparedStatement ps =
                    IMEnv.getDB().prepareStatement(qrson);
                ps.setString(1, m_user.substring(1));
                ResultSet rson = ps.executeQuery();
                while (rson.next()) {
                    String email = rson.getString("EMAIL");
                    if (email == null) {
                        ims.out.println("&nbsp;" + rson.getString("ID") +
                            "<BR>");
                        continue;
                    }
                    // A null EMAIL was printed and skipped just above, so indexOf is only reached
                    // with a non-null value.
                    if (email.indexOf("@") == -1) {
                        ims.out.println("&nbsp;" + rson.getString("ID") +
                            "<BR>");
                    }
                }
                ps.close();
            } catch (SQLException e) {
                // A database error is written into the table cell. The closing row tags after it
                // are still printed.
                ims.out.print(Helper.throwable2String(e));
            }

            ims.out.println("</TD></TR>");
        } else {
            ims.out.print("<TR class=BgShadow>");
            ims.out.println("<TD align=\"right\">" +
                LocalizedMessage.getSimpleMessage("ACTIONS_NOTIFY_EMAIL") +
                " :</TD><TD><INPUT type=text name=cEmail size=36 value='" +
                escapeHtml(getAddress()) + "'></TD></TR>");
        }
    }

    /**
     * EMAIL is set only when exactly one non-empty cEmail value arrives. An empty or missing field
     * leaves any earlier EMAIL property in place, so the field cannot clear it.
     */
    public void processParamInput(Map<String, String[]> params, IMSession ims) {
        String eml[] = params.get("cEmail");
        if (eml != null && eml.length == 1 && eml[0] != null &&
            !"".equals(eml[0])) {
            m_prop.setProperty("EMAIL", eml[0]);
        }
    }

    public String getExtension() {
        return "ntfy";
    }

    public String getName() {
        return "Notify";
    }

    private String getAddress() {
        // An EMAIL property overrides the database. Otherwise the result has the form "name"
        // <email>, with the name passed through the PN type's display text. No row, an EMAIL
        // without "@" or any error gives "".
        if (m_prop.getProperty("EMAIL") != null) {
            return m_prop.getProperty("EMAIL");
        }
        try (PreparedStatement ps =
                IMEnv.getDB().
                prepareStatement("select ID,USERNAME,EMAIL,RIGHTS from " +
                                 IMEnvBase.getEnv("ACCESSTBL") +
                                 " where ID=?")) {
            ps.setString(1, m_user);
            ResultSet rs = ps.executeQuery();
            if (!rs.next()) {
                return "";
            }
            String em = rs.getString("EMAIL");
            if (em == null || em.indexOf("@") == -1) {
                return "";
            }
            String user = rs.getString("USERNAME");

            String safe_name = IMType.getTypeFor("PN").displayText(user);

            return "\"" + safe_name + "\" <" + em + ">";
        } catch (Throwable t) {
            return "";
        }
    }

    /**
     * Without the license, only a message is printed and nothing is queried or sent. All other
     * failures fall through to the catch at the end and are printed to the page, not thrown.
     */
    public void runActions(IMSession ims, String studyiuidlist)throws IOException{
        if ( ! TabBean.hasLicense(128))
        {
            ims.out.println(
                LocalizedMessage.getSimpleMessage("ACTIONS_NOTIFY_NO_LICENSE") + "....<BR>");
            return;
        }

        try {
            ims.out.println(LocalizedMessage.getSimpleMessage("ACTIONS_NOTIFY_RUNNING_NOTIFY") +
                "....<BR>");

            boolean isGroup = m_user.startsWith("#");
            int study_found = 0;
            String group = "";

            // group is only read in the group branches below. For a non-group action, listnameuser
            // keeps m_user.
            if (isGroup || m_isGroupAction) {
                group = m_user.substring(1);
            }

            // "@system" and groups start from full rights. A single user gets the forced rights
            // derived from their RIGHTS column instead. A user with no row in the access table
            // ends the run silently, with no mail.
            String fullrights = IMTypeur.fullRight();

            if (!"@system".equals(m_user) && !isGroup) {
                PreparedStatement ps =
                    IMEnv.getDB().
                    prepareStatement("select RIGHTS from " +
                                     IMEnvBase.getEnv("ACCESSTBL") +
                                     " where ID=?");
                ps.setString(1, m_user);
                ResultSet rs = ps.executeQuery();
                if (!rs.next()) {
                    ps.close();
                    return;
                }
                fullrights = IMTypeur.applyForcedRights(rs.getString("RIGHTS"));
                ps.close();
            }

            // Resolved before the group check but only used in the single-recipient branch. An
            // empty result there is passed to sendmail as the recipient.
            String address = getAddress();
            String mailsender =
                "\"" + IMEnvBase.getEnv("SHORT_PRODUCT_NAME") +
                " Notification Server\" " +
                IMEnvBase.getEnv("SUPPORT_EMAIL");

            StringBuffer message_text = new StringBuffer("");

            String listnameuser = m_user + "'s " + m_list;
            String allregpath = m_user + "/" + m_list;
            if (isGroup) {
                listnameuser = "the " + group + " group's " + m_list;
            }
            String subject = "Notification";

            message_text.append("There are new studies on " + listnameuser +
                                " list.\n");

            List<String> allregs = new ArrayList<String>();
            // The UID list is split on whitespace. Each token that matches a Dcstudy row adds the
            // UID to allregs and a "name [modality]" line to the text body.
            StringTokenizer st = new StringTokenizer(studyiuidlist);

            while (st.hasMoreTokens()) {
                // Set for every token, whether or not a row matches. A list made only of unknown
                // UIDs still counts as found, and the mail then lists no studies.
                study_found = 1;
                String studyiuid = st.nextToken();
                PreparedStatement ps =
                    IMEnv.getDB().
                    prepareStatement(
                        "select PNAME,STYIUID,MODALITY,MAINST from Dcstudy WHERE STYIUID = ?");
                ps.setString(1, studyiuid);
                ResultSet rs = ps.executeQuery();

                if (rs.next()) {
                    allregs.add(studyiuid);
                    String pname = rs.getString("PNAME");
                    String modality = rs.getString("MODALITY");
                    message_text.append("  " +
                        IMType.getTypeFor("PN").displayText(pname) + " [" +
                        modality + "]\n");
                }
                ps.close();
            }

            // Pads the product line with spaces to 43 characters, then adds "*\n" so it matches
            // the 44-character banner. If the text before padding is 15 characters, 28 spaces are
            // added. Text longer than 43 characters gets no padding, and the closing star moves
            // right.
            StringBuffer tmpcprod = new StringBuffer(45);
            tmpcprod.append("* " + IMEnvBase.getEnv("PRODUCT_NAME") + " (c) server.");
            while (tmpcprod.length() < 43) {
                tmpcprod.append(" ");
            }
            tmpcprod.append("*\n");

            String bodymail = "********************************************\n" +
                "* This is an automated message from your   *\n" +
                tmpcprod +
                "* Do not reply to the message.             *\n" +
                "*                                          *\n" +
                "* Click on one of the hyperlinks below to  *\n" +
                "* review the study information.            *\n" +
                "********************************************\n" + "\n\n" +
                message_text + "\n";

            // Only a "#" group that is not itself a group action mails members one by one. Every
            // other case mails the single resolved address.
            if (isGroup && !m_isGroupAction) {
                String qrson =
                    "SELECT ID, EMAIL, RIGHTS FROM " +
                    IMEnvBase.getEnv("ACCESSTBL") +
                    " WHERE AGROUP=?";
                PreparedStatement ps =
                    IMEnv.getDB().prepareStatement(qrson);
                ps.setString(1, group);
                ResultSet rson = ps.executeQuery();

                while (rson.next()) {
                    String id = rson.getString("ID");
                    // The layout is fetched under the member's regID so it follows that member's
                    // layout setup. The session's own regID is put back right after.
                    String oldID = ims.regID;
                    ims.regID = id;
                    LayoutRoot lst =
                        LayoutCache.
                        getSystemLayout(ims, "notify");
                    ims.regID = oldID;

                    String body =
                        lst.getHtml("", LayoutPart.VIEWING,
                                    new NotifyDataSource(ims, allregpath,
                        listnameuser, allregs,
                        IMTypeur.applyForcedRights(rson.getString("RIGHTS"))));

                    String body_complete = "<HTML><HEAD><TITLE>" +
                        IMEnvBase.getEnv("SHORT_PRODUCT_NAME") +
                        " Notification</TITLE></HEAD>\n" +
                        "<BODY>\n" + body + "</BODY></HTML>\n";
                    // A member who has their own filter file for this list is skipped entirely,
                    // even before the email check.
                    if ((new File(IMEnvBase.getEnv("USERS_DATA") + "/" + id +
                                  "/filters/" + m_list + ".rec")).exists()) {
                        continue;
                    }
                    String eml = rson.getString("EMAIL");

                    // A member with a personal .access.rec gets a separate DcNotify run for that
                    // member, and this loop sends them nothing itself.
                    if ( (new File(IMEnvBase.getEnv("USERS_DATA") + "/" + id +
                                   "/filters/.access.rec")).exists()) {
                        ims.out.println("User " + id +
                                        " has his own .access list<BR>");
                        DcNotify one_action = new DcNotify();
                        one_action.setGroupList(id, m_list, group);
                        one_action.checkAction(ims);
                        continue;
                    }
                    // This check comes after the per-member action above, so those members are
                    // still processed when no study tokens were given.
                    if (study_found == 0) {
                        continue;
                    }
                    if (eml == null || eml.indexOf("@") == -1) {
                        ims.out.println("User " + id +
                            " has no email configured. No mail was sent.<BR>\n");
                        continue;
                    }

                    // The member ID names the copy saved in TMP, so each member's last mail is
                    // kept separately.
                    int retval = sendMail(ims, eml, mailsender, subject,
                                          bodymail, body_complete, id);

                    ims.out.println("Mail sent to " + escapeHtml(eml) + " error code=" +
                        retval + "<BR>\n");

                }
                ps.close();
            } else { //### IF (ISGROUP && !M_ISGROUPACTION)
                // Without any study tokens, a single user gets no mail and no status line.
                if (study_found != 0) {

                    // The layout is resolved under m_user, as in the member loop, and the
                    // session's regID is restored afterwards.
                    String mySavedRegID = ims.regID;
                    ims.regID=m_user;
                    LayoutRoot lst =
                        LayoutCache.getSystemLayout(ims, "notify");
                    ims.regID = mySavedRegID;

                    String body =
                        lst.getHtml("", LayoutPart.VIEWING,
                                    new NotifyDataSource(ims, allregpath,
                        listnameuser, allregs, fullrights));
                    String body_complete = "<HTML><HEAD><TITLE>" +
                        IMEnvBase.getEnv("SHORT_PRODUCT_NAME") +
                        " Notification</TITLE></HEAD>\n" +
                        "<BODY>\n" + body + "</BODY></HTML>\n";

                    // The copy in TMP is named after m_user, and a group name keeps its "#" prefix
                    // in that file name.
                    int retval = sendMail(ims, address, mailsender, subject,
                                          bodymail, body_complete, m_user);
                    ims.out.println("Mail sent to " + escapeHtml(address) + " error code=" +
                        retval + "<BR>\n");

                } //### ENDIF
            } //### ENDIF
        } catch (Throwable e) {
            // Any failure, including a database or process error, ends the run with its trace
            // printed to the page.
            ims.out.println("Error occured:<BR>\n" + Helper.throwable2String(e));
        }
    }

    public String getFID() {
        return "NOTF";
    }
}
