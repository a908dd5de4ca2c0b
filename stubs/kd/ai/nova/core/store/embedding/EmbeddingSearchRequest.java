// Stand-in for the AI layer's search request (kd.ai.nova).
package kd.ai.nova.core.store.embedding;

import kd.ai.nova.core.data.embedding.Embedding;
import kd.ai.nova.core.store.embedding.filter.Filter;

public class EmbeddingSearchRequest {
    private final Embedding queryEmbedding;
    private final int maxResults;
    private final double minScore;
    private final Filter filter;

    private EmbeddingSearchRequest(EmbeddingSearchRequestBuilder b) {
        this.queryEmbedding = b.queryEmbedding;
        this.maxResults = b.maxResults;
        this.minScore = b.minScore;
        this.filter = b.filter;
    }

    public static EmbeddingSearchRequestBuilder builder() { return new EmbeddingSearchRequestBuilder(); }

    public Embedding queryEmbedding() { return queryEmbedding; }
    public int maxResults() { return maxResults; }
    public double minScore() { return minScore; }
    public Filter filter() { return filter; }

    public static class EmbeddingSearchRequestBuilder {
        private Embedding queryEmbedding;
        private int maxResults;
        private double minScore;
        private Filter filter;

        public EmbeddingSearchRequestBuilder queryEmbedding(Embedding e) {
            this.queryEmbedding = e;
            return this;
        }

        public EmbeddingSearchRequestBuilder maxResults(int n) {
            this.maxResults = n;
            return this;
        }

        public EmbeddingSearchRequestBuilder minScore(double s) {
            this.minScore = s;
            return this;
        }

        public EmbeddingSearchRequestBuilder filter(Filter f) {
            this.filter = f;
            return this;
        }

        public EmbeddingSearchRequest build() { return new EmbeddingSearchRequest(this); }
    }
}
