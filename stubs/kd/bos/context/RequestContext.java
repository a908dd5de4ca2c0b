// Stand-in for the platform's request context: one current user.
package kd.bos.context;

public class RequestContext {
    private static final RequestContext CURRENT = new RequestContext();
    private long currUserId = 1L;

    public static RequestContext get() { return CURRENT; }
    public long getCurrUserId() { return currUserId; }
}
