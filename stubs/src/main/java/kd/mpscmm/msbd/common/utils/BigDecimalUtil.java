// Replacement for the shared module: null-safe checks and comparisons of decimals.
package kd.mpscmm.msbd.common.utils;

import java.math.BigDecimal;

public class BigDecimalUtil {
    public static final BigDecimal ZERO = BigDecimal.ZERO;
    public static final BigDecimal HUNDRED = new BigDecimal(100);

    /** The value, or zero when it is null. */
    public static BigDecimal getNotNull(BigDecimal value) {
        return value == null ? ZERO : value;
    }

    /** True when the value is zero (at any scale); null is not zero. */
    public static boolean isZero(BigDecimal value) {
        return value != null && value.signum() == 0;
    }

    /** True when the value is null or zero. */
    public static boolean isBlank(BigDecimal value) {
        return value == null || value.signum() == 0;
    }

    /** True when the value is above zero; null is not. */
    public static boolean largeZero(BigDecimal value) {
        return value != null && value.signum() > 0;
    }

    /** a > b, a null taken as zero. */
    public static boolean largeThan(BigDecimal a, BigDecimal b) {
        return getNotNull(a).compareTo(getNotNull(b)) > 0;
    }

    /** a < b, a null taken as zero. */
    public static boolean lessThan(BigDecimal a, BigDecimal b) {
        return getNotNull(a).compareTo(getNotNull(b)) < 0;
    }
}
