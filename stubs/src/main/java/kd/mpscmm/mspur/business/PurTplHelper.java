// Replacement for the shared module: the enter-amounts mode of purchase bills.
package kd.mpscmm.mspur.business;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;

public class PurTplHelper {

    /** Enables the amount or the price fields of the form according to the input-amount switch. */
    public static void setEnableByInputAmount(IFormView view) {
        throw new UnsupportedOperationException("not yet");
    }

    /** Whether prices are calculated back from entered amounts. */
    public static boolean isBackCalculate(IDataModel model) {
        throw new UnsupportedOperationException("not yet");
    }

    /** Recalculates the amounts of all rows and the totals of the bill shown in the form. */
    public static void calBillAllAmount(IFormView view, DynamicObject bill) {
        throw new UnsupportedOperationException("not yet");
    }
}
