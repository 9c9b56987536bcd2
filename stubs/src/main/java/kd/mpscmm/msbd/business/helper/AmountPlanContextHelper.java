// Replacement for the shared module: the context of a bill's payment-plan calculation.
package kd.mpscmm.msbd.business.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.mpscmm.msbd.common.context.CommonContext;

public class AmountPlanContextHelper {

    /** The payment-plan context of the entity, or null when it has none. */
    public static CommonContext getContext(String entityId) {
        throw new UnsupportedOperationException("not yet");
    }

    /** Shows or hides the payment-plan columns of the form according to the bill. */
    public static void syncPlanColVisibility(IFormView view, DynamicObject bill) {
        throw new UnsupportedOperationException("not yet");
    }
}
