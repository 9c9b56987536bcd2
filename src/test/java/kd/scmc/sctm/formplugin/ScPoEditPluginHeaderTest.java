/*
 * Opens the order built by ScPoFormData and checks what the form offers and recalculates on the
 * header and material row: F7 picker choices, the WBS and project link, the tax switch with a
 * hand-entered tax amount, and the plan a pay condition fills in. setUp gives each test fresh
 * data, form and model, and choices collects the primary keys an F7 offers so sets compare
 * regardless of order.
 */
package kd.scmc.sctm.formplugin;

import static kd.scmc.sctm.formplugin.ScPoFormData.num;
import static kd.scmc.sctm.formplugin.ScPoFormData.pk;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.runtime.BillForm;
import kd.scmc.sctm.Fixture;

/** Pickers, WBS, tax and pay condition of the order form. */
class ScPoEditPluginHeaderTest {
    private ScPoFormData data;
    private BillForm form;
    private IDataModel model;

    @BeforeEach
    void setUp() {
        data = ScPoFormData.create();
        form = data.openOrder();
        model = form.getModel();
    }

    private Set<Object> choices(String field, int row) {
        form.f7(field, row);
        return form.f7Choices().stream().map(DynamicObject::getPkValue).collect(Collectors.toSet());
    }

    @Test
    void pickersOfferWhatTheRowAllows() {
        // A BOM of the component material, which the row's BOM picker must leave out.
        Fixture.save("bd_scbom", "number", "BOM9", "material", data.comp);
        DynamicObject dim = Fixture.save("bd_paydimension", "status", "C", "enable", "1", "ispay", true);
        DynamicObject byDim = Fixture.save("bd_paycondition", "status", "C", "enable", "1", "recpaydim", dim);
        DynamicObject perOrder = Fixture.save("bd_paycondition", "status", "C", "enable", "1", "orderbill", true);
        // Neither a paying dimension nor per-order billing, so the pay condition picker must leave
        // this one out.
        Fixture.save("bd_paycondition", "status", "C", "enable", "1", "recpaydim", 0L, "orderbill", false);
        DynamicObject related = Fixture.save("bos_org", "number", "O5");
        // Relates O5 to the order's org, so the settle org picker offers it beside the org itself.
        Fixture.save("bos_orgrelation", "org", data.org.getPkValue(), "viewtype", "02", "reltype", "10", "toorg",
                related.getPkValue());

        assertEquals(Set.of(data.bom.getPkValue()), choices("bom", 0));
        assertEquals(Set.of(byDim.getPkValue(), perOrder.getPkValue()), choices("paycondition", 0));
        assertEquals(Set.of(data.kg.getPkValue(), data.bag.getPkValue()), choices("subunit", 0));
        assertEquals(Set.of(data.org.getPkValue(), data.owner.getPkValue()), choices("subowner", 0));
        assertEquals(Set.of(related.getPkValue(), data.org.getPkValue()), choices("entrysettleorg", 0));

        // With no issue org on issue row 0 the warehouse picker does not open and the form asks
        // for the issue org instead.
        model.setValue("subdeliverorg", 0L, 0);
        assertNull(form.f7("subwarehouse", 0));
        assertEquals("请选择发料组织。", form.getNotifications().get(0).message());
    }

    @Test
    void wbsSetsTheProjectAndAProjectChangeClearsTheWbs() {
        DynamicObject project = Fixture.save("bd_project", "number", "PRJ1");
        DynamicObject wbs = Fixture.save("pmbs_wbs", "number", "W1", "project", project);

        // Picking a WBS copies its project onto the row; choosing another project afterwards
        // clears the WBS.
        model.setValue("wbs", wbs.getPkValue(), 0);
        assertEquals(project.getPkValue(), pk(model.getValue("project", 0)));

        model.setValue("project", Fixture.save("bd_project", "number", "PRJ2").getPkValue(), 0);
        assertNull(model.getValue("wbs", 0));
    }

    @Test
    void taxSwitchAndManualTaxAmount() {
        // Price 100 at 13 % gives 113 per unit; the 1130 below is 10 × 113.
        model.setValue("taxrate", 13, 0);
        model.setValue("price", 100, 0);
        model.setValue("priceandtax", 113, 0);

        model.setValue("istax", false);
        assertFalse(form.isEnabled("taxamount", -1));
        assertEquals("1130", num(model.getValue("amountandtax", 0)));
        model.setValue("istax", true);
        assertTrue(form.isEnabled("taxamount", -1));
        // With tax back on, the tax amount is editable and the header total tax is 1130 − 10 × 100
        // = 130.
        assertEquals("130", num(model.getValue("totaltaxamount")));

        // 2000 is above the 1130 total with tax, so the value is refused, 130 stays and a notice
        // states the allowed range.
        model.setValue("taxamount", 2000, 0);
        assertEquals("130", num(model.getValue("taxamount", 0)));
        assertEquals("税额应大于等于0且小于等于价税合计。", form.getNotifications().get(0).message());

        // A valid hand-entered tax keeps the 1130 total and derives the amount from it: 1130 − 150
        // = 980, with the header totals following.
        model.setValue("taxamount", 150, 0);
        assertEquals("980", num(model.getValue("amount", 0)));
        assertEquals("980", num(model.getValue("totalamount")));
        assertEquals("150", num(model.getValue("totaltaxamount")));
    }

    @Test
    void payConditionFillsDimensionAndPlan() {
        DynamicObject dim = Fixture.save("bd_paydimension", "status", "C", "enable", "1", "ispay", true);
        DynamicObjectCollection rows = new DynamicObjectCollection(new DynamicObjectType("entry", false), null);
        rows.addNew().set("payrate", new BigDecimal(30));
        rows.get(0).set("isprepay", true);
        rows.addNew().set("payrate", new BigDecimal(70));
        DynamicObject cond = Fixture.save("bd_paycondition", "recpaydim", dim, "entry", rows);
        // Set before the pay condition so the plan amounts are computed from 1000.01.
        model.setValue("totalallamount", new BigDecimal("1000.01"));

        model.setValue("paycondition", cond.getPkValue());

        assertEquals(dim.getPkValue(), pk(model.getValue("paydimension")));
        List<DynamicObject> plan = model.getEntryEntity("billentry_pay");
        assertEquals(2, plan.size());
        assertTrue(plan.get(0).getBoolean("isprepay"));
        // 30 % of 1000.01 gives 300 and 70 % gives 700.01; together they make exactly 1000.01.
        assertEquals("300", num(plan.get(0).get("payamount")));
        assertEquals("700.01", num(plan.get(1).get("payamount")));
        // Rates taken from the condition cannot be edited on the order.
        assertFalse(form.isEnabled("payrate", -1));
    }
}
