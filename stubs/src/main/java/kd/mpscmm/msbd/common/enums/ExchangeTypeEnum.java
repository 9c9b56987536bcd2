// Replacement for the shared module: exchange-rate type, direct or indirect.
package kd.mpscmm.msbd.common.enums;

public enum ExchangeTypeEnum {
    DIRECT("A"),
    INDIRECT("B");

    private final String value;

    ExchangeTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public static boolean isIndirectRate(String exchangeType) {
        return INDIRECT.value.equals(exchangeType);
    }
}
