// Stand-in for the host platform: calls a service of another app. The one service the code calls,
// the base-data app's ProfitCenterService.batchEnableProfitCenter, answers from the orgs in the store.
package kd.bos.servicehelper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public class DispatchServiceHelper {

    @SuppressWarnings("unchecked")
    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName,
            Object... params) {
        // Only this one service answers in this stub; any other service or method throws, where
        // the platform calls whatever service the named app exposes.
        if (!"ProfitCenterService".equals(serviceName) || !"batchEnableProfitCenter".equals(methodName)) {
            throw new IllegalArgumentException("No service " + serviceName + "." + methodName);
        }
        return batchEnableProfitCenter((List<Long>) params[0]);
    }

    /** Per org id, whether the org uses profit centres (bos_org "enableprofitcenter"). */
    private static Map<Long, Boolean> batchEnableProfitCenter(List<Long> orgIds) {
        Map<Long, Boolean> result = new HashMap<>();
        for (DynamicObject org : QueryServiceHelper.query("bos_org", "id,enableprofitcenter",
                new QFilter("id", "in", orgIds).toArray())) {
            result.put(org.getLong("id"), org.getBoolean("enableprofitcenter"));
        }
        return result;
    }
}
