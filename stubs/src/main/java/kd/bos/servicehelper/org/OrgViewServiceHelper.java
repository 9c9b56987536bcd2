// Stand-in for the host platform: the orgs of an org view the current user has permission on.
package kd.bos.servicehelper.org;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;

public class OrgViewServiceHelper {

    /** The permitted orgs of the view type for the entity; each map's "id" holds the org id as text. */
    public static List<Map<String, String>> getAllPermissionOrgs(String entity, String viewType) {
        // a user's permissions are stored as perm_userorg records: user, org, viewtype
        List<Map<String, String>> orgs = new ArrayList<>();
        for (DynamicObject permission : BusinessDataServiceHelper.load("perm_userorg", "org", new QFilter[] {
                new QFilter("user", "=", UserServiceHelper.getCurrentUserId()),
                new QFilter("viewtype", "=", viewType)})) {
            orgs.add(Map.of("id", String.valueOf(permission.getLong("org"))));
        }
        return orgs;
    }
}
