/*
 * Holds an object name and a field name as an immutable pair, compared and hashed by both, so it
 * works as a map key or set member.
 */
package mellevex.layout.datasource.pointer;

/**
 * Names a field of a layout: the object it belongs to and the field's name.
 */
public class FieldPointer {

    private final String m_object;
    private final String m_field;

    public FieldPointer(String object, String field) {
        m_object = object;
        m_field = field;
    }

    public FieldPointer(FieldPointer fp) {
        this(fp.m_object, fp.m_field);
    }

    public String getObject() {
        return m_object;
    }

    public String getField() {
        return m_field;
    }

    public boolean equals(Object o) {
        if (!(o instanceof FieldPointer)) {
            return false;
        }
        FieldPointer fp = (FieldPointer) o;
        // Both parts are expected to be non-null, since equals and hashCode call methods on them.
        return m_object.equals(fp.m_object) && m_field.equals(fp.m_field);
    }

    public int hashCode() {
        // Combines the two hashes as object * 31 + field, so pointers that are equal under equals
        // always hash alike.
        return m_object.hashCode() * 31 + m_field.hashCode();
    }
}
