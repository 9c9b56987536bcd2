// Replacement for the shared module: business categories of business types.
package kd.mpscmm.mspur.business;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class BizCategoryHelper {

    /** Number of the VMI business category (goods owned by the supplier until used). */
    private static final String VMI = "VMI";

    /** Whether the business type belongs to the VMI category. */
    public static boolean isVMI(Long bizTypeId) {
        DynamicObject bizType = BusinessDataServiceHelper.loadSingleFromCache(bizTypeId, "bd_biztype");
        DynamicObject category = bizType == null ? null
                : BusinessDataServiceHelper.loadSingleFromCache(bizType.getLong("bizcategory"), "bd_bizcategory");
        return category != null && VMI.equals(category.getString("number"));
    }
}
