// Replacement for the shared module: reads how an imported or API value names its base data.
package kd.mpscmm.msbd.common.utils;

import java.util.HashMap;
import java.util.Map;

public class BillCreTypeUtils {

    /**
     * The imported value as a map: "importprop" names the property the value was given by, and that
     * property holds the value; null when nothing was imported.
     */
    public static Map<String, Object> format4ImportAndApi(Object importValue) {
        // base data comes as a map naming it by one property, e.g. {"number": "S001"} or {"id": 100001}
        if (!(importValue instanceof Map) || ((Map<?, ?>) importValue).isEmpty()) {
            return null;
        }
        Map.Entry<?, ?> given = ((Map<?, ?>) importValue).entrySet().iterator().next();
        Map<String, Object> result = new HashMap<>();
        result.put("importprop", given.getKey());
        result.put((String) given.getKey(), given.getValue());
        return result;
    }
}
