// Stand-in for the platform's database: an in-memory table per entity, keyed by primary key.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.LongProp;
import kd.bos.orm.query.QFilter;

public class DataStore {
    private static final Map<String, Map<String, DynamicObject>> TABLES = new ConcurrentHashMap<>();
    private static final AtomicLong IDS = new AtomicLong(100000L);

    private DataStore() {
    }

    /** Stores a copy of the data entity; a new one gets its id, references given by key are looked up. */
    public static synchronized void save(DynamicObject obj) {
        prepare(obj, obj.getDataEntityType());
        table(obj.getDataEntityType().getName()).put(String.valueOf(obj.getPkValue()), obj.copy());
    }

    private static void prepare(DynamicObject obj, DynamicObjectType type) {
        for (IDataEntityProperty p : type.getProperties()) {
            Object v = obj.get(p.getName());
            if (p instanceof LongProp && "id".equals(p.getName()) && (v == null || ((Number) v).longValue() == 0L)) {
                obj.set("id", IDS.incrementAndGet());
            } else if (p instanceof BasedataProp && v != null && !(v instanceof DynamicObject)) {
                obj.set(p.getName(), get(((BasedataProp) p).getBaseEntityId(), v));
            } else if (p instanceof EntryProp && v != null) {
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    prepare(row, ((EntryProp) p).getDynamicCollectionItemPropertyType());
                }
            }
        }
    }

    public static synchronized void delete(String entity, Object pk) { table(entity).remove(String.valueOf(pk)); }

    /** The stored data entity of a key, or null. */
    public static synchronized DynamicObject get(String entity, Object pk) { return table(entity).get(String.valueOf(pk)); }

    /** The stored data entities that meet every filter, in the order they were first stored. */
    public static synchronized List<DynamicObject> select(String entity, QFilter[] filters) {
        List<DynamicObject> rows = new ArrayList<>();
        for (DynamicObject row : table(entity).values()) {
            boolean ok = true;
            for (int i = 0; filters != null && i < filters.length && ok; i++) {
                ok = filters[i] == null || filters[i].test(row);
            }
            if (ok) {
                rows.add(row);
            }
        }
        return rows;
    }

    /** Empties every table. */
    public static synchronized void clear() { TABLES.clear(); }

    private static Map<String, DynamicObject> table(String entity) {
        return TABLES.computeIfAbsent(entity, k -> new LinkedHashMap<>());
    }
}
