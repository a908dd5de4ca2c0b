// Stand-in for the platform's query service: flat rows of the selected fields from the in-memory
// store; "x as y" and "'' as y" in the select list, dotted paths, order by and top.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {

    public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters) {
        return query(entity, selectFields, filters, null, -1);
    }

    public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters, String orderBy, int top) {
        // This stub reads rows from the in-memory store and tests the filters on each one, while
        // the platform's query service turns the filters into a database query.
        List<DynamicObject> rows = DataStore.select(entity, filters);
        if (orderBy != null && !orderBy.trim().isEmpty()) {
            String[] parts = orderBy.trim().split(",");
            rows.sort((a, b) -> {
                for (String part : parts) {
                    String[] p = part.trim().split("\\s+");
                    int c = QFilter.compare(QFilter.valueOf(a, p[0]), QFilter.valueOf(b, p[0]));
                    if (c != 0) {
                        return p.length > 1 && "desc".equalsIgnoreCase(p[1]) ? -c : c;
                    }
                }
                return 0;
            });
        }
        DynamicObjectType rowType = new DynamicObjectType(entity);
        DynamicObjectCollection result = new DynamicObjectCollection();
        for (DynamicObject row : rows) {
            if (top >= 0 && result.size() >= top) {
                break;
            }
            DynamicObject out = new DynamicObject(rowType);
            for (String item : selectFields.split(",")) {
                String[] p = item.trim().split("\\s+(?i)as\\s+");
                String name = p[p.length - 1].trim();
                String source = p[0].trim();
                out.set(name, source.startsWith("'") ? source.substring(1, source.length() - 1) : QFilter.valueOf(row, source));
            }
            result.add(out);
        }
        return result;
    }

    public static boolean exists(String entity, QFilter[] filters) { return !DataStore.select(entity, filters).isEmpty(); }
}
