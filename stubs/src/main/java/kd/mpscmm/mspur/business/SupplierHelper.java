// Replacement for the shared module: suppliers and their business functions.
package kd.mpscmm.mspur.business;

import kd.bos.dataentity.entity.DynamicObject;
import kd.mpscmm.mspur.common.enums.SupplierFunction;

public class SupplierHelper {

    /**
     * The id of the supplier's related supplier under the key ("deliversupplierid",
     * "invoicesupplierid", "receivingsupplierid"), or null.
     */
    public static Long getOtherSupplier(DynamicObject supplier, String key) {
        throw new UnsupportedOperationException("not yet");
    }

    /** Whether the supplier has the function. */
    public static boolean validBizFunction(DynamicObject supplier, SupplierFunction function) {
        throw new UnsupportedOperationException("not yet");
    }
}
