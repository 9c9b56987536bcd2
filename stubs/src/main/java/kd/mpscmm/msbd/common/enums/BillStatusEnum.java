// Replacement for the shared module: bill status values, the same as StatusEnum's.
package kd.mpscmm.msbd.common.enums;

public enum BillStatusEnum {
    AUDIT(StatusEnum.AUDIT.getValue());

    private final String value;

    BillStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
