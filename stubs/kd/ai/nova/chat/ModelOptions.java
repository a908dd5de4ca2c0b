// Stand-in for the AI layer's model options (kd.ai.nova).
package kd.ai.nova.chat;

import java.util.Collections;
import java.util.Map;

public class ModelOptions {
    private final String model;

    public ModelOptions(String model) { this.model = model; }

    public String getModel() { return model; }
    /**
     * This stub gives the same fixed base URL for every model, while the library's options carry
     * the address configured for the model they were parsed from.
     */
    public String getBaseUrl() { return "local"; }
    public String getApiKey() { return ""; }
    public Map<String, String> getCustomHeaders() { return Collections.emptyMap(); }
}
