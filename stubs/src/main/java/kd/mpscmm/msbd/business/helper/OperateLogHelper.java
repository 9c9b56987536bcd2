// Replacement for the shared module: application logs of operations, kept in the store (entity
// "bos_operatelog").
package kd.mpscmm.msbd.business.helper;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.log.api.AppLogInfo;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class OperateLogHelper {

    public static AppLogInfo buildAppLogInfo(Long userId, String appId, String entityName, Long orgId, Date time,
            String opName, String message) {
        return new AppLogInfo(userId, appId, entityName, orgId, time, opName, message);
    }

    public static void saveAppLog(List<AppLogInfo> logs) {
        List<DynamicObject> entries = new ArrayList<>();
        for (AppLogInfo log : logs) {
            DynamicObject entry = BusinessDataServiceHelper.newDynamicObject("bos_operatelog");
            entry.set("userid", log.getUserId());
            entry.set("appid", log.getAppId());
            entry.set("entity", log.getEntityName());
            entry.set("orgid", log.getOrgId());
            entry.set("time", log.getTime());
            entry.set("opname", log.getOpName());
            entry.set("message", log.getMessage());
            entries.add(entry);
        }
        SaveServiceHelper.save(entries.toArray(new DynamicObject[0]));
    }
}
