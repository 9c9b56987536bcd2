// Stand-in for the host platform: the current user and users' orgs.
package kd.bos.servicehelper.user;

import kd.bos.context.RequestContext;

public class UserServiceHelper {

    public static long getCurrentUserId() {
        return RequestContext.get().getCurrUserId();
    }

    /** The id of the user's main department, or null. */
    public static Long getUserMainOrgId(Long userId) {
        throw new UnsupportedOperationException("not yet");
    }
}
