// Replacement for the shared module: change type of a change-bill row as the change model names it;
// the values are those of kd.mpscmm.msbd.common.enums.ChangeTypeEnum.
package kd.mpscmm.msbd.changemodel.common.consts;

public enum ChangeTypeEnum {
    CANCEL(kd.mpscmm.msbd.common.enums.ChangeTypeEnum.CANCEL.getValue());

    private final String value;

    ChangeTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
