// Replacement for the shared module: amounts, payment plan, quantity limits and filters of purchase orders.
package kd.mpscmm.mspur.business;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.mpscmm.msbd.business.helper.AmountPlanContextHelper;
import kd.mpscmm.msbd.business.helper.AmountPlanHelper;
import kd.mpscmm.msbd.business.helper.CurrencyHelper;
import kd.mpscmm.msbd.business.helper.OwnerHelper;
import kd.mpscmm.msbd.common.context.CommonContext;
import kd.mpscmm.msbd.common.enums.DiscountTypeEnum;
import kd.mpscmm.msbd.common.enums.ExchangeTypeEnum;

public class PoTplHelper {

    /** Recalculates the payment plan of the bill shown in the form. */
    public static void calAmountPlan(IFormView view) {
        AmountPlanHelper.splitPayAmount(view.getModel().getDataEntity(true));
        view.updateView("billentry_pay");
    }

    /** The bill's header totals, by field key. */
    public static Map<String, BigDecimal> calBillAmount(DynamicObject bill) {
        // Each row's amounts follow from its price (priceandtax when istax, else price), qty, discount
        // and tax rate: rate discount "A" in % of the gross, unit "B" and fixed "C" per unit (tax
        // included when istax, else net, its amount then taxed); e.g. qty 2, price 100, tax 13 %, no
        // discount, 2 decimals: istax gives 200 with tax 23.01, else 200 net and 226 with tax. The
        // rows are updated; the sums are returned by header field.
        boolean isTax = bill.getBoolean("istax");
        DynamicObject settleCurrency = bill.getDynamicObject("settlecurrency");
        DynamicObject currency = bill.getDynamicObject("currency");
        int precision = settleCurrency == null ? 10 : settleCurrency.getInt("amtprecision");
        int curPrecision = currency == null ? 10 : currency.getInt("amtprecision");
        BigDecimal exchangeRate = bill.getBigDecimal("exchangerate");
        boolean isIndirectRate = ExchangeTypeEnum.isIndirectRate(bill.getString("exchangetype"));
        BigDecimal hundred = BigDecimal.valueOf(100);
        Map<String, BigDecimal> totals = new HashMap<>();
        totals.put("totalamount", BigDecimal.ZERO);
        totals.put("totaltaxamount", BigDecimal.ZERO);
        totals.put("totalallamount", BigDecimal.ZERO);
        for (DynamicObject row : bill.getDynamicObjectCollection("billentry")) {
            BigDecimal qty = row.getBigDecimal("qty");
            BigDecimal taxFactor = BigDecimal.ONE.add(row.getBigDecimal("taxrate").divide(hundred));
            BigDecimal price = row.getBigDecimal(isTax ? "priceandtax" : "price");
            String discountType = row.getString("discounttype");
            BigDecimal discount = BigDecimal.ZERO;
            if (DiscountTypeEnum.DISRATE.getValue().equals(discountType)) {
                discount = price.multiply(qty).multiply(row.getBigDecimal("discountrate")).divide(hundred);
            } else if (DiscountTypeEnum.UNITDIS.getValue().equals(discountType)
                    || DiscountTypeEnum.FIXEDDIS.getValue().equals(discountType)) {
                discount = row.getBigDecimal("discountrate").multiply(qty);
            }
            BigDecimal net = price.multiply(qty).subtract(discount).setScale(precision, RoundingMode.HALF_UP);
            BigDecimal taxAmount;
            BigDecimal amountAndTax;
            if (isTax) {
                amountAndTax = net;
                taxAmount = net.divide(taxFactor, 10, RoundingMode.HALF_UP).multiply(taxFactor.subtract(BigDecimal.ONE))
                        .setScale(precision, RoundingMode.HALF_UP);
                row.set("price", price.divide(taxFactor, 10, RoundingMode.HALF_UP));
            } else {
                taxAmount = net.multiply(taxFactor.subtract(BigDecimal.ONE)).setScale(precision, RoundingMode.HALF_UP);
                amountAndTax = net.add(taxAmount);
                discount = discount.multiply(taxFactor);
                row.set("priceandtax", price.multiply(taxFactor).setScale(10, RoundingMode.HALF_UP));
            }
            BigDecimal amount = amountAndTax.subtract(taxAmount);
            BigDecimal curAmountAndTax = CurrencyHelper.convert(amountAndTax, exchangeRate, isIndirectRate,
                    curPrecision, RoundingMode.HALF_UP);
            BigDecimal curTaxAmount = CurrencyHelper.convert(taxAmount, exchangeRate, isIndirectRate, curPrecision,
                    RoundingMode.HALF_UP);
            row.set("discountamount", discount.setScale(precision, RoundingMode.HALF_UP));
            row.set("amount", amount);
            row.set("taxamount", taxAmount);
            row.set("amountandtax", amountAndTax);
            row.set("curamountandtax", curAmountAndTax);
            row.set("curtaxamount", curTaxAmount);
            row.set("curamount", curAmountAndTax.subtract(curTaxAmount));
            totals.merge("totalamount", amount, BigDecimal::add);
            totals.merge("totaltaxamount", taxAmount, BigDecimal::add);
            totals.merge("totalallamount", amountAndTax, BigDecimal::add);
        }
        return totals;
    }

    /** Sets the row's receive quantity limits from its rates. */
    public static void calcReceiveQtyUpDown(DynamicObject row) {
        // base qty raised / lowered by the rates in %, e.g. 100 at 10 / 5 gives 110 / 95
        BigDecimal baseQty = row.getBigDecimal("baseqty");
        BigDecimal hundred = BigDecimal.valueOf(100);
        row.set("receivebaseqtyup", baseQty.add(baseQty.multiply(row.getBigDecimal("receiverateup")).divide(hundred)));
        row.set("receivebaseqtydown",
                baseQty.subtract(baseQty.multiply(row.getBigDecimal("receiveratedown")).divide(hundred)));
    }

    /** The id of the default owner of the row, from the bill's org. */
    public static Long getOrgOwner(IDataModel model, IFormView view, int rowIndex) {
        // the default owner of the bill's org; an org without one owns what it buys
        DynamicObject org = (DynamicObject) model.getValue("org");
        if (org == null) {
            return null;
        }
        Long ownerId = OwnerHelper.getDefaultOwner((Long) org.getPkValue());
        return ownerId == null ? (Long) org.getPkValue() : ownerId;
    }

    /** The payment-plan context of the entity. */
    public static CommonContext getPayPlanCommonText(String entityId) {
        return AmountPlanContextHelper.getContext(entityId);
    }

    /** The filter of the units that can be picked for the material. */
    public static QFilter getUnitF7QFilter(Long materialId, DynamicObject baseUnit) {
        // the base unit and every unit the material (through its master) converts from
        DynamicObject material = BusinessDataServiceHelper.loadSingleFromCache(materialId, "bd_material");
        DynamicObject master = material == null ? null : material.getDynamicObject("masterid");
        Object masterId = master == null ? materialId : master.getPkValue();
        List<Object> unitIds = new ArrayList<>();
        if (baseUnit != null) {
            unitIds.add(baseUnit.getPkValue());
        }
        for (DynamicObject conv : BusinessDataServiceHelper.load("bd_measureunitconv", "unit",
                new QFilter("material", "=", masterId).toArray())) {
            unitIds.add(conv.getDynamicObject("unit").getPkValue());
        }
        return new QFilter("id", "in", unitIds);
    }
}
