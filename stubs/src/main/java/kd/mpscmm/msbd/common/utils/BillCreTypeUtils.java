// Replacement for the shared module: reads how an imported or API value names its base data.
package kd.mpscmm.msbd.common.utils;

import java.util.Map;

public class BillCreTypeUtils {

    /**
     * The imported value as a map: "importprop" names the property the value was given by, and that
     * property holds the value; null when nothing was imported.
     */
    public static Map<String, Object> format4ImportAndApi(Object importValue) {
        throw new UnsupportedOperationException("not yet");
    }
}
