// Replacement for the shared module: type of an operator group.
package kd.mpscmm.msbd.common.enums;

public enum OperatorGrpTypeEnum {
    PURCHASEGRP("CGZ");

    private final String value;

    OperatorGrpTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
