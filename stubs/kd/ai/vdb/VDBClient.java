// Stand-in for the vector database client (kd.ai.vdb): collections held in memory, rows keyed by
// "_id" (an insert with the same _id replaces), query with offset, limit, fields and filter.
package kd.ai.vdb;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.ai.vdb.objects.CollectionData;
import kd.ai.vdb.objects.CollectionMeta;
import kd.ai.vdb.objects.FieldMeta;

public class VDBClient implements AutoCloseable {
    private static final Map<String, CollectionMeta> METAS = new ConcurrentHashMap<>();
    private static final Map<String, Map<String, Map<String, Object>>> ROWS = new ConcurrentHashMap<>();

    public boolean existsCollection(String name) { return METAS.containsKey(name); }

    public void createCollection(CollectionMeta meta) {
        METAS.putIfAbsent(meta.getName(), meta);
        ROWS.putIfAbsent(meta.getName(), new LinkedHashMap<>());
    }

    public void dropCollection(String name) {
        METAS.remove(name);
        ROWS.remove(name);
    }

    public void insert(CollectionData data) {
        Map<String, Map<String, Object>> rows = rows(data.getMeta().getName());
        synchronized (rows) {
            for (Map<String, Object> row : data.rows()) {
                rows.put(String.valueOf(row.get("_id")), row);
            }
        }
    }

    public CollectionData query(QueryParameters params) {
        Map<String, Map<String, Object>> rows = rows(params.collectionName);
        List<Map<String, Object>> hits = new ArrayList<>();
        synchronized (rows) {
            for (Map<String, Object> row : rows.values()) {
                float score = params.filter == null ? 1f : params.filter.score(row);
                if (score > 0) {
                    Map<String, Object> hit = new LinkedHashMap<>(row);
                    hit.put("_score", score);
                    hits.add(hit);
                }
            }
        }
        if (params.filter != null && params.filter.isTextMatch()) {
            hits.sort((a, b) -> Float.compare((Float) b.get("_score"), (Float) a.get("_score")));
        }
        CollectionMeta meta = new CollectionMeta();
        meta.setName(params.collectionName);
        List<String> fields = new ArrayList<>(Arrays.asList(params.fields));
        fields.add("_score");
        for (String f : fields) {
            meta.addField(FieldMeta.string(f, 0));
        }
        CollectionData data = new CollectionData(meta, hits.size());
        for (int i = params.offset; i < hits.size() && i < params.offset + params.limit; i++) {
            Object[] values = new Object[fields.size()];
            for (int j = 0; j < values.length; j++) {
                values[j] = hits.get(i).get(fields.get(j));
            }
            data.append(values);
        }
        return data;
    }

    public long delete(String collectionName, Filter filter) {
        Map<String, Map<String, Object>> rows = rows(collectionName);
        long deleted = 0;
        synchronized (rows) {
            for (Iterator<Map<String, Object>> it = rows.values().iterator(); it.hasNext(); ) {
                if (filter.score(it.next()) > 0) {
                    it.remove();
                    deleted++;
                }
            }
        }
        return deleted;
    }

    private static Map<String, Map<String, Object>> rows(String name) {
        Map<String, Map<String, Object>> rows = ROWS.get(name);
        if (rows == null) {
            throw new IllegalStateException("collection not found: " + name);
        }
        return rows;
    }

    /**
     * Closing does nothing in this stub, because rows live in static maps shared by every client,
     * while the library's client releases what it holds when closed.
     */
    @Override
    public void close() {
    }
}
