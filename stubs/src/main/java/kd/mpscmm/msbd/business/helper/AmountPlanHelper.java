// Replacement for the shared module: builds a bill's payment plan from its pay condition.
package kd.mpscmm.msbd.business.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.mpscmm.msbd.common.context.CommonContext;

public class AmountPlanHelper {

    public static void changeAmountConditionForDynamicObject(CommonContext ctx, DynamicObject bill) {
        throw new UnsupportedOperationException("not yet");
    }

    public static void changeAmountConditionForView(CommonContext ctx, IFormView view) {
        throw new UnsupportedOperationException("not yet");
    }
}
