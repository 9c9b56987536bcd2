// Replacement for the shared module: close status of a bill row.
package kd.mpscmm.msbd.common.enums;

public enum RowCloseStatusEnum {
    UNROWCLOSE("A"),
    ROWCLOSE("B");

    private final String value;

    RowCloseStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
