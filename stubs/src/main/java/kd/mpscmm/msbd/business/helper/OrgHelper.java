// Replacement for the shared module: org relations and companies.
package kd.mpscmm.msbd.business.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

public class OrgHelper {

    /** The orgs related to the org: key "orgId" holds a mutable List<Long>; or null. */
    public static Map<String, Object> getOrgRelation(Long orgId, String viewType, String relType, String direction) {
        // Relations are stored as bos_orgrelation rows: org, viewtype, reltype and the related org
        // in the field the direction names ("toorg").
        List<Long> orgIds = new ArrayList<>();
        for (DynamicObject relation : QueryServiceHelper.query("bos_orgrelation", direction, new QFilter[] {
                new QFilter("org", "=", orgId), new QFilter("viewtype", "=", viewType),
                new QFilter("reltype", "=", relType)})) {
            orgIds.add(relation.getLong(direction));
        }
        Map<String, Object> result = new HashMap<>();
        result.put("orgId", orgIds);
        return result;
    }

    /** The company (accounting org) the org belongs to: key "id" holds its Long id; or null. */
    public static Map<String, Object> getCompanyByOrg(Long orgId, boolean onlyDirect, boolean includeSelf) {
        // The org itself when it is an accounting org, else the nearest one up its "parent" chain.
        DynamicObject org = BusinessDataServiceHelper.loadSingleFromCache(orgId, "bos_org");
        while (org != null && !org.getBoolean("fisaccounting")) {
            org = BusinessDataServiceHelper.loadSingleFromCache(org.getLong("parent"), "bos_org");
        }
        return org == null ? null : Map.of("id", org.getPkValue());
    }
}
