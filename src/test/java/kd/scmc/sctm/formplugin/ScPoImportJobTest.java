/*
 * Imports one source order from ScPoImportData.order() through the import runtime, reloads the
 * saved bill and checks what the import filled in beyond the source: header defaults, row
 * defaults, amounts, the pay plan and issue-row quantities. create() runs first, because it resets
 * the store and because the source names base data only by numbers that must exist. References are
 * compared by pk and decimals by num strings, so scale differences do not fail the checks.
 */
package kd.scmc.sctm.formplugin;

import static kd.scmc.sctm.formplugin.ScPoFormData.num;
import static kd.scmc.sctm.formplugin.ScPoFormData.pk;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.runtime.BillImport;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/** Importing orders through the import runtime (ScPoImportPlugin, ScPoEditPlugin). */
class ScPoImportJobTest {

    @Test
    void importedOrderGetsItsDefaultsAmountsAndPaymentPlan() {
        ScPoImportData data = ScPoImportData.create();

        // One result comes back per source bill, in order, and there is a single one here.
        BillImport.Result result = BillImport.run("sctm_scpo", List.of(ScPoImportData.order())).get(0);

        // The messages serve as the failure text, so a refusal shows its reasons.
        assertTrue(result.success(), result.messages().toString());
        DynamicObject bill = BusinessDataServiceHelper.loadSingle(result.pk(), "sctm_scpo");
        // header defaults: business type of the bill type, the operator's department and
        // purchase group, the supplier's delivering supplier, the company's currency and rate
        assertEquals("1", bill.getString("billcretype"));
        assertEquals("A", bill.getString("billstatus"));
        assertEquals(data.bizType.getPkValue(), pk(bill.get("biztype")));
        assertEquals(data.dept.getPkValue(), pk(bill.get("dept")));
        assertEquals(data.operator.getPkValue(), pk(bill.get("operator")));
        assertEquals(data.group.getPkValue(), pk(bill.get("operatorgroup")));
        // S2 comes from S1's delivering supplier, and S1 names no invoicing supplier, so that
        // field stays empty.
        assertEquals(data.supplier2.getPkValue(), pk(bill.get("providersupplier")));
        assertNull(bill.get("invoicesupplier"));
        // The source settles in USD, but the currency is the company's CNY, and the rate is the
        // USD to CNY row of T1.
        assertEquals(data.cny.getPkValue(), pk(bill.get("currency")));
        assertEquals(data.rates.getPkValue(), pk(bill.get("exratetable")));
        assertEquals("7.1", num(bill.get("exchangerate")));
        assertEquals("A", bill.getString("exchangetype"));
        // the row: default line type, the org's owner, master's name, base qty, tax rate, limits, amounts
        DynamicObject row = bill.getDynamicObjectCollection("billentry").get(0);
        assertEquals(data.goods.getPkValue(), pk(row.get("linetype")));
        assertEquals(data.company.getPkValue(), pk(row.get("owner")));
        assertEquals("Widget", row.getString("materialname"));
        // 2 box × 12 pcs per box = 24.
        assertEquals("24", num(row.get("baseqty")));
        assertEquals("13", num(row.get("taxrate")));
        // The limits apply to the base quantity: 24 × 1.10 = 26.4 and 24 × 0.95 = 22.8.
        assertEquals("26.4", num(row.get("receivebaseqtyup")));
        assertEquals("22.8", num(row.get("receivebaseqtydown")));
        // 2 × 113 = 226, and 10 % off gives 203.4. Dividing by 1.13 gives 180, leaving 23.4 tax,
        // and 203.4 × 7.1 = 1444.14 in CNY. Comparing maps reports all four values on failure.
        assertEquals(Map.of("amountandtax", "203.4", "taxamount", "23.4", "amount", "180", "curamountandtax",
                "1444.14"), Map.of("amountandtax", num(row.get("amountandtax")), "taxamount", num(row.get("taxamount")),
                        "amount", num(row.get("amount")), "curamountandtax", num(row.get("curamountandtax"))));
        assertEquals("203.4", num(bill.get("totalallamount")));
        // the supplier's pay condition and its plan
        assertEquals(data.payCond.getPkValue(), pk(bill.get("paycondition")));
        List<DynamicObject> plan = bill.getDynamicObjectCollection("billentry_pay");
        // 30 % and 70 % of 203.4 give 61.02 and 142.38.
        assertEquals(List.of("61.02", "142.38"), List.of(num(plan.get(0).get("payamount")),
                num(plan.get(1).get("payamount"))));
        // the issue row: base unit of its component, owner of its deliver org, and its quantities
        // from the row's base qty (the source gives none), computed after the import sets it
        DynamicObject issue = row.getDynamicObjectCollection("billentry_sub").get(0);
        // The ratio 2 comes from qtynumerator, and 2 × base qty 24 = 48. Because C1's base unit is
        // pcs with no conversion, subqty and subbaseqty agree.
        assertEquals(List.of("2", "48", "48"), List.of(num(issue.get("qtyratio")), num(issue.get("subqty")),
                num(issue.get("subbaseqty"))));
        assertEquals(data.pcs.getPkValue(), pk(issue.get("subbaseunit")));
        assertEquals(data.company.getPkValue(), pk(issue.get("subowner")));
    }
}
