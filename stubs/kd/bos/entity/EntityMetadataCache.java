// Stand-in for the platform's metadata cache: one JSON file per entity or form,
// metadata/<number>.json on the classpath, holding its fields, entries, operations and form.
package kd.bos.entity;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.LongProp;
import kd.bos.exception.KDBizException;

public class EntityMetadataCache {
    private static final Map<String, MainEntityType> TYPES = new ConcurrentHashMap<>();

    public static MainEntityType getDataEntityType(String number) {
        MainEntityType type = TYPES.get(number);
        if (type == null) {
            JSONObject meta = getMetadata(number);
            type = meta.containsKey("numberProperty") ? new BasedataEntityType() : new MainEntityType();
            type.setName(number);
            type.setDisplayName(new LocaleString(meta.getString("name")));
            type.setDBRouteKey(meta.getString("dbRoute"));
            type.setPrimaryKey("id");
            TYPES.put(number, type);
            LongProp id = new LongProp();
            id.setName("id");
            id.setDisplayName(new LocaleString("id"));
            type.addProperty(id);
            loadFields(type, meta.getJSONArray("fields"));
        }
        return type;
    }

    /** The raw metadata of an entity or form. */
    public static JSONObject getMetadata(String number) {
        try (InputStream in = EntityMetadataCache.class.getClassLoader().getResourceAsStream("metadata/" + number + ".json")) {
            if (in == null) {
                throw new KDBizException("metadata not found: " + number);
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
            return JSON.parseObject(new String(out.toByteArray(), StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new KDBizException(e.getMessage());
        }
    }

    /** Adds the properties that a metadata field list names, each of its property class. */
    public static void loadFields(DynamicObjectType type, JSONArray fields) {
        for (int i = 0; fields != null && i < fields.size(); i++) {
            JSONObject def = fields.getJSONObject(i);
            try {
                DynamicProperty p = (DynamicProperty) Class.forName("kd.bos.entity.property." + def.getString("type")).newInstance();
                p.setName(def.getString("key"));
                p.setDisplayName(new LocaleString(def.getString("name") == null ? def.getString("key") : def.getString("name")));
                type.addProperty(p);
                p.load(def);
            } catch (ReflectiveOperationException e) {
                throw new KDBizException("bad field " + def + ": " + e);
            }
        }
    }

    public static List<Map<String, Object>> getDataEntityOperate(String number) {
        List<Map<String, Object>> ops = new ArrayList<>();
        JSONArray list = getMetadata(number).getJSONArray("operations");
        for (int i = 0; list != null && i < list.size(); i++) {
            JSONObject op = (JSONObject) list.getJSONObject(i).clone();
            op.put("name", op.getString("name") == null ? null : new LocaleString(op.getString("name")));
            ops.add(op);
        }
        return ops;
    }
}
