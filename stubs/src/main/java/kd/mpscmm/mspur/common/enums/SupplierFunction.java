// Replacement for the shared module: the business functions a supplier can have. A supplier's
// "bizfunction" text holds the values of its functions, comma separated.
package kd.mpscmm.mspur.common.enums;

import kd.bos.dataentity.resource.ResManager;

public enum SupplierFunction {
    PURCHASE("1"),
    DELIVER("2"),
    INVOICE("3"),
    RECEIVE("4");

    private final String value;

    SupplierFunction(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public String getName() {
        return switch (this) {
            case PURCHASE -> ResManager.loadKDString("采购", "SupplierFunction_0", "scmc-sctm");
            case DELIVER -> ResManager.loadKDString("供货", "SupplierFunction_1", "scmc-sctm");
            case INVOICE -> ResManager.loadKDString("结算", "SupplierFunction_2", "scmc-sctm");
            case RECEIVE -> ResManager.loadKDString("收款", "SupplierFunction_3", "scmc-sctm");
        };
    }
}
