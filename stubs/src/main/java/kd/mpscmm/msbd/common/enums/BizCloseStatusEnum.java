// Replacement for the shared module: business close status of a bill.
package kd.mpscmm.msbd.common.enums;

public enum BizCloseStatusEnum {
    UNCLOSE("A"),
    CLOSE("B");

    private final String value;

    BizCloseStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
