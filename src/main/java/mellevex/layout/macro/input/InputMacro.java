/*
 * Declares what a layout part showing one field must provide: checking its properties,
 * initialising, building HTML for an operating submode from a data source, and giving the field's
 * name, value, focus id and pointer.
 */
package mellevex.layout.macro.input;

import mellevex.exception.IMException;
import mellevex.layout.LayoutPart;
import mellevex.layout.OperatingMode;
import mellevex.layout.datasource.DBLayoutDataSource;
import mellevex.layout.datasource.LayoutDataSource;
import mellevex.layout.datasource.pointer.FieldPointer;

/**
 * A part of a layout that shows one field and, in EDITING, its input.
 */
public abstract class InputMacro extends LayoutPart {

    public InputMacro(LayoutPart owner) {
        super(owner);
    }

    public abstract void checkProperties() throws IMException;

    public abstract void init() throws IMException;

    public abstract String getHtml(String pad, OperatingMode submode,
            LayoutDataSource ds, String name);

    protected abstract String getFieldName();

    protected abstract String getValue(LayoutDataSource ds);

    public abstract String getFocusID(DBLayoutDataSource ds);

    /**
     * Pointers returned here compare by object and field name, so macros on the same field can be
     * matched.
     */
    public abstract FieldPointer getFieldPointer();
}
