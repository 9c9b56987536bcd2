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
        throw new UnsupportedOperationException("not yet");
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
