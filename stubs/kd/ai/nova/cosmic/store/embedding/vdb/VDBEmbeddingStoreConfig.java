// Stand-in for the AI layer's vector store settings (kd.ai.nova).
package kd.ai.nova.cosmic.store.embedding.vdb;

import kd.ai.vdb.objects.VectorSimilarity;

public class VDBEmbeddingStoreConfig {
    private String collectionName;

    public static Builder builder() { return new Builder(); }

    public String getCollectionName() { return collectionName; }

    public static class Builder {
        private final VDBEmbeddingStoreConfig config = new VDBEmbeddingStoreConfig();

        public Builder collectionName(String name) {
            config.collectionName = name;
            return this;
        }

        /**
         * This stub ignores the dimension count and the similarity passed to the next method and
         * keeps only the collection name, while the library's config keeps the values its builder
         * is given.
         */
        public Builder dimensions(int dimensions) { return this; }
        public Builder similarity(VectorSimilarity similarity) { return this; }
        public VDBEmbeddingStoreConfig build() { return config; }
    }
}
