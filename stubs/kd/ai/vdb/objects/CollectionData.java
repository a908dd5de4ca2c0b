// Stand-in for the vector database's rows of a collection, each a map of field to value (kd.ai.vdb).
package kd.ai.vdb.objects;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class CollectionData {
    private final CollectionMeta meta;
    private final List<Map<String, Object>> rows;

    public CollectionData(CollectionMeta meta, int capacity) {
        this.meta = meta;
        this.rows = new ArrayList<>(capacity);
    }

    /** Appends a row whose values stand in the order of the collection's fields. */
    public void append(Object[] values) {
        Map<String, Object> row = new LinkedHashMap<>();
        for (int i = 0; i < values.length; i++) {
            row.put(meta.getFields().get(i).getName(), values[i]);
        }
        rows.add(row);
    }

    public CollectionMeta getMeta() { return meta; }
    public List<Map<String, Object>> rows() { return rows; }
    public int size() { return rows.size(); }
    public Object get(int row, String field) { return rows.get(row).get(field); }

    public String getString(int row, String field) {
        Object v = get(row, field);
        return v == null ? null : v.toString();
    }

    public float getFloat(int row, String field) {
        Object v = get(row, field);
        return v == null ? 0f : ((Number) v).floatValue();
    }
}
