// Stand-in for the platform's business data service: new data entities and copies of stored ones.
package kd.bos.servicehelper;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;

/**
 * Reads the in-memory DataStore tables rather than the platform's database or cache, and hands
 * back copies, or null when nothing matches.
 */
public class BusinessDataServiceHelper {

    public static DynamicObject newDynamicObject(String entity) {
        return new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
    }

    public static DynamicObject loadSingle(Object pk, String entity) {
        DynamicObject obj = DataStore.get(entity, pk);
        return obj == null ? null : obj.copy();
    }

    public static DynamicObject loadSingleFromCache(String entity, QFilter[] filters) {
        List<DynamicObject> rows = DataStore.select(entity, filters);
        return rows.isEmpty() ? null : rows.get(0).copy();
    }
}
