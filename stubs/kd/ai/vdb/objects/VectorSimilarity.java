// Stand-in for the vector database's VectorSimilarity (kd.ai.vdb).
package kd.ai.vdb.objects;

public enum VectorSimilarity {
    COSINE
}
