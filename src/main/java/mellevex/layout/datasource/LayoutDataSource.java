package mellevex.layout.datasource;

import mellevex.exception.IMException;
import mellevex.layout.datasource.pointer.FieldPointer;

/**
 * The values a layout shows, row by row.
 */
public interface LayoutDataSource {

    String getFormInputName(FieldPointer fp);

    /**
     * The field's value in the current row, ready for the page.
     */
    String getValue(FieldPointer fp);

    boolean isEditable(FieldPointer fp);

    /**
     * Moves to the next row; false when there is none.
     */
    boolean next() throws IMException;
}
