// Replacement for the shared module: default business and line types.
package kd.mpscmm.msbd.business.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

public class BizTypeHelper {

    /** The default line type of the business type, or null. */
    public static Long getDefaultLineType(Long bizTypeId) {
        DynamicObject bizType = bizTypeId == null ? null
                : BusinessDataServiceHelper.loadSingleFromCache(bizTypeId, "bd_biztype");
        long lineTypeId = bizType == null ? 0L : bizType.getLong("defaultlinetype");
        return lineTypeId == 0L ? null : lineTypeId;
    }

    /** The default business type set in the bill type's parameter, or null. */
    public static Long getDefaultBizType(String entityId, Long billTypeId, String paramEntity) {
        DynamicObject parameter = SystemParamServiceHelper.getBillTypeParameter(entityId, paramEntity, billTypeId);
        long bizTypeId = parameter == null ? 0L : parameter.getLong("biztype");
        return bizTypeId == 0L ? null : bizTypeId;
    }
}
