// Stand-in for the AI layer's search hit (kd.ai.nova).
package kd.ai.nova.core.store.embedding;

public class EmbeddingMatch<T> {
    private final double score;
    private final String embeddingId;
    private final T embedded;

    public EmbeddingMatch(double score, String embeddingId, T embedded) {
        this.score = score;
        this.embeddingId = embeddingId;
        this.embedded = embedded;
    }

    public double score() { return score; }
    public String embeddingId() { return embeddingId; }
    public T embedded() { return embedded; }
}
