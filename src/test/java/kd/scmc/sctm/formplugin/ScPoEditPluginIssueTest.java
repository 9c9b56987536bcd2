/*
 * Checks how the order form keeps each material row's issue rows (billentry_sub) in step: defaults
 * on a new order, quantities recomputed from row quantity, scrap, limits and units, resets when
 * feed type, BOM or material change, and the rules for adding issue rows. Every test starts from
 * the data ScPoFormData creates in setUp; most open its stored order, one opens an unsaved bill
 * through openNew.
 */
package kd.scmc.sctm.formplugin;

import static kd.scmc.sctm.formplugin.ScPoFormData.num;
import static kd.scmc.sctm.formplugin.ScPoFormData.pk;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.runtime.BillForm;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scmc.sctm.Fixture;

/** The order form keeps issue rows in step with their material rows. */
class ScPoEditPluginIssueTest {
    private ScPoFormData data;

    @BeforeEach
    void setUp() {
        data = ScPoFormData.create();
    }

    @Test
    void newOrderDefaultsFeedTypeDeliverOrgAndOwner() {
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("sctm_scpo");
        bill.set("org", data.org);
        // An expense line and a goods line, only the goods line with an issue row.
        Fixture.row(bill, "billentry", "linetype", data.expense);
        DynamicObject goodsRow = Fixture.row(bill, "billentry", "linetype", data.goods);
        Fixture.row(goodsRow, "billentry_sub", "submaterial", data.comp);

        IDataModel model = BillForm.openNew(bill).getModel();

        assertEquals("3", model.getValue("subtype", 0));
        assertEquals("1", model.getValue("subtype", 1));
        assertEquals(data.org.getPkValue(), pk(model.getValue("subdeliverorg", 0, 1)));
        assertEquals(data.owner.getPkValue(), pk(model.getValue("subowner", 0, 1)));
    }

    @Test
    void issueRowsFollowTheirMaterialRow() {
        BillForm form = data.openOrder();
        IDataModel model = form.getModel();
        assertEquals("20", num(model.getValue("subqty", 0)));

        // 10 % scrap lifts 20 to 22; the limits then give 22 × 1.1 = 24.2 above and 22 × 0.95 =
        // 20.9 below.
        model.setValue("scraprate", 10, 0);
        model.setValue("iscontrolsubqty", true, 0);
        model.setValue("subrateup", 10, 0);
        model.setValue("subratedown", 5, 0);
        assertEquals("22", num(model.getValue("subqty", 0)));
        assertEquals("24.2", num(model.getValue("subqtyup", 0)));
        assertEquals("20.9", num(model.getValue("subbaseqtydown", 0)));

        model.setValue("subdelbaseqty", 22, 0);
        // Setting qty to 20 doubles the issue to 44, so the row held 10 before; the upper limit
        // becomes 48.4, and the 22 already delivered covers 22 / 2.2 = 10 parent units.
        model.setValue("qty", 20, 0);
        assertEquals("44", num(model.getValue("subqty", 0)));
        assertEquals("48.4", num(model.getValue("subqtyup", 0)));
        assertEquals("10", num(model.getValue("subdelgroupqty", 0)));
        // 30 parent units give 30 × 2.2 = 66.
        model.setValue("qty", 30, 0);
        assertEquals("66", num(model.getValue("subqty", 0)));

        // Without the quantity control the upper limit equals the issue quantity.
        model.setValue("iscontrolsubqty", false, 0);
        assertEquals("66", num(model.getValue("subqtyup", 0)));

        // In bags the base quantity 1650 is 66 × 25, and 55 is 1650 over the 30 parent units.
        model.setValue("subunit", data.bag.getPkValue(), 0);
        assertEquals("1650", num(model.getValue("subbaseqty", 0)));
        assertEquals("55", num(model.getValue("qtyratio", 0)));

        DynamicObject owner2 = Fixture.save("bos_org", "number", "O4", "fisaccounting", true);
        DynamicObject plant2 = Fixture.save("bos_org", "number", "O3", "defaultowner", owner2);
        // An issue org with its own default owner passes that owner to the issue row.
        model.setValue("subdeliverorg", plant2.getPkValue(), 0);
        assertEquals(owner2.getPkValue(), pk(model.getValue("subowner", 0)));
    }

    @Test
    void feedTypeBomAndMaterialChangesResetIssueRows() {
        BillForm form = data.openOrder();
        IDataModel model = form.getModel();

        // Feed type 2 asks first under callback subtype_confirm; Yes fills the material's BOM and
        // clears the issue rows.
        model.setValue("subtype", "2", 0);
        assertEquals("subtype_confirm", form.getConfirms().get(0).callBackId());
        form.answerConfirm(MessageBoxResult.Yes);
        assertEquals(data.bom.getPkValue(), pk(model.getValue("bom", 0)));
        assertEquals(0, model.getEntryRowCount("billentry_sub"));

        form.clickItem("addrow_sub");
        // Another material of the same master product; switching to it resets feed type to 1, the
        // BOM and the issue rows without a new confirm.
        DynamicObject other = Fixture.save("bd_material", "number", "P2", "masterid", data.product);
        model.setValue("material", other.getPkValue(), 0);
        assertEquals("1", model.getValue("subtype", 0));
        assertNull(model.getValue("bom", 0));
        assertEquals(0, model.getEntryRowCount("billentry_sub"));
        assertEquals(1, form.getConfirms().size());

        // On an expense line, picking two materials in one F7 fills row 0 and a new row 1, both
        // with feed type 3.
        model.setValue("linetype", data.expense.getPkValue(), 0);
        form.f7("material", 0);
        form.chooseF7(data.productMat.getPkValue(), other.getPkValue());
        assertEquals("3", model.getValue("subtype", 0));
        assertEquals("3", model.getValue("subtype", 1));
    }

    @Test
    void addIssueRowNeedsOneMaterialRowThatTakesMaterials() {
        BillForm form = data.openOrder();
        IDataModel model = form.getModel();
        form.addRow("billentry");
        // Row 1 gets feed type 3, under which issue rows cannot be added.
        model.setValue("subtype", "3", 1);

        // With no selection, and then with only the feed-type-3 row selected, the click fails;
        // each failure leaves its own notice in that order.
        form.selectRows("billentry");
        assertFalse(form.clickItem("addrow_sub"));
        form.selectRows("billentry", 1);
        assertFalse(form.clickItem("addrow_sub"));
        assertEquals("请选择一行物料。", form.getNotifications().get(0).message());
        assertEquals("投料方式为不投料，发料明细不能增行。", form.getNotifications().get(1).message());

        // The new issue row takes the same org and owner defaults as on a new order, and 10 as its
        // quantity.
        form.selectRows("billentry", 0);
        assertTrue(form.clickItem("addrow_sub"));
        assertEquals(data.org.getPkValue(), pk(model.getValue("subdeliverorg", 1)));
        assertEquals(data.owner.getPkValue(), pk(model.getValue("subowner", 1)));
        assertEquals("10", num(model.getValue("subqty", 1)));
    }
}
