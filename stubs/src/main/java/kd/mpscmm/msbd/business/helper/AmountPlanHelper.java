// Replacement for the shared module: builds a bill's payment plan from its pay condition.
package kd.mpscmm.msbd.business.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.IFormView;
import kd.mpscmm.msbd.common.context.CommonContext;

public class AmountPlanHelper {

    public static void changeAmountConditionForDynamicObject(CommonContext ctx, DynamicObject bill) {
        // One plan row per row of the bill's pay condition: its rate and prepay flag, the amounts split
        // by splitPayAmount. No condition leaves the plan as it is.
        DynamicObject payCondition = bill.getDynamicObject("paycondition");
        if (payCondition == null) {
            return;
        }
        DynamicObjectCollection plan = bill.getDynamicObjectCollection("billentry_pay");
        plan.clear();
        DynamicObjectCollection condRows = payCondition.getDynamicObjectCollection("entry");
        for (int i = 0; condRows != null && i < condRows.size(); i++) {
            DynamicObject row = plan.addNew();
            row.set("payrate", condRows.get(i).getBigDecimal("payrate"));
            row.set("isprepay", condRows.get(i).getBoolean("isprepay"));
        }
        splitPayAmount(bill);
    }

    /**
     * Sets each plan row's amount to its rate of the bill total (settle currency precision, 2
     * without one); when the rates make 100 % the last row takes what is left, e.g. 100 at 30/70
     * gives 30 and 70.
     */
    public static void splitPayAmount(DynamicObject bill) {
        BigDecimal total = bill.getBigDecimal("totalallamount");
        DynamicObject currency = bill.getDynamicObject("settlecurrency");
        int precision = currency == null ? 2 : currency.getInt("amtprecision");
        DynamicObjectCollection plan = bill.getDynamicObjectCollection("billentry_pay");
        BigDecimal rateSum = BigDecimal.ZERO;
        BigDecimal amountSum = BigDecimal.ZERO;
        for (int i = 0; i < plan.size(); i++) {
            BigDecimal rate = plan.get(i).getBigDecimal("payrate");
            rateSum = rateSum.add(rate);
            BigDecimal amount = total.multiply(rate).divide(BigDecimal.valueOf(100), precision, RoundingMode.HALF_UP);
            if (i == plan.size() - 1 && rateSum.compareTo(BigDecimal.valueOf(100)) == 0) {
                amount = total.subtract(amountSum);
            }
            amountSum = amountSum.add(amount);
            plan.get(i).set("payamount", amount);
        }
    }

    public static void changeAmountConditionForView(CommonContext ctx, IFormView view) {
        changeAmountConditionForDynamicObject(ctx, view.getModel().getDataEntity(true));
        view.updateView("billentry_pay");
    }
}
