/*
 * Drives ScPoHelper's issue-row recalculation on rows of an unsaved order and checks both the
 * values written and the changed keys returned.
 */
package kd.scmc.sctm.business;

import static kd.scmc.sctm.formplugin.ScPoFormData.num;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scmc.sctm.Fixture;
import kd.scmc.sctm.formplugin.ScPoFormData;

/** Quantities and limits of issue rows: usage, waste, fixed usage, units and rates. */
class ScPoHelperIssueQtyTest {
    private static final BigDecimal TEN = BigDecimal.TEN;
    private ScPoFormData data;
    private DynamicObject row;

    @BeforeEach
    void setUp() {
        data = ScPoFormData.create();
        // The material row is never saved; only its billentry_sub rows are recalculated.
        row = Fixture.row(BusinessDataServiceHelper.newDynamicObject("sctm_scpo"), "billentry");
    }

    /** An issue row of the component in kg with the given values. */
    private DynamicObject sub(Object unit, Object... keyValues) {
        // Every issue row is for data.comp with base unit kg; only the issue unit varies between
        // tests.
        DynamicObject sub = Fixture.row(row, "billentry_sub", "submaterial", data.comp, "subunit", unit,
                "subbaseunit", data.kg);
        for (int i = 0; i < keyValues.length; i += 2) {
            sub.set((String) keyValues[i], keyValues[i + 1]);
        }
        return sub;
    }

    @Test
    void usageWithWasteOrFixedPerRow() {
        DynamicObject sub = sub(data.kg, "qtynumerator", 2, "scraprate", 10);
        // Numerator 2, scrap 10 and base qty 10 give 20 × 1.1 = 22.
        Set<String> keys = ScPoHelper.updateSubEntryRow(sub, TEN, TEN);
        assertEquals("22", num(sub.get("subqty")));
        // qtyratio is subbaseqty 22 per base qty 10.
        assertEquals("2.2", num(sub.get("qtyratio")));
        assertTrue(keys.containsAll(Set.of("subqty", "subbaseqty", "subqtyup", "subbaseqtydown", "qtyratio")));
        // A second run with the same inputs writes nothing, so no keys come back.
        assertEquals(Set.of(), ScPoHelper.updateSubEntryRow(sub, TEN, TEN));

        sub.set("wasteformula", "B");
        ScPoHelper.updateSubEntryRow(sub, TEN, TEN);
        // Formula B divides instead: 20 / 0.9, rounded to the unit, gives 22.22.
        assertEquals("22.22", num(sub.get("subqty")));

        DynamicObject fixed = sub(data.kg, "qtynumerator", 5, "qtytype", "2");
        // Fixed usage 5 ignores base qty 120; a zero row qty then drops it to 0.
        ScPoHelper.updateSubEntryRow(fixed, TEN, new BigDecimal(120));
        assertEquals("5", num(fixed.get("subqty")));
        ScPoHelper.updateSubEntryRow(fixed, BigDecimal.ZERO, BigDecimal.ZERO);
        assertEquals("0", num(fixed.get("subqty")));
    }

    @Test
    void issueUnitRoundsAndConvertsToTheBaseUnit() {
        DynamicObject sub = sub(data.bag, "qtydenominator", 4);
        // Denominator 4 gives 10 / 4 = 2.5 bags, which the bag unit rounds to 3, and 3 bags
        // convert to 75 kg.
        ScPoHelper.updateSubEntryRow(sub, TEN, TEN);
        assertEquals("3", num(sub.get("subqty")));
        assertEquals("75", num(sub.get("subbaseqty")));
        // Only qtyratio changes: 75 / 30 = 2.5.
        assertEquals(Set.of("qtyratio"), ScPoHelper.updateSubQtyRatio(sub, new BigDecimal(30)));
        assertEquals("2.5", num(sub.get("qtyratio")));

        DynamicObject box = Fixture.save("bd_measureunits", "name", "box", "precision", 0, "precisionaccount", "3");
        Fixture.save("bd_measureunitconv", "material", data.comp, "unit", box, "numerator", 10, "denominator", 1);
        DynamicObject boxes = sub(box, "qtydenominator", 4);
        // The box unit turns 2.5 into 2, and 10 kg per box gives 20.
        ScPoHelper.updateSubEntryRow(boxes, TEN, TEN);
        assertEquals("2", num(boxes.get("subqty")));
        assertEquals("20", num(boxes.get("subbaseqty")));

        DynamicObject noConversion = sub(data.pcs);
        // pcs has no conversion to kg for the component, so the base-qty step throws.
        KDBizException error = assertThrows(KDBizException.class,
                () -> ScPoHelper.updateSubEntryRow(noConversion, TEN, TEN));
        assertEquals("物料“C1”没有计量单位“pcs”到基本单位的换算关系。", error.getMessage());
    }

    @Test
    void limitsFollowTheRates() {
        DynamicObject sub = sub(data.kg, "subqty", 20, "subbaseqty", 20, "subrateup", 10, "subratedown", 30);

        // 20 with an up rate of 10 % and a down rate of 30 % gives 22 and 14.
        assertEquals(Set.of("subqtyup", "subqtydown"), ScPoHelper.updateSubQtyUpDown(sub, false));
        assertEquals("22", num(sub.get("subqtyup")));
        assertEquals("14", num(sub.get("subqtydown")));

        // The issue-qty up limit is already 22, so only the base up limit is reported.
        assertEquals(Set.of("subbaseqtyup"), ScPoHelper.updateSubQtyUpDownByRate(sub, true));
        assertEquals("22", num(sub.get("subbaseqtyup")));

        sub.set("subratedown", 150);
        // A 150 % down rate clamps the factor at 0, so the limit becomes 0.
        assertEquals(Set.of("subqtydown"), ScPoHelper.updateSubQtyUpDownByRate(sub, false));
        assertEquals("0", num(sub.get("subqtydown")));
    }
}
