// Replacement for the shared module: org relations, companies and departments.
package kd.mpscmm.msbd.business.helper;

import java.util.Map;

public class OrgHelper {

    /** The orgs related to the org: key "orgId" holds a mutable List<Long>; or null. */
    public static Map<String, Object> getOrgRelation(Long orgId, String viewType, String relType, String direction) {
        throw new UnsupportedOperationException("not yet");
    }

    /** The company (accounting org) the org belongs to: key "id" holds its Long id; or null. */
    public static Map<String, Object> getCompanyByOrg(Long orgId, boolean onlyDirect, boolean includeSelf) {
        throw new UnsupportedOperationException("not yet");
    }

    /** The id of the user's default department, or null. */
    public static Long getDefaultDepartment(Long userId) {
        throw new UnsupportedOperationException("not yet");
    }
}
