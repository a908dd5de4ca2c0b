// Stand-in for the platform's filterable field: its path and caption.
package kd.bos.entity.filter;

import java.util.HashMap;
import java.util.Map;

public class FilterField {
    private final String fieldName;
    private final String caption;

    public FilterField(String fieldName, String caption) {
        this.fieldName = fieldName;
        this.caption = caption;
    }

    public String getFieldName() { return fieldName; }
    public String getCaption() { return caption; }

    public Map<String, Object> createFilterColumn() {
        Map<String, Object> col = new HashMap<>();
        col.put("fieldName", fieldName);
        col.put("caption", caption);
        return col;
    }
}
