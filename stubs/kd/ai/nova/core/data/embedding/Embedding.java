// Stand-in for the AI layer's embedding vector (kd.ai.nova).
package kd.ai.nova.core.data.embedding;

public class Embedding {
    private final float[] vector;

    private Embedding(float[] vector) { this.vector = vector; }

    public static Embedding from(float[] vector) { return new Embedding(vector); }
    public float[] vector() { return vector; }
}
