// Replacement for the shared module: change type of a change-bill row: added, changed, cancelled.
package kd.mpscmm.msbd.common.enums;

public enum ChangeTypeEnum {
    ADDNEW("A"),
    UPDATE("B"),
    CANCEL("C");

    private final String value;

    ChangeTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public static boolean isCancel(String changeType) {
        return CANCEL.value.equals(changeType);
    }

    public static boolean isUpdate(String changeType) {
        return UPDATE.value.equals(changeType);
    }
}
