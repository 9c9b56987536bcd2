// Replacement for the shared module: amounts, payment plan, quantity limits and filters of purchase orders.
package kd.mpscmm.mspur.business;

import java.math.BigDecimal;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.mpscmm.msbd.common.context.CommonContext;

public class PoTplHelper {

    /** Recalculates the payment plan of the bill shown in the form. */
    public static void calAmountPlan(IFormView view) {
        throw new UnsupportedOperationException("not yet");
    }

    /** The bill's header totals, by field key. */
    public static Map<String, BigDecimal> calBillAmount(DynamicObject bill) {
        throw new UnsupportedOperationException("not yet");
    }

    /** Sets the row's receive quantity limits from its rates. */
    public static void calcReceiveQtyUpDown(DynamicObject row) {
        throw new UnsupportedOperationException("not yet");
    }

    /** The id of the default owner of the row, from the bill's org. */
    public static Long getOrgOwner(IDataModel model, IFormView view, int rowIndex) {
        throw new UnsupportedOperationException("not yet");
    }

    /** The payment-plan context of the entity. */
    public static CommonContext getPayPlanCommonText(String entityId) {
        throw new UnsupportedOperationException("not yet");
    }

    /** The filter of the units that can be picked for the material. */
    public static QFilter getUnitF7QFilter(Long materialId, DynamicObject baseUnit) {
        throw new UnsupportedOperationException("not yet");
    }
}
