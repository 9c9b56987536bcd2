// Replacement for the shared module: change status of a bill (a change bill in progress or not).
package kd.mpscmm.msbd.common.enums;

public enum ChangeStatusEnum {
    CHANGING("B");

    private final String value;

    ChangeStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
