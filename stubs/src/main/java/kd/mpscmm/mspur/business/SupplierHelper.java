// Replacement for the shared module: suppliers and their business functions.
package kd.mpscmm.mspur.business;

import java.util.Arrays;

import kd.bos.dataentity.entity.DynamicObject;
import kd.mpscmm.mspur.common.enums.SupplierFunction;

public class SupplierHelper {

    /**
     * The id of the supplier's related supplier under the key ("deliversupplierid",
     * "invoicesupplierid", "receivingsupplierid"), or null.
     */
    public static Long getOtherSupplier(DynamicObject supplier, String key) {
        // the supplier keeps its delivering, invoicing and receiving suppliers under these keys
        long supplierId = supplier.getLong(key);
        return supplierId == 0L ? null : supplierId;
    }

    /** Whether the supplier has the function. */
    public static boolean validBizFunction(DynamicObject supplier, SupplierFunction function) {
        // "bizfunction" holds the values of the supplier's functions, comma separated, e.g. "1,2"
        String functions = supplier.getString("bizfunction");
        return functions != null && Arrays.asList(functions.split(",")).contains(function.getValue());
    }
}
