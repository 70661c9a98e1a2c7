/*
 * Renders the normality field (addendum.normality) of a layout part, either as an editable
 * checkbox or as read-only text. Nothing is rendered for the "external" type, and only a padded
 * non-breaking space when IMTypeni says normality is hidden. In EDITING submode on an editable
 * field, a hidden input holds the value and a checkbox wired to the client functions maintainInput
 * and registerInput shows it. Otherwise the value is mapped to IMTypeni's normal or abnormal
 * display text.
 */
package mellevex.layout.macro.input;

import mellevex.exception.IMException;
import mellevex.layout.LayoutPart;
import mellevex.layout.OperatingMode;
import mellevex.layout.datasource.DBLayoutDataSource;
import mellevex.layout.datasource.LayoutDataSource;
import mellevex.layout.datasource.pointer.FieldPointer;
import mellevex.types.enumeration.IMTypeni;
import mellevex.util.Helper;

public class IndicatorInputMacro extends InputMacro {

    /**
     * Shared pointer; callers get it wrapped in a new FieldPointer rather than this instance
     * itself.
     */
    private static final FieldPointer NORMALITY
            = new FieldPointer("addendum", "normality");

    public IndicatorInputMacro (LayoutPart owner) {
        super(owner);
    }

    public void checkProperties () throws IMException {
    }

    public void init() throws IMException {
    }

    public String getHtml (String pad, OperatingMode submode,
            LayoutDataSource ds, String name) {
        if (isInType("external")) return "";
        if (!IMTypeni.isNormalityShown()) return pad+"&nbsp;\n";
        String fieldName = ds.getFormInputName(new FieldPointer(NORMALITY));
        String value = ds.getValue(NORMALITY);
        // Editing output needs both the EDITING submode and an editable field, otherwise the
        // read-only branch runs.
        if (!isInType("external") && submode.equals(EDITING)
                && ds.isEditable(NORMALITY)) {
            // Null, empty or zero-numeric values take the edit default, e.g. "" with
            // isNormalByDefault true becomes "NORMAL" and the checkbox starts checked.
            if ((value == null)||(value.length()==0)
                    ||(IMTypeni.getNumeric(value)==0))
                value = IMTypeni.isNormalByDefault() ? "NORMAL" : "ABNORMAL";
            StringBuffer html = new StringBuffer("");
            html.append(pad+"<input id=\""+fieldName+"\" type=hidden name=\""
                    +fieldName+"\" value=\""+Helper.htmlEncode(value,true)+"\">\n");
            html.append(pad+"<nobr>"+IMTypeni.getNormalityLabel()
                    +" <input id=\"ch_"+fieldName+"\" type=checkbox "
                    +"onkeyup=\"maintainInput('"+fieldName+"')\" "
                    +"onmouseup=\"maintainInput('"+fieldName+"')\""
                    +("NORMAL".equals(value)?" checked":"")+"></nobr>\n");
            html.append(pad
                    +"<script language=javascript>registerInput(\""+fieldName
                    +"\",\"normality\");</script>\n");
            return html.toString();
        } else {
            // Read-only display uses a separate default, isUnknownNormal, for the same null, empty
            // or zero cases.
            if ((value == null)||(value.length()==0)
                    ||(IMTypeni.getNumeric(value)==0))
                value = IMTypeni.isUnknownNormal() ? "NORMAL" : "ABNORMAL";
            return pad+("NORMAL".equals(value) ? IMTypeni.getNormalValue()
                    : IMTypeni.getAbnormalValue());
        }
    }

    protected String getFieldName() {
        return IMTypeni.getNormalityLabel();
    }

    protected String getValue(LayoutDataSource ds) {
        return ds.getValue(NORMALITY);
    }

    public String getFocusID(DBLayoutDataSource ds) {
        return null;
    }

    public FieldPointer getFieldPointer() {
        return new FieldPointer(NORMALITY);
    }
}
