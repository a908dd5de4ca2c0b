// Stand-in for the AI layer's text metadata (kd.ai.nova).
package kd.ai.nova.core.data.document;

import java.util.HashMap;
import java.util.Map;

public class Metadata {
    private final Map<String, Object> map = new HashMap<>();

    public static Metadata from(Map<String, Object> values) {
        Metadata m = new Metadata();
        m.map.putAll(values);
        return m;
    }

    public Metadata put(String key, String value) {
        map.put(key, value);
        return this;
    }

    public Map<String, Object> toMap() { return new HashMap<>(map); }
}
