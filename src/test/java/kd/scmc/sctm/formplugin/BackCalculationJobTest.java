/*
 * Runs the order form over saved orders and checks the back calculation when amounts are typed. It
 * covers which of amount and amountandtax is editable, the prices, tax and header totals derived
 * from them, the refused inputs and their messages, and a total discount spread across rows.
 */
package kd.scmc.sctm.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.runtime.BillForm;
import kd.bos.form.runtime.FormView.Notification;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scmc.sctm.Fixture;
import kd.scmc.sctm.business.BackCalculationHelper;

/** Entering amounts on the order form calculates the prices back. */
class BackCalculationJobTest {
    private DynamicObject order;

    /** An order with tax, in a currency of 2 decimals, without the input-amount switch. */
    @BeforeEach
    void setUp() {
        Fixture.reset();
        order = BusinessDataServiceHelper.newDynamicObject("sctm_scpo");
        // Rate 1 keeps local amounts equal to settlement amounts, and two decimals set the
        // rounding behind 3.33 and 3.34 below.
        order.set("settlecurrency", Fixture.save("bd_currency", "number", "CNY", "amtprecision", 2));
        order.set("exchangerate", BigDecimal.ONE);
    }

    @Test
    void enteredTotalGivesPricesAndTotals() {
        Fixture.row(order, "billentry", "qty", n("2"), "taxrate", n("13"));
        BillForm form = open();
        IDataModel model = form.getModel();
        // The switch is turned on in the open form, so the enablement assertions see the form
        // react to the change.
        model.setValue("inputamount", true);
        // with tax the total is typed, the amount follows
        assertEquals(List.of(true, false), List.of(form.isEnabled("amountandtax", 0), form.isEnabled("amount", 0)));
        model.setValue("priceandtax", n("50"), 0);
        // With the switch on, a typed priceandtax is reset to 0.
        assertEquals(0, BigDecimal.ZERO.compareTo((BigDecimal) model.getValue("priceandtax", 0)));

        // 226 for qty 2 gives priceandtax 113, price 113 / 1.13 = 100, amount 200 and tax 26; the
        // header totals follow from these.
        model.setValue("amountandtax", n("226"), 0);
        assertAmount("113", model.getValue("priceandtax", 0));
        assertAmount("100", model.getValue("price", 0));
        assertAmount("200", model.getValue("amount", 0));
        assertAmount("26", model.getValue("taxamount", 0));
        assertAmount("226", model.getValue("totalallamount"));
        assertAmount("200", model.getValue("totalamount"));
        assertAmount("26", model.getValue("totaltaxamount"));

        // Without tax, the net amount becomes the editable field instead.
        model.setValue("istax", false);
        assertEquals(List.of(false, true), List.of(form.isEnabled("amountandtax", 0), form.isEnabled("amount", 0)));
    }

    @Test
    void enteredAmountWithTaxGivesPricesFromTheNewTotal() {
        order.set("inputamount", true);
        Fixture.row(order, "billentry", "qty", n("2"), "taxrate", n("13"));
        IDataModel model = open().getModel();
        // Amount 200 at 13 % gives 226 with tax, which is 113 and 100 per unit for qty 2.
        model.setValue("amount", n("200"), 0);
        assertAmount("226", model.getValue("amountandtax", 0));
        assertAmount("113", model.getValue("priceandtax", 0));
        assertAmount("100", model.getValue("price", 0));
    }

    @Test
    void taxRateOfSeveralRowsWithoutTaxMovesTheTotalByEachRowOnce() {
        order.set("istax", false);
        order.set("totalallamount", n("200"));
        for (int i = 0; i < 2; i++) {
            Fixture.row(order, "billentry", "qty", n("1"), "amount", n("100"), "curamount", n("100"),
                    "price", n("100"), "amountandtax", n("100"), "taxrate", n("13"));
        }
        IDataModel model = open().getModel();
        // Both rows are recalculated in one call, and each adds its own 13 to the header total
        // exactly once: 200 becomes 226.
        BackCalculationHelper.backCalculationTaxRate(model.getDataEntity(true), new int[] {0, 1}, model);
        assertAmount("113", model.getValue("amountandtax", 1));
        assertAmount("226", model.getValue("totalallamount"));
    }

    @Test
    void negativeAmountsFullDiscountsAndGettingPricesAreRefused() {
        order.set("inputamount", true);
        Fixture.row(order, "billentry", "qty", n("1"), "amountandtax", n("90"), "discounttype", "A",
                "discountrate", n("10"));
        BillForm form = open();
        IDataModel model = form.getModel();
        // Each of the next four inputs is refused with one notification: a negative total, a 100 %
        // rate, a rate above 100, and getting prices while the switch is on.
        model.setValue("amountandtax", n("-1"), 0);
        model.setValue("discountrate", n("100"), 0);
        model.setValue("discountrate", n("120"), 0);
        form.invokeOperation("gainprice");

        // The refused edits leave the previous 90 and 10 in place, and gainprice returns no
        // result.
        assertAmount("90", model.getValue("amountandtax", 0));
        assertAmount("10", model.getValue("discountrate", 0));
        assertEquals(List.of("物料分录第1行的价税合计不能小于0。", "折扣方式为“折扣率(%)”时，单位折扣(率)为100，无法反算价格，请修改。",
                "折扣方式为“折扣率(%)”时，单位折扣(率)范围为：0≤单位折扣(率)<100。",
                "“录入金额”开关为“是”时不支持获取价格，请把“录入金额”开关置为“否”，再进行获取价格。"),
                form.getNotifications().stream().map(Notification::message).toList());
        assertNull(form.getResult("gainprice"));
    }

    @Test
    void totalDiscountIsSpreadOverRowsAndTheLastTakesTheRest() {
        order.set("inputamount", true);
        for (int i = 0; i < 3; i++) {
            Fixture.row(order, "billentry", "qty", n("1"), "amountandtax", n("100"));
        }
        // The ispresent row takes no share of the discount.
        Fixture.row(order, "billentry", "qty", n("1"), "amountandtax", n("50"), "ispresent", true);
        BillForm form = open();
        form.invokeOperation("discountamount");
        assertEquals("mspur_discountamount", form.getShownForms().get(0).getFormId());
        // Closing the discount form with 10 applies it: 10 / 3 = 3.33 for the first two rows, and
        // the last row takes 10 − 6.66 = 3.34.
        form.closeShownForm(Map.of("discountamount", "10"));

        IDataModel model = form.getModel();
        assertAmount("3.33", model.getValue("discountamount", 0));
        assertAmount("3.33", model.getValue("discountamount", 1));
        assertAmount("3.34", model.getValue("discountamount", 2));
        assertAmount("0", model.getValue("discountamount", 3));
        // Row 2 ends with discount type C and priceandtax 100 + 3.34 = 103.34.
        assertEquals("C", model.getValue("discounttype", 2));
        assertAmount("103.34", model.getValue("priceandtax", 2));
    }

    /**
     * Saves the order first so the form opens it from the store by id.
     */
    private BillForm open() {
        SaveServiceHelper.save(new DynamicObject[] {order});
        return BillForm.open("sctm_scpo", order.getPkValue());
    }

    private static BigDecimal n(String value) {
        return new BigDecimal(value);
    }

    private static void assertAmount(String expected, Object actual) {
        // compareTo ignores scale, so 226 matches 226.00.
        assertEquals(0, n(expected).compareTo((BigDecimal) actual), expected + " <> " + actual);
    }
}
