// Replacement for the shared module: the enter-amounts mode of purchase bills.
package kd.mpscmm.mspur.business;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.mpscmm.msbd.business.helper.CurrencyHelper;
import kd.mpscmm.msbd.common.enums.DiscountTypeEnum;
import kd.mpscmm.msbd.common.enums.ExchangeTypeEnum;

public class PurTplHelper {

    /** Enables the amount or the price fields of the form according to the input-amount switch. */
    public static void setEnableByInputAmount(IFormView view) {
        // entering amounts: amounts are typed and prices follow; otherwise prices are typed
        boolean inputAmount = isBackCalculate(view.getModel());
        view.setEnable(inputAmount, -1, "amount", "amountandtax");
        view.setEnable(!inputAmount, -1, "price", "priceandtax");
    }

    /** Whether prices are calculated back from entered amounts. */
    public static boolean isBackCalculate(IDataModel model) {
        return Boolean.TRUE.equals(model.getValue("inputamount"));
    }

    /** Recalculates the amounts of all rows and the totals of the bill shown in the form. */
    public static void calBillAllAmount(IFormView view, DynamicObject bill) {
        // Per row, from the price the tax switch names (priceandtax when istax, else price) and the
        // qty, less the discount: rate "A" in % of the gross, unit "B" and fixed "C" per unit (tax
        // included when istax, else net, its amount then taxed). E.g. qty 2, price 100, tax 13 %,
        // unit discount 10: istax gives 206 = (113 - 10) × 2, tax 23.70; else 180 net, 203.40.
        boolean isTax = bill.getBoolean("istax");
        DynamicObject settleCurrency = bill.getDynamicObject("settlecurrency");
        DynamicObject currency = bill.getDynamicObject("currency");
        int precision = settleCurrency == null ? PRECISION : settleCurrency.getInt("amtprecision");
        int curPrecision = currency == null ? PRECISION : currency.getInt("amtprecision");
        BigDecimal exchangeRate = bill.getBigDecimal("exchangerate");
        boolean isIndirectRate = ExchangeTypeEnum.isIndirectRate(bill.getString("exchangetype"));
        BigDecimal totalAmount = BigDecimal.ZERO;
        BigDecimal totalTaxAmount = BigDecimal.ZERO;
        BigDecimal totalAllAmount = BigDecimal.ZERO;
        for (DynamicObject row : bill.getDynamicObjectCollection("billentry")) {
            BigDecimal qty = row.getBigDecimal("qty");
            BigDecimal taxFactor = BigDecimal.ONE.add(row.getBigDecimal("taxrate").divide(HUNDRED));
            BigDecimal price = isTax ? row.getBigDecimal("priceandtax") : row.getBigDecimal("price");
            String discountType = row.getString("discounttype");
            BigDecimal discountRate = row.getBigDecimal("discountrate");
            BigDecimal discount = BigDecimal.ZERO;
            if (DiscountTypeEnum.DISRATE.getValue().equals(discountType)) {
                discount = price.multiply(qty).multiply(discountRate).divide(HUNDRED);
            } else if (DiscountTypeEnum.UNITDIS.getValue().equals(discountType)
                    || DiscountTypeEnum.FIXEDDIS.getValue().equals(discountType)) {
                discount = discountRate.multiply(qty);
            }
            BigDecimal net = price.multiply(qty).subtract(discount).setScale(precision, RoundingMode.HALF_UP);
            BigDecimal amount;
            BigDecimal taxAmount;
            BigDecimal amountAndTax;
            if (isTax) {
                amountAndTax = net;
                taxAmount = amountAndTax.divide(taxFactor, PRECISION, RoundingMode.HALF_UP)
                        .multiply(taxFactor.subtract(BigDecimal.ONE)).setScale(precision, RoundingMode.HALF_UP);
                amount = amountAndTax.subtract(taxAmount);
                row.set("price", price.divide(taxFactor, PRECISION, RoundingMode.HALF_UP));
            } else {
                amount = net;
                taxAmount = amount.multiply(taxFactor.subtract(BigDecimal.ONE)).setScale(precision, RoundingMode.HALF_UP);
                amountAndTax = amount.add(taxAmount);
                discount = discount.multiply(taxFactor);
                row.set("priceandtax", price.multiply(taxFactor).setScale(PRECISION, RoundingMode.HALF_UP));
            }
            BigDecimal curAmountAndTax = CurrencyHelper.convert(amountAndTax, exchangeRate, isIndirectRate, curPrecision,
                    RoundingMode.HALF_UP);
            BigDecimal curTaxAmount = CurrencyHelper.convert(taxAmount, exchangeRate, isIndirectRate, curPrecision,
                    RoundingMode.HALF_UP);
            row.set("discountamount", discount.setScale(precision, RoundingMode.HALF_UP));
            row.set("amount", amount);
            row.set("taxamount", taxAmount);
            row.set("amountandtax", amountAndTax);
            row.set("curamountandtax", curAmountAndTax);
            row.set("curtaxamount", curTaxAmount);
            row.set("curamount", curAmountAndTax.subtract(curTaxAmount));
            totalAmount = totalAmount.add(amount);
            totalTaxAmount = totalTaxAmount.add(taxAmount);
            totalAllAmount = totalAllAmount.add(amountAndTax);
        }
        bill.set("totalamount", totalAmount);
        bill.set("totaltaxamount", totalTaxAmount);
        bill.set("totalallamount", totalAllAmount);
        view.updateView("billentry");
        view.updateView("totalamount");
        view.updateView("totaltaxamount");
        view.updateView("totalallamount");
    }

    /** Decimals of prices, and of amounts without a currency. */
    private static final int PRECISION = 10;

    private static final BigDecimal HUNDRED = new BigDecimal(100);
}
