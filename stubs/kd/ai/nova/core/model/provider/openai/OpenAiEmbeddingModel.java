// Stand-in for the remote embedding server (kd.ai.nova): computes a 1024-long vector from the
// text itself, counting its character unigrams and bigrams hashed into the slots.
package kd.ai.nova.core.model.provider.openai;

import java.util.Map;

import kd.ai.nova.core.data.embedding.Embedding;
import kd.ai.nova.core.model.embedding.EmbeddingModel;
import kd.ai.nova.core.model.output.Response;

public class OpenAiEmbeddingModel implements EmbeddingModel {
    private static final int DIMENSIONS = 1024;

    public static Builder builder() { return new Builder(); }

    @Override
    public Response<Embedding> embed(String text) {
        float[] v = new float[DIMENSIONS];
        String s = text.toLowerCase();
        for (int i = 0; i < s.length(); i++) {
            if (!Character.isWhitespace(s.charAt(i))) {
                v[Math.floorMod(s.substring(i, i + 1).hashCode(), DIMENSIONS)] += 1f;
                if (i + 1 < s.length() && !Character.isWhitespace(s.charAt(i + 1))) {
                    v[Math.floorMod(s.substring(i, i + 2).hashCode() * 31 + 7, DIMENSIONS)] += 1f;
                }
            }
        }
        return new Response<>(Embedding.from(v));
    }

    public static class Builder {
        /**
         * Ignored in this stub, as are apiKey, modelName and customHeaders, so every built model
         * embeds locally and alike, whereas the real builder uses them to reach the remote
         * endpoint.
         */
        public Builder baseUrl(String baseUrl) { return this; }
        public Builder apiKey(String apiKey) { return this; }
        public Builder modelName(String modelName) { return this; }
        public Builder customHeaders(Map<String, String> headers) { return this; }
        public OpenAiEmbeddingModel build() { return new OpenAiEmbeddingModel(); }
    }
}
