// Stand-in for the AI layer's vector store on the vector database (kd.ai.nova): creates its
// collection when built, keeps vector, text and metadata per row, searches by cosine similarity
// among the rows whose metadata meets the request's filter.
package kd.ai.nova.cosmic.store.embedding.vdb;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import kd.ai.nova.core.data.document.Metadata;
import kd.ai.nova.core.data.embedding.Embedding;
import kd.ai.nova.core.data.segment.TextSegment;
import kd.ai.nova.core.store.embedding.EmbeddingMatch;
import kd.ai.nova.core.store.embedding.EmbeddingSearchRequest;
import kd.ai.nova.core.store.embedding.EmbeddingSearchResult;
import kd.ai.vdb.Filter;
import kd.ai.vdb.QueryParameters;
import kd.ai.vdb.VDBClient;
import kd.ai.vdb.objects.CollectionData;
import kd.ai.vdb.objects.CollectionMeta;
import kd.ai.vdb.objects.DataType;
import kd.ai.vdb.objects.FieldMeta;
import kd.ai.vdb.objects.IdFieldMeta;

public class VDBEmbeddingStore {
    private static final String[] FIELDS = {"_id", "vector", "text", "metadata"};
    private final VDBClient client;
    private final CollectionMeta meta = new CollectionMeta();

    private VDBEmbeddingStore(VDBClient client, VDBEmbeddingStoreConfig config) {
        this.client = client;
        meta.setName(config.getCollectionName());
        meta.addField(new IdFieldMeta(DataType.STRING));
        for (int i = 1; i < FIELDS.length; i++) {
            meta.addField(FieldMeta.string(FIELDS[i], 0));
        }
        client.createCollection(meta);
    }

    public static Builder builder() { return new Builder(); }

    public String add(Embedding embedding, TextSegment segment) {
        List<Embedding> embeddings = new ArrayList<>();
        embeddings.add(embedding);
        List<TextSegment> segments = new ArrayList<>();
        segments.add(segment);
        return addAll(embeddings, segments).get(0);
    }

    public List<String> addAll(List<Embedding> embeddings, List<TextSegment> segments) {
        List<String> ids = new ArrayList<>(embeddings.size());
        CollectionData data = new CollectionData(meta, embeddings.size());
        for (int i = 0; i < embeddings.size(); i++) {
            String id = UUID.randomUUID().toString();
            ids.add(id);
            data.append(new Object[]{id, embeddings.get(i).vector(), segments.get(i).text(), segments.get(i).metadata().toMap()});
        }
        client.insert(data);
        return ids;
    }

    @SuppressWarnings("unchecked")
    public EmbeddingSearchResult<TextSegment> search(EmbeddingSearchRequest request) {
        CollectionData data = client.query(new QueryParameters(meta.getName(), 0, Integer.MAX_VALUE, FIELDS, null));
        List<EmbeddingMatch<TextSegment>> matches = new ArrayList<>();
        for (int i = 0; i < data.size(); i++) {
            double score = cosine(request.queryEmbedding().vector(), (float[]) data.get(i, "vector"));
            Metadata metadata = Metadata.from((Map<String, Object>) data.get(i, "metadata"));
            if (score >= request.minScore() && (request.filter() == null || request.filter().test(metadata))) {
                TextSegment segment = TextSegment.textSegment(data.getString(i, "text"), metadata);
                matches.add(new EmbeddingMatch<>(score, data.getString(i, "_id"), segment));
            }
        }
        matches.sort((a, b) -> Double.compare(b.score(), a.score()));
        return new EmbeddingSearchResult<>(new ArrayList<>(matches.subList(0, Math.min(Math.max(request.maxResults(), 0), matches.size()))));
    }

    public void removeAll(Collection<String> ids) { client.delete(meta.getName(), Filter.in("_id", ids.toArray())); }

    public void removeAll() {
        client.dropCollection(meta.getName());
        client.createCollection(meta);
    }

    private static double cosine(float[] a, float[] b) {
        double dot = 0;
        double na = 0;
        double nb = 0;
        for (int i = 0; i < a.length && i < b.length; i++) {
            dot += a[i] * b[i];
            na += a[i] * a[i];
            nb += b[i] * b[i];
        }
        return na == 0 || nb == 0 ? 0 : dot / Math.sqrt(na * nb);
    }

    public static class Builder {
        private VDBClient client;
        private VDBEmbeddingStoreConfig config;

        public Builder client(VDBClient client) {
            this.client = client;
            return this;
        }

        public Builder storeConfig(VDBEmbeddingStoreConfig config) {
            this.config = config;
            return this;
        }

        public VDBEmbeddingStore build() { return new VDBEmbeddingStore(client, config); }
    }
}
