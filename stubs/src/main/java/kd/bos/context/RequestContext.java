// Stand-in for the host platform: the context of the running request; here only the current user,
// always user 1.
package kd.bos.context;

public class RequestContext {
    private static final RequestContext CURRENT = new RequestContext();

    public static RequestContext get() {
        return CURRENT;
    }

    public long getCurrUserId() {
        // Always returns 1 in this stub, whereas the platform's RequestContext gives the id of the
        // user of the current request.
        return 1L;
    }
}
