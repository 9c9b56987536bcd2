// Replacement for the shared module: the context of a bill's payment-plan calculation.
package kd.mpscmm.msbd.business.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.IFormView;
import kd.mpscmm.msbd.common.context.CommonContext;

public class AmountPlanContextHelper {

    /** The payment-plan context of the entity, or null when it has none. */
    public static CommonContext getContext(String entityId) {
        // a bill has a payment plan when its entity has the plan entry
        return EntityMetadataCache.getDataEntityType(entityId).getProperty("billentry_pay") == null ? null
                : new CommonContext();
    }

    /** Shows or hides the payment-plan columns of the form according to the bill. */
    public static void syncPlanColVisibility(IFormView view, DynamicObject bill) {
        // A pay condition makes the plan, so its columns are locked then and open to typing without
        // one (the stand-in view has no column visibility, only the enabled state).
        view.setEnable(bill.getDynamicObject("paycondition") == null, -1, "payrate", "payamount", "isprepay");
    }
}
