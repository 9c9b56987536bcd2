// Replacement for the shared module: currency conversion and exchange rates.
package kd.mpscmm.msbd.business.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;
import java.util.Map;

public class CurrencyHelper {

    /** The amount converted with the rate (divided by it when the rate is indirect), rounded. */
    public static BigDecimal convert(BigDecimal amount, BigDecimal exchangeRate, boolean isIndirectRate,
            int precision, RoundingMode roundingMode) {
        // 100 at rate 7 gives 700 (direct) or 14.29 (indirect, precision 2); no rate gives 0
        if (exchangeRate == null || exchangeRate.signum() == 0) {
            return BigDecimal.ZERO.setScale(precision);
        }
        return isIndirectRate ? amount.divide(exchangeRate, precision, roundingMode)
                : amount.multiply(exchangeRate).setScale(precision, roundingMode);
    }

    /** The rate between the currencies on the date: keys "exchangerate" and "exchangetype". */
    public static Map<String, Object> getExChangeRateMap(Long settleCurrencyId, Long currencyId, Long exRateTableId,
            Date exRateDate) {
        throw new UnsupportedOperationException("not yet");
    }

    /** The org's rate table and base currency: keys "exchangeRateTableID" and "baseCurrencyID"; or null. */
    public static Map<String, Long> getCurrencyAndExRateTable(Long orgId) {
        throw new UnsupportedOperationException("not yet");
    }
}
