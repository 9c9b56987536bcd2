// Replacement for the shared module: owner type; the value is the entity of the owner.
package kd.mpscmm.msbd.common.enums;

public enum OwnerTypeEnum {
    OWNERTYPE_ORG("bos_org"),
    OWNERTYPE_SUPPLIER("bd_supplier");

    private final String value;

    OwnerTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
