// Stand-in for the AI layer's embedding model contract (kd.ai.nova).
package kd.ai.nova.core.model.embedding;

import kd.ai.nova.core.data.embedding.Embedding;
import kd.ai.nova.core.model.output.Response;

public interface EmbeddingModel {
    Response<Embedding> embed(String text);
}
