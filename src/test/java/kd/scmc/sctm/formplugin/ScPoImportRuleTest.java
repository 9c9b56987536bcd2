/*
 * Each case imports one adjusted source order, requires the import to succeed, reloads the saved
 * bill and checks one rule the import applied. setUp rebuilds the store before each case, so pks
 * taken from data always match the records the import resolves by number.
 */
package kd.scmc.sctm.formplugin;

import static kd.scmc.sctm.formplugin.ScPoFormData.num;
import static kd.scmc.sctm.formplugin.ScPoFormData.pk;
import static kd.scmc.sctm.formplugin.ScPoImportData.map;
import static kd.scmc.sctm.formplugin.ScPoImportData.order;
import static kd.scmc.sctm.formplugin.ScPoImportData.ref;
import static kd.scmc.sctm.formplugin.ScPoImportData.row;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.runtime.BillImport;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/** Import rules on accepted orders: VMI owner, discount rates, prices from entered amounts. */
class ScPoImportRuleTest {
    private ScPoImportData data;

    @BeforeEach
    void setUp() {
        data = ScPoImportData.create();
    }

    @Test
    void vmiOrderMakesItsSupplierTheOwnerOfEveryRow() {
        Map<String, Object> source = order();
        source.putAll(map("biztype", ref("BZV"), "supplier", ref("SV")));
        // The row names O1 as owner, but the VMI business type replaces it with the supplier SV.
        row(source).put("owner", ref("O1"));

        DynamicObject row = rows(importOne(source)).get(0);

        assertEquals("bd_supplier", row.getString("ownertype"));
        assertEquals(data.vmiSupplier.getPkValue(), pk(row.get("owner")));
    }

    @Test
    void rateDiscountsAreKeptWithinZeroToHundredAndNoDiscountHasNoRate() {
        Map<String, Object> source = order();
        List<Map<String, Object>> rows = new ArrayList<>();
        // The four rows trace as: type A at 120 kept to 100, A at −5 raised to 0, type NULL with 7
        // reset to 0, and B at 3 kept.
        for (Object[] discount : new Object[][] {{"A", 120}, {"A", -5}, {"NULL", 7}, {"B", 3}}) {
            // Each row is its own copy, set to feed type "3" without issue rows, so the feeding
            // rules cannot refuse the order.
            Map<String, Object> row = new HashMap<>(row(source));
            row.putAll(map("discounttype", discount[0], "discountrate", discount[1], "subtype", "3"));
            row.remove("billentry_sub");
            rows.add(row);
        }
        source.put("billentry", rows);

        List<String> rates = new ArrayList<>();
        rows(importOne(source)).forEach(row -> rates.add(num(row.get("discountrate"))));

        assertEquals(List.of("100", "0", "0", "3"), rates);
    }

    @Test
    void enteredAmountsGivePricesBack() {
        Map<String, Object> source = order();
        source.put("inputamount", true);
        // The price is zero and the amount 226, so over qty 2 the price with tax comes back as
        // 113, and 113 / 1.13 gives 100 before tax. With no discount the total stays 226.
        row(source).putAll(map("discounttype", "NULL", "discountrate", 0, "priceandtax", 0, "amountandtax", 226));

        DynamicObject bill = importOne(source);

        DynamicObject row = rows(bill).get(0);
        assertEquals("113", num(row.get("priceandtax")));
        assertEquals("100", num(row.get("price")));
        assertEquals("226", num(bill.get("totalallamount")));
    }

    private static DynamicObject importOne(Map<String, Object> source) {
        // A refusal fails here with its messages.
        BillImport.Result result = BillImport.run("sctm_scpo", List.of(source)).get(0);
        assertTrue(result.success(), result.messages().toString());
        return BusinessDataServiceHelper.loadSingle(result.pk(), "sctm_scpo");
    }

    private static List<DynamicObject> rows(DynamicObject bill) {
        return bill.getDynamicObjectCollection("billentry");
    }
}
