// Replacement for the shared module: the enter-amounts mode of purchase bills.
package kd.mpscmm.mspur.business;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;

public class PurTplHelper {

    /** Enables the amount or the price fields of the form according to the input-amount switch. */
    public static void setEnableByInputAmount(IFormView view) {
        // entering amounts: the amount the tax switch calculates from is typed and prices follow;
        // otherwise prices are typed
        boolean inputAmount = isBackCalculate(view.getModel());
        boolean isTax = Boolean.TRUE.equals(view.getModel().getValue("istax"));
        view.setEnable(inputAmount && !isTax, -1, "amount");
        view.setEnable(inputAmount && isTax, -1, "amountandtax");
        view.setEnable(!inputAmount, -1, "price", "priceandtax");
    }

    /** Whether prices are calculated back from entered amounts. */
    public static boolean isBackCalculate(IDataModel model) {
        return Boolean.TRUE.equals(model.getValue("inputamount"));
    }

    /** Recalculates the amounts of all rows and the totals of the bill shown in the form. */
    public static void calBillAllAmount(IFormView view, DynamicObject bill) {
        PoTplHelper.calBillAmount(bill).forEach(bill::set);
        view.updateView("billentry");
        view.updateView("totalamount");
        view.updateView("totaltaxamount");
        view.updateView("totalallamount");
    }
}
