// Replacement for the shared module: questions about an object's metadata.
package kd.mpscmm.msbd.common.utils;

import kd.bos.dataentity.entity.DynamicObject;

public class MetadataUtils {

    /** True when the object has the property. */
    public static boolean checkProperty(DynamicObject obj, String prop) {
        return obj.containsProperty(prop);
    }
}
