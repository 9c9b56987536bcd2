// Stand-in for the host platform: parameters set per bill type.
package kd.bos.servicehelper.parameter;

import kd.bos.dataentity.entity.DynamicObject;

public class SystemParamServiceHelper {

    /** The parameter object of the bill type, stored in paramEntity; or null. */
    public static DynamicObject getBillTypeParameter(String formId, String paramEntity, Long billTypeId) {
        throw new UnsupportedOperationException("not yet");
    }
}
