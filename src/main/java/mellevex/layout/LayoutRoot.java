package mellevex.layout;

import mellevex.exception.IMException;
import mellevex.layout.datasource.LayoutDataSource;
import mellevex.layout.datasource.pointer.FieldPointer;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A layout read from its file: an optional "#type NAME..." line, then one "object.FIELD Label"
 * line per field. Blank lines and other "#" lines are skipped.
 */
public class LayoutRoot extends LayoutPart {

    private final List<String> m_types = new ArrayList<String>();
    private final List<FieldPointer> m_fields = new ArrayList<FieldPointer>();
    private final List<String> m_labels = new ArrayList<String>();

    public LayoutRoot(String path) throws IOException {
        super(null);
        for (String line : Files.readAllLines(Paths.get(path))) {
            String[] parts = line.trim().split("\\s+", 2);
            if (parts[0].equals("#type")) {
                m_types.addAll(Arrays.asList(parts[1].split("\\s+")));
            } else if (parts[0].length() > 0 && !parts[0].startsWith("#")) {
                int dot = parts[0].indexOf('.');
                m_fields.add(new FieldPointer(parts[0].substring(0, dot),
                                              parts[0].substring(dot + 1)));
                m_labels.add(parts.length > 1 ? parts[1] : "");
            }
        }
    }

    public boolean isInType(String type) {
        return m_types.contains(type);
    }

    /**
     * A table: the labels as header, then a row per row of ds, a cell per field ("" for null).
     */
    public String getHtml(String pad, OperatingMode mode, LayoutDataSource ds)
        throws IMException {
        StringBuffer html = new StringBuffer(pad + "<table>\n" + pad + "<tr>");
        for (String label : m_labels) {
            html.append("<th>" + label + "</th>");
        }
        html.append("</tr>\n");
        while (ds.next()) {
            html.append(pad + "<tr>");
            for (FieldPointer fp : m_fields) {
                String value = ds.getValue(fp);
                html.append("<td>" + (value == null ? "" : value) + "</td>");
            }
            html.append("</tr>\n");
        }
        return html.append(pad + "</table>\n").toString();
    }
}
