// Replacement for the shared module: discount type of a bill row: rate, per unit, fixed amount, none.
package kd.mpscmm.msbd.common.enums;

public enum DiscountTypeEnum {
    DISRATE("A"),
    UNITDIS("B"),
    FIXEDDIS("C"),
    NULL("NULL");

    private final String value;

    DiscountTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
