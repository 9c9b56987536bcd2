// Replacement for the shared module: owners of stock.
package kd.mpscmm.msbd.business.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IPageCache;
import kd.bos.orm.query.QFilter;

public class OwnerHelper {

    /** The filter of the owners that can be picked for the owner type and the deliver org. */
    public static QFilter getOwnerF7QFilter(String ownerType, DynamicObject deliverOrg, IPageCache pageCache) {
        throw new UnsupportedOperationException("not yet");
    }

    /** The id of the org's default owner, or null. */
    public static Long getDefaultOwner(Long orgId) {
        throw new UnsupportedOperationException("not yet");
    }
}
