// Replacement for the shared module: currency conversion and exchange rates.
package kd.mpscmm.msbd.business.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.mpscmm.msbd.common.enums.ExchangeTypeEnum;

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
        // One currency needs no rate: 1, direct. Else the bd_exrate record of the table from the
        // settle currency to the bill currency that took effect last on or before the date; no
        // record gives no rate.
        Map<String, Object> result = new HashMap<>();
        result.put("exchangerate", BigDecimal.ONE);
        result.put("exchangetype", ExchangeTypeEnum.DIRECT.getValue());
        if (Objects.equals(settleCurrencyId, currencyId)) {
            return result;
        }
        DynamicObject latest = null;
        for (DynamicObject rate : BusinessDataServiceHelper.load("bd_exrate", "rate,exchangetype,effectdate",
                new QFilter[] {new QFilter("exratetable", "=", exRateTableId),
                        new QFilter("fromcurrency", "=", settleCurrencyId), new QFilter("tocurrency", "=", currencyId),
                        new QFilter("effectdate", "<=", exRateDate)})) {
            if (latest == null || rate.getDate("effectdate").after(latest.getDate("effectdate"))) {
                latest = rate;
            }
        }
        result.put("exchangerate", latest == null ? null : latest.getBigDecimal("rate"));
        if (latest != null) {
            result.put("exchangetype", latest.getString("exchangetype"));
        }
        return result;
    }

    /** The org's rate table and base currency: keys "exchangeRateTableID" and "baseCurrencyID"; or null. */
    public static Map<String, Long> getCurrencyAndExRateTable(Long orgId) {
        // kept on the org's company (its accounting org): basecurrency and exratetable
        Map<String, Object> company = OrgHelper.getCompanyByOrg(orgId, false, true);
        if (company == null) {
            return null;
        }
        DynamicObject companyOrg = BusinessDataServiceHelper.loadSingleFromCache(company.get("id"), "bos_org");
        long exRateTableId = companyOrg.getLong("exratetable");
        long baseCurrencyId = companyOrg.getLong("basecurrency");
        Map<String, Long> result = new HashMap<>();
        result.put("exchangeRateTableID", exRateTableId == 0L ? null : exRateTableId);
        result.put("baseCurrencyID", baseCurrencyId == 0L ? null : baseCurrencyId);
        return result;
    }
}
