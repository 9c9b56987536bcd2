/*
 * Recomputes the money fields of a bill's rows from whichever field was edited, and keeps the
 * header totals in step. The fields are the amount without tax, the tax, the total with tax, their
 * local-currency equivalents, the unit prices and the discount amount. The public entry points
 * work either on chosen row indexes or on every row in "billentry", and all of them read and write
 * the same bill object. Header totals are usually changed by adding the difference between a row's
 * new value and its old one, so that difference must be taken while the row still holds the old
 * value. Writes go through the view model when one is given, otherwise onto the bill directly. The
 * discount-rate checks are separate helpers that only read rows.
 */
package kd.scmc.sctm.business;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.mpscmm.msbd.business.helper.CurrencyHelper;
import kd.mpscmm.msbd.common.enums.DiscountTypeEnum;
import kd.mpscmm.msbd.common.enums.ExchangeTypeEnum;
import kd.mpscmm.msbd.common.utils.BigDecimalUtil;

/**
 * description:反算辅助类
 */
public class BackCalculationHelper {


    /**
     * 精确到10位小数
     */
    public static final int PRECISION = 10;

    /**
     * 按指定字段反算明细行金额
     *
     * @param bill       单据
     * @param rowIndexs  需要反算的明细行索引
     * @param propName   计算取值字段名称
     * @param model      单据视图模型
     */
    public static void backCalculation(DynamicObject bill, int[] rowIndexs, String propName, IDataModel model) {
        //明细
        DynamicObjectCollection entries = bill.getDynamicObjectCollection("billentry");
        // Indexes are positions in "billentry" and are not checked here. Rows are processed in
        // array order, and each row also nudges the header totals through calculationAmount.
        for (int rowindex : rowIndexs) {
            DynamicObject entry = entries.get(rowindex);

            calculationAmount(bill, entry, propName, model);
        }
    }

    /**
     * Recalculates every row, then sums the row values just written into three fresh totals. Those
     * totals overwrite the header, so any per-row adjustments made inside calculationAmount are
     * replaced by these sums at the end.
     */
    private static void calculWholeBill(DynamicObjectCollection entries, DynamicObject bill, String propName, IDataModel model) {
        BigDecimal totalAmount = BigDecimal.ZERO; // 总不含税金额
        BigDecimal totalAllAmount = BigDecimal.ZERO; // 总价税合计
        BigDecimal totalTaxAmount = BigDecimal.ZERO; // 总税额
        for (DynamicObject entry : entries) {
            calculationAmount(bill, entry, propName, model);

            // Reads the row after calculationAmount has set it, so the sums use the rounded,
            // recalculated values.
            totalAllAmount = totalAllAmount.add(entry.getBigDecimal("amountandtax"));
            totalAmount = totalAmount.add(entry.getBigDecimal("amount"));
            totalTaxAmount = totalTaxAmount.add(entry.getBigDecimal("taxamount"));

        }
        // Totals go through the model when one is supplied, otherwise they are set on the bill
        // directly.
        if (model != null) {
            model.setValue("totalallamount", totalAllAmount);
            model.setValue("totalamount", totalAmount);
            model.setValue("totaltaxamount", totalTaxAmount);
        } else {
            bill.set("totalallamount", totalAllAmount);
            bill.set("totalamount", totalAmount);
            bill.set("totaltaxamount", totalTaxAmount);
        }

    }

    /**
     * 汇总批价
     * @param bill
     * @param propName
     * @param model
     */
    public static void backCalculsettlecurrency(DynamicObject bill, String propName, IDataModel model) {

        //明细
        DynamicObjectCollection entries = bill.getDynamicObjectCollection("billentry");
        // Uses the caller's propName for every row, so the chosen branch in calculationAmount is
        // the same across the whole bill.
        calculWholeBill(entries, bill, propName, model);
    }

    /**
     * 每行 价税合计，不含税金额，税金 的计算
     *
     * @param bill              单据
     * @param entry             行记录
     * @param propName          计算取值字段名称
     * @param model             单据视图模型
     */
    private static void calculationAmount(DynamicObject bill, DynamicObject entry, String propName, IDataModel model) {
        //保留字段和新增字段
        Boolean istax = (Boolean) bill.get("istax"); // 含税
        // The stored rate is a percentage; for example 13 becomes 0.1300000000 after the division.
        BigDecimal taxRate = entry.getBigDecimal("taxrate"); // 税率
        taxRate = taxRate.divide(BigDecimalUtil.HUNDRED, PRECISION, RoundingMode.HALF_UP); // 除以百分百之后的税率
        // Both precisions fall back to PRECISION (10) when the bill has no settlement or local
        // currency object.
        int precision = getPrecision(bill); // 结算币种的精度
        int currencyPrecision = getCurrencyPrecision(bill); // 本位币精度
        // 参与计算字段保留10位精度
        BigDecimal amountAndTax = BigDecimal.ZERO; // 含税金额
        BigDecimal curAmountAndTax = BigDecimal.ZERO; // 本位币含税金额
        BigDecimal taxAmount = BigDecimal.ZERO; // 税额
        BigDecimal curTaxAmount = BigDecimal.ZERO; // 本位币税额
        BigDecimal amount = BigDecimal.ZERO; // 不含税金额
        BigDecimal curamount = BigDecimal.ZERO; //本位币不含税
        BigDecimal priceAndTax = BigDecimal.ZERO; // 含税单价
        BigDecimal price = BigDecimal.ZERO; // 不含税单价
        BigDecimal discountamount = BigDecimal.ZERO;// 折扣额
        // 汇率
        BigDecimal exChangeRate = bill.getBigDecimal("exchangerate");
        // Passed to CurrencyHelper.convert so the exchange rate is applied according to the bill's
        // exchange type.
        boolean isIndirectRate = ExchangeTypeEnum.isIndirectRate(bill.getString("exchangetype")); // 是否间接汇率

        // 精度自动调整
        if (Boolean.TRUE.equals(istax) && "amountandtax".equals(propName)) {
            //含税价税合计
            amountAndTax = entry.getBigDecimal("amountandtax");
            // This branch runs only for a tax-inclusive bill when the total with tax was edited.
            // The row total is rounded to the settlement precision, and tax and amount are derived
            // from it.
            amountAndTax = amountAndTax.setScale(precision, RoundingMode.HALF_UP); // 含税金额精度自动调整
            // 含税金额 * 汇率 = 含税本位币金额
            curAmountAndTax = CurrencyHelper.convert(amountAndTax, exChangeRate, isIndirectRate, currencyPrecision,
                    RoundingMode.HALF_UP);

            // Example: total 113.00 at rate 13 gives 113 / 1.13 = 100.0000000000, times 0.13 =
            // 13.00 after rounding. The amount is then 113.00 - 13.00 = 100.00.
            taxAmount = (amountAndTax.divide((BigDecimal.ONE.add(taxRate)),
                    PRECISION, RoundingMode.HALF_UP)).multiply(taxRate);
            taxAmount = taxAmount.setScale(precision, RoundingMode.HALF_UP); //税额精度自动调整

            // 税额 * 汇率 = 本位币
            curTaxAmount = CurrencyHelper.convert(taxAmount, exChangeRate, isIndirectRate, currencyPrecision,
                    RoundingMode.HALF_UP);

            // 不含税金额 = 含税金额-税额
            amount = amountAndTax.subtract(taxAmount);
            amount = amount.setScale(precision, RoundingMode.HALF_UP); // 不含税金额精度自动调整

            // The local amount is the local total minus local tax, not a separate conversion of
            // the amount, so the three local values always add up exactly.
            curamount = curAmountAndTax.subtract(curTaxAmount);
            curamount = curamount.setScale(currencyPrecision, RoundingMode.HALF_UP); // 本位币不含税金额精度自动调整
            // 含税单价，不含税单价 精度统一保留10位
            Map<String, BigDecimal> result = calPriceAndDiscountamount(bill, entry, Boolean.FALSE);
            // calPriceAndDiscountamount reads "amountandtax" from the row, which in this branch
            // already holds the edited total. It rounds that total itself before dividing by
            // quantity.
            priceAndTax = result.get("priceandtax");
            price = result.get("price");
            discountamount = result.get("discountamount");

            // 计算税额汇总（含尾差）--与不含税对比
            changeTotalAmount(bill, entry, taxAmount, "taxamount", "totaltaxamount");
            // 计算金额汇总（含尾差）
            changeTotalAmount(bill, entry, amount, "amount", "totalamount");
        } else if ("amount".equals(propName)) {

            // This branch does not test istax, so it serves both bill kinds. If propName matches
            // neither branch, the zero start values are what the writes below store.
            amount = entry.getBigDecimal("amount");
            amount = amount.setScale(precision, RoundingMode.HALF_UP); // 金额精度自动调整
            // 不含税金额 * 汇率 = 本位币不含税金额
            curamount = CurrencyHelper.convert(amount, exChangeRate, isIndirectRate, currencyPrecision,
                    RoundingMode.HALF_UP);

            // 税额 = 金额 * 税率
            taxAmount = amount.multiply(taxRate);
            // Example: amount 100.00 at rate 13 gives 13.0000000000, rounded to 13.00, so the
            // total becomes 113.00.
            taxAmount = taxAmount.setScale(precision, RoundingMode.HALF_UP); //税额精度自动调整

            // 税额 * 汇率 = 本位币
            curTaxAmount = CurrencyHelper.convert(taxAmount, exChangeRate, isIndirectRate, currencyPrecision,
                    RoundingMode.HALF_UP);

            // 含税金额 = 不含税金额+税额
            amountAndTax = amount.add(taxAmount);
            amountAndTax = amountAndTax.setScale(precision, RoundingMode.HALF_UP); // 含税金额精度自动调整

            curAmountAndTax = curamount.add(curTaxAmount);
            // The balance for the header total has to be taken from the row's old total before the
            // next write replaces it, or it would be zero.
            curAmountAndTax = curAmountAndTax.setScale(currencyPrecision, RoundingMode.HALF_UP); // 本位币含税金额精度自动调整
            // 计算价税合计汇总（含尾差）
            BigDecimal balance = calcTotalBalance(entry, amountAndTax, "amountandtax");
            // The prices of a tax-inclusive bill are taken from the row's new total.
            entry.set("amountandtax", amountAndTax);
            // 含税单价，不含税单价 精度统一保留10位
            Map<String, BigDecimal> result = calPriceAndDiscountamount(bill, entry, Boolean.FALSE);
            priceAndTax = result.get("priceandtax");
            price = result.get("price");
            discountamount = result.get("discountamount");

            // 计算税额汇总（含尾差）--与不含税对比
            changeTotalAmount(bill, entry, taxAmount, "taxamount", "totaltaxamount");
            // Only the total with tax goes through the model here. The tax total is changed on the
            // bill by changeTotalAmount, and totalamount is left as it was.
            if (model != null) {
                model.setValue("totalallamount", bill.getBigDecimal("totalallamount").add(balance));
            } else {
                bill.set("totalallamount", bill.getBigDecimal("totalallamount").add(balance));
            }
        }

        // Every branch ends here, so all nine fields are overwritten each time. Discount rate is
        // not among them.
        entry.set("amount", amount);
        entry.set("curamount", curamount);
        entry.set("taxamount", taxAmount);
        entry.set("curtaxamount", curTaxAmount);
        entry.set("amountandtax", amountAndTax);
        entry.set("curamountandtax", curAmountAndTax);
        entry.set("price", price);
        entry.set("priceandtax", priceAndTax);
        entry.set("discountamount", discountamount);

    }

    /**
     * Writes the header total straight onto the bill, never through the model, even when callers
     * have one.
     */
    private static void changeTotalAmount(DynamicObject bill, DynamicObject entryInfo,
                                          BigDecimal amount, String entryAmountField, String headAmountField) {
        // Adds only the difference between the new value and what the row still holds, so it must
        // run before the row field is overwritten. Called after entry.set it would add zero.
        // Example: a row tax of 13.00 recalculated to 12.99 lowers the header total by 0.01.
        BigDecimal balance = amount.subtract(entryInfo.getBigDecimal(entryAmountField));
        bill.set(headAmountField, bill.getBigDecimal(headAmountField).add(balance));
    }

    /**
     * Same difference as changeTotalAmount, but returned, so the caller chooses whether to write
     * through the model or the bill. It must still be called before the row field is overwritten.
     */
    private static BigDecimal calcTotalBalance(DynamicObject entryInfo,
                                               BigDecimal amount, String entryAmountField) {
        return amount.subtract(entryInfo.getBigDecimal(entryAmountField));
    }

    /**
     * @param bill 单据
     * @Description: 获取精度
     */
    static int getPrecision(DynamicObject bill) {
        // 结算币的精度需要读取结算本位币和结算币的精度，货币是结算货币
        int precision = PRECISION;
        DynamicObject currency = bill.getDynamicObject("settlecurrency");
        if (currency != null) {
            // "amtprecision" on the settlement currency sets the scale of every
            // settlement-currency amount rounded in this class.
            precision = currency.getInt("amtprecision");
        }
        return precision;
    }

    /**
     * @param bill 单据
     * @Description: 获取币种精度
     */
    static int getCurrencyPrecision(DynamicObject bill) {
        DynamicObject currencyObj = bill.getDynamicObject("currency"); // 本位币
        int currencyPrecision = PRECISION; // 本位币精度
        if (currencyObj != null) {
            // Scale used for every local-currency amount and for each CurrencyHelper.convert
            // result.
            currencyPrecision = currencyObj.getInt("amtprecision");
        }
        return currencyPrecision;
    }

    /**
     * 计算含税单价和不含税单价 以及折扣额
     *
     * @param bill
     * @param entry
     * @param isCalDiscountRate
     * @return
     */
    private static Map<String, BigDecimal> calPriceAndDiscountamount(DynamicObject bill, DynamicObject entry, Boolean isCalDiscountRate) {
        // These zeros are returned unchanged when quantity is not positive, except for gift rows,
        // which keep their existing prices.
        BigDecimal priceAndTax = BigDecimal.ZERO; // 含税单价
        BigDecimal discountamount = BigDecimal.ZERO;//折扣额
        BigDecimal price = BigDecimal.ZERO; // 不含税单价
        Boolean istax = (Boolean) bill.get("istax"); // 含税
        // 折扣类型
        String discountType = entry.getString("discounttype");
        // 折扣率
        BigDecimal discountrate = entry.getBigDecimal("discountrate");
        // A null flag would throw when unboxed in the conditions below, so it is treated as false.
        if(isCalDiscountRate == null){
            isCalDiscountRate= Boolean.FALSE;
        }
        // A fixed discount with the flag set takes the row's discount amount as input. The rate is
        // cleared here and later rebuilt as a per-unit amount.
        if(DiscountTypeEnum.FIXEDDIS.getValue().equals(discountType) && isCalDiscountRate){
            discountrate = BigDecimal.ZERO;
            discountamount = entry.getBigDecimal("discountamount");
        }
        boolean isPresent = entry.getBoolean("ispresent"); // 是否赠品
        // The kept prices survive a positive quantity only under the percentage discount type;
        // every other discount type recomputes them from the amounts.
        if (isPresent) { // 当前行为赠品行时，沿用表体含税单价和不含税单价
            priceAndTax = entry.getBigDecimal("priceandtax"); //含税 单价
            price = entry.getBigDecimal("price"); // 不含税单价
        }
        BigDecimal qty = entry.getBigDecimal("qty"); // 数量
        // A zero or negative quantity skips every division by quantity, and the defaults are
        // returned.
        if (qty.compareTo(BigDecimal.ZERO) > 0) {
            // 税率， 保留10位精度
            BigDecimal taxRate = entry.getBigDecimal("taxrate"); // 税率
            taxRate = taxRate.divide(BigDecimalUtil.HUNDRED, PRECISION, RoundingMode.HALF_UP); // 除以百分百之后的税率
            // 结算币的精度需要读取结算本位币和结算币的精度
            int precision = getPrecision(bill);
            // A null istax on the bill throws here on unboxing.
            if (istax) {
                BigDecimal amountAndTax = entry.getBigDecimal("amountandtax"); // 含税金额
                amountAndTax = amountAndTax.setScale(precision, RoundingMode.HALF_UP);
                // Example with percentage discount: total 90.00, quantity 2, rate 10 gives 45 /
                // 0.9 = 50.0000000000 per unit, and the discount amount 50 × 2 × 0.10 = 10.00.
                if(DiscountTypeEnum.DISRATE.getValue().equals(discountType)) {
                    // 折扣率需根据处理后的金额计算，表体折扣率是 百分之几 ,所以这里除以100处理
                    BigDecimal dividedDiscountRate = discountrate.divide(BigDecimalUtil.HUNDRED, PRECISION, RoundingMode.HALF_UP);
                    // 含税单价 = 含税金额/数量,保留10位精度重新计算,根据折扣类型来计取,如果是是赠品行,则按赠品行已有单价计算
                    //(含税_不含税)单价=金额/(1-百分比额)/数量
                    if (!isPresent) {
                        // A discount rate of 100 makes the divisor zero, and BigDecimal.divide
                        // then throws ArithmeticException. The two check methods below flag such
                        // rows.
                        priceAndTax = amountAndTax.divide(qty, PRECISION, RoundingMode.HALF_UP).divide((BigDecimal.ONE.subtract(dividedDiscountRate)),
                                PRECISION, RoundingMode.HALF_UP);
                    } else {
                        // Gift rows keep their price, only rescaled to 10 places, and the discount
                        // amount is still taken from it.
                        priceAndTax = priceAndTax.setScale(PRECISION, RoundingMode.HALF_UP);
                    }
                    //折扣额=(含税_不含税)单价*数量*百分比额
                    discountamount = priceAndTax.multiply(qty).multiply(dividedDiscountRate);
                    discountamount = discountamount.setScale(precision, RoundingMode.HALF_UP);
                }else if(!DiscountTypeEnum.UNITDIS.getValue().equals(discountType)
                        && (!DiscountTypeEnum.FIXEDDIS.getValue().equals(discountType) || isCalDiscountRate)){
                    // Example: total 90.00, entered discount 10.00, quantity 2 gives a unit price
                    // of (90 + 10) / 2 = 50 and a per-unit discount rate of 5.
                    if(DiscountTypeEnum.FIXEDDIS.getValue().equals(discountType) && isCalDiscountRate){
                        //固定优惠
                        //含税单价=（含税金额+含税折扣额）/数量
                        discountrate = discountamount.divide(qty, PRECISION, RoundingMode.HALF_UP);
                        // This branch is reached for a fixed discount only with the flag set. Any
                        // other type that is neither unit nor fixed, including an empty type,
                        // falls to the plain total / quantity below.
                        priceAndTax = amountAndTax.add(discountamount).divide(qty, PRECISION, RoundingMode.HALF_UP);
                    }
                    else{
                        //(含税_不含税)单价=金额/数量
                        priceAndTax = amountAndTax.divide(qty, PRECISION, RoundingMode.HALF_UP);
                    }
                }else{
                    //(含税_不含税)单价=金额/数量+固定额
                    priceAndTax = amountAndTax.divide(qty, PRECISION, RoundingMode.HALF_UP).add(discountrate);
                    //折扣额= 固定额*数量
                    discountamount = discountrate.multiply(qty);
                    // Reached for the unit discount type, and for the fixed type when the flag is
                    // false. In both cases discountrate is a per-unit amount. Example: 90.00 / 2 +
                    // 5 = 50 per unit, discount 5 × 2 = 10.00.
                    discountamount = discountamount.setScale(precision, RoundingMode.HALF_UP);
                }
                // 不含税单价 = 含税单价 /（1 + taxRate）, 保留10位精度重新计算
                price = priceAndTax.divide((BigDecimal.ONE.add(taxRate)), PRECISION, RoundingMode.HALF_UP);
            } else {
                // On a tax-exclusive bill the unit price comes from the amount without tax, and
                // the price with tax is derived from it.
                BigDecimal amount = entry.getBigDecimal("amount"); // 不含税金额
                amount = amount.setScale(precision, RoundingMode.HALF_UP);
                if(DiscountTypeEnum.DISRATE.getValue().equals(discountType)) {
                    // 折扣率需根据处理后的金额计算，表体折扣率是 百分之几 ,所以这里除以100处理
                    BigDecimal dividedDiscountRate = discountrate.divide(BigDecimalUtil.HUNDRED, PRECISION, RoundingMode.HALF_UP);
                    // 不含税单价 = 不含税金额/数量,(不含税_不含税)单价=金额/(1-百分比额)/数量
                    if (!isPresent) {
                        // Example: amount 90.00, quantity 2, rate 10 gives 50 per unit; at tax 13
                        // the price with tax is 56.5.
                        price = amount.divide(qty, PRECISION, RoundingMode.HALF_UP)
                                .divide((BigDecimal.ONE.subtract(dividedDiscountRate)), PRECISION, RoundingMode.HALF_UP);
                    } else {
                        price = price.setScale(PRECISION, RoundingMode.HALF_UP);
                    }
                    // 含税单价 = 不含税单价 * （1+税率）
                    priceAndTax = price.multiply(BigDecimal.ONE.add(taxRate)).setScale(PRECISION, RoundingMode.HALF_UP);
                    //折扣额=(含税_不含税)单价*数量*百分比额
                    discountamount = priceAndTax.multiply(qty).multiply(dividedDiscountRate);
                    // The discount is taken on the price with tax, so the example above gives 56.5
                    // × 2 × 0.10 = 11.30.
                    discountamount = discountamount.setScale(precision, RoundingMode.HALF_UP);
                }else if(!DiscountTypeEnum.UNITDIS.getValue().equals(discountType)
                        && (!DiscountTypeEnum.FIXEDDIS.getValue().equals(discountType) || isCalDiscountRate)){
                    if(DiscountTypeEnum.FIXEDDIS.getValue().equals(discountType) && isCalDiscountRate){
                        //固定优惠
                        //不含税折扣额 =含税折扣额 / （1+税率)
                        //不含税单价=金额/数量+不含税折扣额
                        // 含税单价 = 不含税单价 * （1+税率）
                        discountrate = discountamount.divide(qty, PRECISION, RoundingMode.HALF_UP);
                        // The entered discount includes tax, so the per-unit share is reduced by
                        // (1 + tax rate) before it is added to the price without tax.
                        discountrate = discountrate.divide(BigDecimal.ONE.add(taxRate), PRECISION, RoundingMode.HALF_UP);
                        // Example: amount 88.50, discount 11.30, quantity 2, tax 13 gives a
                        // per-unit discount of 5 and a price of 44.25 + 5 = 49.25.
                        price = amount.divide(qty, PRECISION, RoundingMode.HALF_UP).add(discountrate);
                        priceAndTax = price.multiply(BigDecimal.ONE.add(taxRate)).setScale(PRECISION, RoundingMode.HALF_UP);
                    }
                    else{
                        // 不含税单价 = 不含税金额/数量
                        price = amount.divide(qty, PRECISION, RoundingMode.HALF_UP);
                        // 含税单价 = 不含税单价 * （1+税率）
                        priceAndTax = price.multiply(BigDecimal.ONE.add(taxRate));
                        // Reached for any type that is neither the percentage, unit nor
                        // fixed-with-flag case, which includes an empty discount type.
                        priceAndTax = priceAndTax.setScale(PRECISION, RoundingMode.HALF_UP);
                    }
                }else{
                    //不含税（不含税）单价=金额/数量+固定额
                    price = amount.divide(qty, PRECISION, RoundingMode.HALF_UP).add(discountrate);
                    // 含税单价 = 不含税单价 * （1+税率）
                    priceAndTax = price.multiply(BigDecimal.ONE.add(taxRate)).setScale(PRECISION, RoundingMode.HALF_UP);
                    //折扣额=固定额*数量*（1+税率）
                    discountamount = discountrate.multiply(qty).multiply(BigDecimal.ONE.add(taxRate));
                    // Unlike the tax-inclusive branch, this discount amount includes tax. Example:
                    // 5 × 2 × 1.13 = 11.30.
                    discountamount = discountamount.setScale(precision, RoundingMode.HALF_UP);
                }

            }

        }
        // "discountrate" is returned too, but only backCalculationPrice writes it back.
        // calculationAmount uses the other three keys.
        Map<String, BigDecimal> result = new HashMap<String, BigDecimal>();
        result.put("priceandtax", priceAndTax);
        result.put("price", price);
        result.put("discountamount", discountamount);
        result.put("discountrate",discountrate);
        return result;
    }

    /**
     * @Description: 通过含税单价反算
     * @param bill 单据
     * @param rowIndexs 需要反算的明细行索引
     */
    public static void backCalculationPrice(DynamicObject bill, int[] rowIndexs) {
        // Delegates with the fixed-discount recalculation off, so a fixed discount falls through
        // to the per-unit formula in calPriceAndDiscountamount.
        backCalculationPrice(bill, rowIndexs, Boolean.FALSE);
    }

    /**
     * 通过含税单价反算
     * @param bill
     * @param rowIndexs
     * @param isCalDiscountRate
     */
    public static void backCalculationPrice(DynamicObject bill, int[] rowIndexs, Boolean isCalDiscountRate) {
        DynamicObjectCollection entries = bill.getDynamicObjectCollection("billentry"); //明细
        for (int rowindex : rowIndexs) {
            DynamicObject entry = entries.get(rowindex);
            // Only prices and discount fields change here. Amounts, tax and header totals are left
            // as they are.
            Map<String, BigDecimal> result = calPriceAndDiscountamount(bill, entry, isCalDiscountRate);
            BigDecimal priceAndTax = result.get("priceandtax");
            BigDecimal price = result.get("price");
            BigDecimal discountamount = result.get("discountamount");
            BigDecimal discountrate = result.get("discountrate");
            entry.set("priceandtax", priceAndTax);
            entry.set("price", price);
            entry.set("discountamount", discountamount);
            // This is the only path that stores the rebuilt discount rate, for example the
            // per-unit amount made from a fixed discount.
            entry.set("discountrate", discountrate);
        }
    }

    /**
     * 通过税率反算
     * @param bill 单据
     * @param rowIndexs 需要反算的明细行索引
     * @param model 单据视图模型
     */
    public static void backCalculationTaxRate(DynamicObject bill, int[] rowIndexs, IDataModel model) {
        //保留字段和新增字段
        Boolean istax = (Boolean) bill.get("istax"); //含税
        //汇总不含税金额，含税金额，税额
        for (int rowindex : rowIndexs) {
            // The collection is fetched again for each index; all iterations read the same rows.
            DynamicObjectCollection entries = bill.getDynamicObjectCollection("billentry"); //明细
            DynamicObject entry = entries.get(rowindex);
            BigDecimal taxRate = entry.getBigDecimal("taxrate"); // 税率
            // A rate of 13 becomes 0.1300000000.
            taxRate = taxRate.divide(BigDecimalUtil.HUNDRED, PRECISION, RoundingMode.HALF_UP); // 除以百分百之后的税率
            BigDecimal exChangeRate = bill.getBigDecimal("exchangerate"); // 汇率
            boolean isIndirectRate = ExchangeTypeEnum.isIndirectRate(bill.getString("exchangetype")); // 是否间接汇率
            int precision = getPrecision(bill); // 结算币的精度
            int currencyPrecision = getCurrencyPrecision(bill); // 本位币精度
            // A null istax on the bill throws here on unboxing.
            if (istax) {
                // 本位币 = 原币 * 汇率
                BigDecimal curAmountAndTax = entry.getBigDecimal("curamountandtax"); // 含税本位币金额
                // For a tax-inclusive bill, both totals with tax and the price with tax are kept
                // as entered. Tax, amount, their local values and the price without tax are
                // rederived from the new rate.
                BigDecimal amountAndTax = entry.getBigDecimal("amountandtax"); // 含税金额
                BigDecimal priceAndTax = entry.getBigDecimal("priceandtax"); // 含税单价
                // 含税税额 = 含税金额/（1+税率）*税率 税率精度保留10 位
                BigDecimal taxAmount = (amountAndTax.divide((BigDecimal.ONE.add(taxRate)),
                        PRECISION, RoundingMode.HALF_UP)).multiply(taxRate);
                // Example: total 113.00 at a new rate of 6 gives 113 / 1.06 = 106.6037735849 ×
                // 0.06 = 6.40, and the amount 106.60.
                taxAmount = taxAmount.setScale(precision, RoundingMode.HALF_UP);
                // 含税税额 * 汇率 = 本位币
                BigDecimal curTaxAmount = CurrencyHelper.convert(taxAmount, exChangeRate, isIndirectRate, currencyPrecision,
                        RoundingMode.HALF_UP);
                // 不含税金额 = 含税金额-税额
                BigDecimal amount = amountAndTax.subtract(taxAmount);
                amount = amount.setScale(precision, RoundingMode.HALF_UP);
                // 不含税本位币金额 = 含税本位币金额 - 本位币税额
                BigDecimal curamount = curAmountAndTax.subtract(curTaxAmount);
                // The local amount is the kept local total minus the new local tax, so the two sum
                // back to it.
                curamount = curamount.setScale(currencyPrecision, RoundingMode.HALF_UP);
                // 不含税单价=含税单价/（1+税率）
                BigDecimal price = priceAndTax.divide(
                        (BigDecimal.ONE.add(taxRate)), PRECISION, RoundingMode.HALF_UP);
                // 计算税额汇总（含尾差）--与不含税对比
                changeTotalAmount(bill, entry, taxAmount, "taxamount", "totaltaxamount");
                // 计算金额汇总（含尾差）
                changeTotalAmount(bill, entry, amount, "amount", "totalamount");
                // Rows are written only after both header adjustments, which need the old row
                // values.
                entry.set("taxamount", taxAmount);
                entry.set("curtaxamount", curTaxAmount);
                entry.set("amount", amount);
                entry.set("curamount", curamount);
                entry.set("price", price);
            } else {
                // For a tax-exclusive bill, the amount, price and local amount are kept. The tax,
                // totals with tax, price with tax and discount amount are rebuilt.
                BigDecimal amount = entry.getBigDecimal("amount"); // 金额
                BigDecimal price = entry.getBigDecimal("price"); // 单价
                BigDecimal curamount = entry.getBigDecimal("curamount"); //本位币金额
                //折扣类型和折扣率
                String discountType = entry.getString("discounttype");//折扣类型
                // Read as a percentage for the percentage type, and as a per-unit amount for the
                // unit and fixed types.
                BigDecimal discountrate = entry.getBigDecimal("discountrate");//折扣率
                // 含税税额 = 金额 * 税率
                BigDecimal taxAmount = amount.multiply(taxRate);
                taxAmount = taxAmount.setScale(precision, RoundingMode.HALF_UP);
                // 税额 * 汇率 = 本位币
                BigDecimal curTaxAmount = CurrencyHelper.convert(taxAmount, exChangeRate, isIndirectRate, currencyPrecision,
                        RoundingMode.HALF_UP);
                // 含税金额 = 不含税金额+税额
                BigDecimal amountAndTax = amount.add(taxAmount);
                amountAndTax = amountAndTax.setScale(precision, RoundingMode.HALF_UP); // 含税金额精度自动调整
                BigDecimal curAmountAndTax = curamount.add(curTaxAmount);
                curAmountAndTax = curAmountAndTax.setScale(currencyPrecision, RoundingMode.HALF_UP); // 本位币含税金额精度自动调整
                // 含税单价=不含税单价 *（1+税率）
                BigDecimal priceAndTax = price.multiply(BigDecimal.ONE.add(taxRate));
                //折扣额计算
                BigDecimal discountamount = BigDecimal.ZERO;//折扣额
                BigDecimal qty = entry.getBigDecimal("qty");//数量
                // Example: price with tax 56.5, quantity 2, rate 10 gives 11.30. Types other than
                // percentage, unit and fixed leave the discount amount at zero.
                if(DiscountTypeEnum.DISRATE.getValue().equals(discountType)){
                    // 折扣率
                    discountrate = discountrate.divide(BigDecimalUtil.HUNDRED, PRECISION, RoundingMode.HALF_UP);
                    //折扣额=(含税_不含税)单价*数量*百分比额
                    discountamount = priceAndTax.multiply(qty).multiply(discountrate);
                    discountamount = discountamount.setScale(precision, RoundingMode.HALF_UP);
                }else if(DiscountTypeEnum.UNITDIS.getValue().equals(discountType)
                        ||DiscountTypeEnum.FIXEDDIS.getValue().equals(discountType)){
                    //折扣额= 固定额*数量*(1+税率)
                    discountamount = discountrate.multiply(qty).multiply(BigDecimal.ONE.add(taxRate));
                    discountamount = discountamount.setScale(precision, RoundingMode.HALF_UP);
                }
                // Called before the row tax is overwritten below, so the header changes by exactly
                // the row's difference.
                changeTotalAmount(bill, entry, taxAmount, "taxamount", "totaltaxamount"); // 计算税额（含尾差）
                // 计算含税金额(含尾差)
                BigDecimal balance = calcTotalBalance(entry, amountAndTax, "amountandtax");
                // This branch writes through the model with no null check, so a model is required
                // whenever istax is false. Each row adds its own difference.
                model.setValue("totalallamount", bill.getBigDecimal("totalallamount").add(balance));
                // Row fields are written only after both header differences are taken.
                entry.set("taxamount", taxAmount);
                entry.set("curtaxamount", curTaxAmount);
                entry.set("amountandtax", amountAndTax);
                entry.set("curamountandtax", curAmountAndTax);
                entry.set("priceandtax", priceAndTax);
                entry.set("discountamount", discountamount);
            }
        }

    }

    /**
     * 整单含税改变
     * @param bill
     * @param istax
     * @param model
     */
    public static void backCalculationWholeBillIsTax(DynamicObject bill, Boolean istax, IDataModel model) {
        //明细
        DynamicObjectCollection entries = bill.getDynamicObjectCollection("billentry");
        // 含税字段
        String propName = "";
        // The argument only picks the input field. calculationAmount reads istax from the bill
        // itself, so "amountandtax" is used only if the bill's own flag is already true; otherwise
        // those rows are written as zeros.
        if (Boolean.TRUE.equals(istax)) { // 含税时，按含税金额反算
            propName = "amountandtax";
        } else { // 不含税时，按不含税金额反算
            propName = "amount";
        }
        calculWholeBill(entries, bill, propName, model);
    }

    /**
     * 汇率变动
     * @param bill
     */
    public static void backCalculationWholeBillExchangeRate(DynamicObject bill) {
        // Only local-currency row fields change. Settlement amounts and header totals are
        // untouched.
        Boolean istax = (Boolean) bill.get("istax");
        int currencyPrecision = getCurrencyPrecision(bill); // 本位币精度
        // 明细
        DynamicObjectCollection entries = bill.getDynamicObjectCollection("billentry");
        BigDecimal exchangerate = bill.getBigDecimal("exchangerate"); //汇率
        boolean isIndirectRate = ExchangeTypeEnum.isIndirectRate(bill.getString("exchangetype")); // 是否间接汇率
        if (Boolean.TRUE.equals(istax)) {
            for (DynamicObject entry : entries) {
                // 汇率变动会影响 含税本位币金额、本位币不含税金额、本位币税额
                BigDecimal amountAndTax = entry.getBigDecimal("amountandtax");
                BigDecimal taxamount = entry.getBigDecimal("taxamount"); // 税额
                // Tax-inclusive rows convert the total and the tax, then take the local amount as
                // their difference so the three still add up.
                BigDecimal curAmountAndTax = CurrencyHelper.convert(amountAndTax, exchangerate, isIndirectRate, currencyPrecision,
                        RoundingMode.HALF_UP); // 含税本位币金额
                BigDecimal curtaxamount = CurrencyHelper.convert(taxamount, exchangerate, isIndirectRate, currencyPrecision,
                        RoundingMode.HALF_UP);// 本位币税额
                BigDecimal curamount = curAmountAndTax.subtract(curtaxamount);// 本位币不含税本位币金额
                curamount = curamount.setScale(currencyPrecision, RoundingMode.HALF_UP);
                entry.set("curamount", curamount);
                entry.set("curtaxamount", curtaxamount);
                entry.set("curamountandtax", curAmountAndTax);
            }
        } else {
            // Tax-exclusive rows convert the amount and the tax, then add them for the local
            // total.
            for (int i = 0; i < entries.size(); i++) {
                DynamicObject entry = entries.get(i);
                // 汇率变动会影响 含税本位币金额、不含税本位币金额、本位币税额
                BigDecimal entryAmount = entry.getBigDecimal("amount");//金额
                BigDecimal entryTaxAmount = entry.getBigDecimal("taxamount"); // 税额
                BigDecimal curamount = CurrencyHelper.convert(entryAmount, exchangerate, isIndirectRate,
                        currencyPrecision, RoundingMode.HALF_UP);// 不含税本位币金额
                BigDecimal curtaxamount = CurrencyHelper.convert(entryTaxAmount, exchangerate, isIndirectRate,
                        currencyPrecision, RoundingMode.HALF_UP);// 本位币税额
                BigDecimal curAmountAndTax = curamount.add(curtaxamount);// 本位币含税本位币金额
                // Example: local amount 700.00 and local tax 91.00 give 791.00.
                curAmountAndTax = curAmountAndTax.setScale(currencyPrecision, RoundingMode.HALF_UP);
                entry.set("curamount", curamount);
                entry.set("curtaxamount", curtaxamount);
                entry.set("curamountandtax", curAmountAndTax);
            }

        }
    }

    /**
     * 检查折扣率和折扣类型  折扣率大于等于100且折扣类型为折扣率的返回false
     * @param bill 单据
     */
    public static Boolean checkDiscountRateToEntry( DynamicObject bill){
        // Returns false as soon as a row has the percentage type with a rate of 100 or more;
        // otherwise true, including for a bill with no rows.
        DynamicObjectCollection entrys = bill.getDynamicObjectCollection("billentry");
        boolean result = true;
        for (int j = 0; j < entrys.size(); j++) {
            DynamicObject entry = entrys.get(j);
            BigDecimal discountrate = (BigDecimal) entry.get("discountrate");
            String discounttype = (String) entry.get("discounttype");
            // A null discount rate throws here, unlike checkDiscountRateToOther, which skips it.
            if (discountrate.compareTo(BigDecimalUtil.HUNDRED) >= 0 && DiscountTypeEnum.DISRATE.getValue().equals(discounttype)){
                result = false;
                break;
            }
        }
        return result;
    }

    /**
     * 检查折扣率和折扣类型  折扣率大于等于100且折扣类型为折扣率的返回false
     * @param rowIndexs 行索引
     * @param model 数据模型
     */
    public static Boolean checkDiscountRateToOther( int[] rowIndexs, IDataModel model){
        boolean result = true;
        for (int rowIndex : rowIndexs){
            // Values come through the model by row index rather than from the bill object.
            BigDecimal discountrate = (BigDecimal) model.getValue("discountrate", rowIndex);
            String discounttype = (String) model.getValue("discounttype", rowIndex);
            // Null rates are skipped, so only rows with a rate actually present can fail the
            // check.
            if(discountrate != null && discountrate.compareTo(BigDecimalUtil.HUNDRED) >= 0 && DiscountTypeEnum.DISRATE.getValue().equals(discounttype)){
                result = false;
                break;
            }
        }
        return result;
    }

    /**
     * 含税整单折扣情况下，非赠品行折扣类型为折扣率且折扣率为100时，清空折扣类型和折扣率
	 * @param bill 传入的dataEntity
	 */
    public static void defBackDiscountRate (DynamicObject bill){

        // 是否含税整单折扣
        Boolean inputAmount = bill.getBoolean("inputamount");
        // Only acts when the bill's "inputamount" flag is true.
        DynamicObjectCollection entries = bill.getDynamicObjectCollection("billentry");
        for (DynamicObject entry : entries){
            String discountType = entry.getString("discounttype");
            BigDecimal discountRate = entry.getBigDecimal("discountrate");
            Boolean isPresent = entry.getBoolean("ispresent");
            // compareTo matches any scale of 100, such as 100.00. Gift rows and rates above 100
            // are left unchanged.
            if (inputAmount && !isPresent  && DiscountTypeEnum.DISRATE.getValue().equals(discountType)
                    && null != discountRate
                    && BigDecimalUtil.HUNDRED.compareTo(discountRate) == 0 ){
                // The type is set to DiscountTypeEnum.NULL's value and the rate to zero, so the
                // division by (1 - rate) is never reached for this row.
                entry.set("discounttype", DiscountTypeEnum.NULL.getValue());
                entry.set("discountrate", BigDecimalUtil.ZERO);
            }
        }

    }
}
