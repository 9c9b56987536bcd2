/*
 * Builds a stored change bill for the sctm_xscpo form and drives its form through the payment-plan
 * and material-row toolbar items, checking the amounts written back. Each test reopens the bill
 * saved in setUp by its primary key, selects rows and clicks an item, so any new amounts come only
 * from that click.
 */
package kd.scmc.sctm.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.runtime.BillForm;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mpscmm.msbd.changemodel.business.helper.ChangeModelHelper;
import kd.scmc.sctm.Fixture;

/** Editing the change bill's payment plan and rows. */
class ChangeBillEditJobTest {
    /**
     * Rebuilt and saved before every test after Fixture.reset, so no test sees another's edits.
     */
    private DynamicObject xBill;

    /**
     * A change bill of 100.01 with two taxed material rows (changing source rows) and a plan of 50 % and
     * 50 % not yet recalculated.
     */
    @BeforeEach
    void setUp() {
        Fixture.reset();
        xBill = BusinessDataServiceHelper.newDynamicObject("sctm_xscpo");
        xBill.set("settlecurrency", Fixture.save("bd_currency", "number", "CNY", "amtprecision", 2));
        xBill.set("totalallamount", n("100.01"));
        for (int i = 0; i < 2; i++) {
            Fixture.row(xBill, "billentry", "entrysrcid", 900L + i, "qty", n("10"), "baseqty", n("10"), "auxqty",
                    n("1"), "amount", n("50"), "taxamount", n("6.5"), "amountandtax", n("56.5"), "subtype", "3");
            // The stored 40 per row does not match 50 % of 100.01, so a correct plan can only come
            // from the recalculation.
            Fixture.row(xBill, "billentry_pay", "payrate", n("50"), "payamount", n("40"));
        }
        SaveServiceHelper.save(new DynamicObject[] {xBill});
    }

    @Test
    void modifyingAPaymentRowRecalculatesThePlan() {
        BillForm form = BillForm.open("sctm_xscpo", xBill.getPkValue());
        form.selectRows("billentry_pay", 1);
        form.clickItem("modifyrow_pay");
        // 50 % of 100.01 is 50.005, which cannot split evenly at the currency's two decimals; the
        // expected 50.01 and 50.00 still add up to exactly 100.01.
        assertAmount("50.01", form.getModel().getValue("payamount", 0));
        assertAmount("50.00", form.getModel().getValue("payamount", 1));
    }

    @Test
    void deletingARowUnderRowCancelZeroesItsQuantitiesAndAmounts() {
        DynamicObject changeModel = ChangeModelHelper.getChangeModel4XBill("sctm_xscpo");
        // With row cancel switched on in the change model, the deleted row stays in the entry and
        // is zeroed, so the row count stays 2.
        changeModel.set("rowcancel", true);
        SaveServiceHelper.save(new DynamicObject[] {changeModel});
        BillForm form = BillForm.open("sctm_xscpo", xBill.getPkValue());
        form.selectRows("billentry", 1);
        form.clickItem("deleterow");

        IDataModel model = form.getModel();
        assertEquals(2, model.getEntryRowCount("billentry"));
        // Every quantity and amount of the deleted row must be zero, while row 0 keeps its 10 and
        // 56.5.
        for (String field : new String[] {"qty", "baseqty", "auxqty", "amount", "taxamount", "amountandtax"}) {
            assertAmount("0", model.getValue(field, 1));
        }
        assertAmount("10", model.getValue("qty", 0));
        assertAmount("56.5", model.getValue("amountandtax", 0));
    }

    private static BigDecimal n(String value) {
        return new BigDecimal(value);
    }

    private static void assertAmount(String expected, Object actual) {
        // Compares with compareTo, so 50.00 equals 50 whatever the scale; the cast assumes the
        // model returns a BigDecimal.
        assertEquals(0, n(expected).compareTo((BigDecimal) actual), expected + " <> " + actual);
    }
}
