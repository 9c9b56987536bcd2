// Stand-in for the host platform: the current user and users' orgs.
package kd.bos.servicehelper.user;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class UserServiceHelper {

    public static long getCurrentUserId() {
        return RequestContext.get().getCurrUserId();
    }

    /** The id of the user's main department, or null. */
    public static Long getUserMainOrgId(Long userId) {
        // bos_user.dept holds the user's main department (an org)
        DynamicObject user = BusinessDataServiceHelper.loadSingleFromCache(userId, "bos_user");
        long deptId = user == null ? 0L : user.getLong("dept");
        return deptId == 0L ? null : deptId;
    }
}
