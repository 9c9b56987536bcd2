// Replacement for the shared module: direction of conversion between a material's stock unit and its second unit.
package kd.mpscmm.msbd.common.enums;

public enum UnitConvertDirEnum {
    UINV_U2ND("A"),
    U2ND_UINV("B"),
    UINVANDU2ND("C");

    private final String value;

    UnitConvertDirEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
