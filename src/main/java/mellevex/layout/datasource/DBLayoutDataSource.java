package mellevex.layout.datasource;

import mellevex.exception.IMException;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * A data source whose rows are read from the database, each queried in turn by the subclass.
 */
public abstract class DBLayoutDataSource implements LayoutDataSource {

    private ResultSet m_row;

    /**
     * A result set on the next row, or null when there are no more rows.
     */
    protected abstract ResultSet nextRow() throws SQLException;

    public boolean next() throws IMException {
        try {
            if (m_row != null) {
                m_row.getStatement().close();
            }
            m_row = nextRow();
            return m_row != null;
        } catch (SQLException e) {
            throw new IMException(e.getMessage());
        }
    }

    /**
     * The column of the current row; null when it is null or not in the row.
     */
    protected String getColumn(String name) {
        try {
            return m_row.getString(name);
        } catch (SQLException e) {
            return null;
        }
    }
}
