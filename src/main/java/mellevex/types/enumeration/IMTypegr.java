/*
 * Keeps a static cache of group IDs and their rights read from the table named by the GROUPSTBL
 * environment entry, filled when the class loads and refreshed on every enumValues call. input
 * renders a select of the cached groups with the matching one selected, then a script that defines
 * groupRights in the same index order as the options. convertNewValue reads the submitted group
 * back from the request parameter "qi_"+fieldName+"_g".
 */
package mellevex.types.enumeration;

import mellevex.exception.IMException;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.imsession.IMSession;
import mellevex.types.flag.IMTypeur;
import mellevex.util.Helper;

import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Enumeration;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;

// Represents the set of groups in the IMT table the select menu should display

public class IMTypegr extends IMTypeEnum {
  /**
   * Both start empty, so if the first load fails input renders an empty select and no rights.
   */
  private static String[] GROUPS = new String[0];
  private static String[] RIGHTS = new String[0];
  static {
    fillGroups();
  }

  /**
   * Loads group IDs and their rights, sorted case-insensitively by ID. RIGHTS[i] always belongs to
   * GROUPS[i]. A failed load keeps the last complete one, at first none.
   */
  public static void fillGroups() {
    try{
      String query = "SELECT ID,RIGHTS FROM "+IMEnvBase.getEnv("GROUPSTBL")+
                     " order by upper(ID)";
      PreparedStatement ps = IMEnv.getDB().prepareStatement(query);
      ResultSet rs = ps.executeQuery();
      // Rows are counted first so both arrays are sized exactly to the result.
      int size = 0;
      while (rs.next()) size++;  // get the size for the arrays
      // first() followed by previous() leaves the cursor before the first row, so the next loop
      // reads from row one.
      rs.first();   // go back to the first entry
      rs.previous();
      String[] groups = new String[size];
      String[] rights = new String[size];
      int i = 0;
      while (rs.next()) {
        groups[i] = rs.getString("ID");
        // Stored rights are the table value after IMTypeur.applyForcedRights, not the raw column.
        rights[i] = IMTypeur.applyForcedRights(rs.getString("RIGHTS"));
        i++;
      }
      ps.close();
      // Assigned only after every row has been read, so an exception midway leaves the previous
      // arrays in place.
      GROUPS = groups;
      RIGHTS = rights;
    } catch (Exception e) {
      // Failures are only logged.
      Helper.DEBUG("IMTypegr.input",Helper.throwable2String(e));
    }
  }

  public String input (String fieldname, String value, boolean blockCreation,
              IMSession qs, Properties attributes) throws IOException {
    StringBuffer buf = new StringBuffer(
                    "<SELECT name=\""+fieldname+"_g\" id=\"id_UGRP_sel\""+
                    " onChange=\"changeGroup();\">\n");
    for (int i=0;i<GROUPS.length;i++) {
      String s = GROUPS[i];
      // Exact, case-sensitive match; a null value selects no option.
      String selected = ((value!=null) && value.equals(s))?" SELECTED":"";
      buf.append("  <OPTION value=\""+Helper.htmlEncode(s,true)+"\""+selected
                  +">"+Helper.htmlEncode(s,true)+"\n");
    }
    buf.append("</SELECT>");
    buf.append("<script language=javascript>\n");
    buf.append("  var groupRights=new Array();\n");
    // Index i matches the option order, e.g. the third option's rights are groupRights[2].
    for (int i=0; i<GROUPS.length; i++)
      buf.append("  groupRights["+i+"]=\""+RIGHTS[i]+"\";\n");
    buf.append("</script>\n");
    return buf.toString();
  }

  /**
   * Joins every attribute value with no separator, in the Properties enumeration order; empty
   * attributes give "".
   */
  public String convertInput (Properties attributes) {
    StringBuffer buf = new StringBuffer();
    Enumeration e = attributes.propertyNames();
    while (e.hasMoreElements())
      buf.append(attributes.getProperty((String)e.nextElement()));
    return buf.toString();
  }

  /**
   * Reloads from the table on each call and returns the cached array itself.
   */
  public String[] enumValues() {
    fillGroups();
    return GROUPS;
  }

  public String convertNewValue(HttpServletRequest request,
                                String fieldName) throws IMException {
    // Returns null when the request lacks that parameter.
    return request.getParameter("qi_"+fieldName+"_g");
  }
}
