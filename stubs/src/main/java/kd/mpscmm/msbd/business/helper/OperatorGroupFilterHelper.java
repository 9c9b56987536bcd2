// Replacement for the shared module: list filters that isolate bills by operator group.
package kd.mpscmm.msbd.business.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class OperatorGroupFilterHelper {

    /**
     * The filter that limits a list to the bills of the user's operator groups of the given type,
     * when the app parameter isolateParam turns isolation on.
     */
    public static QFilter getQFilterForShare(String appId, String entityId, String isolateParam, String grpType,
            String viewType, long userId, List<Long> orgIds, String groupField, String operatorField) {
        // The app's parameters are kept per org (bos_appparameter: appid, org, one field per
        // parameter). Bills of orgs that isolate are shown only when their group is one of the
        // user's groups of the type, or their operator is the user as a member of such a group;
        // bills of other orgs stay as they are. No org isolating gives no filter (null).
        List<Long> isolatingOrgs = new ArrayList<>();
        for (DynamicObject parameter : BusinessDataServiceHelper.load("bos_appparameter", "org",
                new QFilter[] {new QFilter("appid", "=", appId), new QFilter(isolateParam, "=", true)})) {
            isolatingOrgs.add(parameter.getLong("org"));
        }
        if (isolatingOrgs.isEmpty()) {
            return null;
        }
        List<Object> groupIds = new ArrayList<>();
        List<Object> operatorIds = new ArrayList<>();
        for (DynamicObject group : BusinessDataServiceHelper.load("bd_operatorgroup", "id,entryentity",
                new QFilter[] {new QFilter("operatorgrouptype", "=", grpType),
                        new QFilter("entryentity.operatorid", "=", userId)})) {
            groupIds.add(group.getPkValue());
            for (DynamicObject member : group.getDynamicObjectCollection("entryentity")) {
                if (member.getLong("operatorid") == userId) {
                    operatorIds.add(member.getPkValue());
                }
            }
        }
        String mainOrg = EntityMetadataCache.getDataEntityType(entityId).getMainOrg();
        return new QFilter(mainOrg, "not in", isolatingOrgs).or(new QFilter(groupField, "in", groupIds))
                .or(new QFilter(operatorField, "in", operatorIds));
    }
}
