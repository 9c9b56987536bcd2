// Replacement for the shared module: pay mode of a bill.
package kd.mpscmm.msbd.common.enums;

public enum PayModeEnum {
    CASH("CASH"),
    CREDIT("CREDIT");

    private final String value;

    PayModeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
