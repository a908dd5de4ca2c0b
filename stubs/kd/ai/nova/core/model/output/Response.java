// Stand-in for the AI layer's model response (kd.ai.nova).
package kd.ai.nova.core.model.output;

public class Response<T> {
    private final T content;

    public Response(T content) { this.content = content; }

    public T content() { return content; }
}
