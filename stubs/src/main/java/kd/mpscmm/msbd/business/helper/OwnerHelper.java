// Replacement for the shared module: owners of stock.
package kd.mpscmm.msbd.business.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IPageCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.mpscmm.msbd.common.enums.BillStatusEnum;
import kd.mpscmm.msbd.common.enums.EnableStatusEnum;
import kd.mpscmm.msbd.common.enums.OwnerTypeEnum;

public class OwnerHelper {

    /** The filter of the owners that can be picked for the owner type and the deliver org. */
    public static QFilter getOwnerF7QFilter(String ownerType, DynamicObject deliverOrg, IPageCache pageCache) {
        // Stock is owned by accounting orgs, or by audited, enabled suppliers.
        if (OwnerTypeEnum.OWNERTYPE_SUPPLIER.getValue().equals(ownerType)) {
            return new QFilter("status", "=", BillStatusEnum.AUDIT.getValue())
                    .and(new QFilter("enable", "=", EnableStatusEnum.ENABLE.getValue()));
        }
        return new QFilter("fisaccounting", "=", true);
    }

    /** The id of the org's default owner, or null. */
    public static Long getDefaultOwner(Long orgId) {
        DynamicObject org = orgId == null ? null : BusinessDataServiceHelper.loadSingleFromCache(orgId, "bos_org");
        DynamicObject owner = org == null ? null : org.getDynamicObject("defaultowner");
        return owner == null ? null : (Long) owner.getPkValue();
    }
}
