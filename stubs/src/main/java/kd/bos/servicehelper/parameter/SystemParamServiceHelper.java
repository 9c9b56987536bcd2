// Stand-in for the host platform: parameters set per bill type.
package kd.bos.servicehelper.parameter;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class SystemParamServiceHelper {

    /** The parameter object of the bill type, stored in paramEntity; or null. */
    public static DynamicObject getBillTypeParameter(String formId, String paramEntity, Long billTypeId) {
        // one stored record per bill type, e.g. pm_billtypeparameter: billtype and its settings
        return BusinessDataServiceHelper.loadSingleFromCache(paramEntity,
                new QFilter("billtype", "=", billTypeId).toArray());
    }
}
