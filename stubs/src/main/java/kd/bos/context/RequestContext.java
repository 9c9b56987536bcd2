// Stand-in for the host platform: the context of the running request; here only the current user,
// 1 until a run or a test sets another.
package kd.bos.context;

public class RequestContext {
    private static final RequestContext CURRENT = new RequestContext();

    private long currUserId = 1L;

    public static RequestContext get() {
        return CURRENT;
    }

    public long getCurrUserId() {
        return currUserId;
    }

    /** Sets the current user, as a log-in would. */
    public static void setCurrUserId(long userId) {
        CURRENT.currUserId = userId;
    }
}
