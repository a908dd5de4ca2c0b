// Stand-in for the AI layer's metadata filter builder (kd.ai.nova): key-equals-value conditions,
// compared as text.
package kd.ai.nova.core.store.embedding.filter;

import kd.ai.nova.core.data.document.Metadata;

public class MetadataFilterBuilder {
    private final String key;

    private MetadataFilterBuilder(String key) { this.key = key; }

    public static MetadataFilterBuilder metadataKey(String key) { return new MetadataFilterBuilder(key); }

    public Filter isEqualTo(String value) {
        return object -> {
            Object actual = object instanceof Metadata ? ((Metadata) object).toMap().get(key) : null;
            return actual != null && actual.toString().equals(value);
        };
    }
}
