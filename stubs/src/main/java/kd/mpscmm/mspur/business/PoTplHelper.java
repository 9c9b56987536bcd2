// Replacement for the shared module: amounts, payment plan, quantity limits and filters of purchase orders.
package kd.mpscmm.mspur.business;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.mpscmm.msbd.common.context.CommonContext;

public class PoTplHelper {

    /** Recalculates the payment plan of the bill shown in the form. */
    public static void calAmountPlan(IFormView view) {
        IDataModel model = view.getModel();
        BigDecimal total = (BigDecimal) model.getValue("totalallamount");
        DynamicObject currency = (DynamicObject) model.getValue("settlecurrency");
        int precision = currency == null ? 2 : currency.getInt("amtprecision");
        int rowCount = model.getEntryRowCount("billentry_pay");
        BigDecimal rateSum = BigDecimal.ZERO;
        BigDecimal amountSum = BigDecimal.ZERO;
        for (int i = 0; i < rowCount; i++) {
            BigDecimal rate = (BigDecimal) model.getValue("payrate", i);
            rateSum = rateSum.add(rate);
            BigDecimal amount = total.multiply(rate).divide(BigDecimal.valueOf(100), precision, RoundingMode.HALF_UP);
            // when the rates make up the whole plan, the last row takes what is left of the total
            if (i == rowCount - 1 && rateSum.compareTo(BigDecimal.valueOf(100)) == 0) {
                amount = total.subtract(amountSum);
            }
            amountSum = amountSum.add(amount);
            model.setValue("payamount", amount, i);
        }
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
        // the base unit and every unit the material (through its master) converts from
        DynamicObject material = BusinessDataServiceHelper.loadSingleFromCache(materialId, "bd_material");
        DynamicObject master = material == null ? null : material.getDynamicObject("masterid");
        Object masterId = master == null ? materialId : master.getPkValue();
        List<Object> unitIds = new ArrayList<>();
        if (baseUnit != null) {
            unitIds.add(baseUnit.getPkValue());
        }
        for (DynamicObject conv : BusinessDataServiceHelper.load("bd_measureunitconv", "unit",
                new QFilter("material", "=", masterId).toArray())) {
            unitIds.add(conv.getDynamicObject("unit").getPkValue());
        }
        return new QFilter("id", "in", unitIds);
    }
}
