/*
 * Tests three form operations on a stored subcontract order and its sub-list records. The
 * operation "showsublist" should open a sub-list list that is filtered to the rows whose subtype
 * is not "3". For an order whose billstatus is not "C", it should give a tip and show nothing. The
 * operation "subdeliver" should push the selected row's billentry_sub rows into an
 * im_osmaterialreqoutbill and show that bill. The operation "showorder" on a sub-list record
 * should open its order, or give a tip when the record names none. Each test opens a fresh
 * BillForm on the order that setUp saved, then reads the forms that were shown and the
 * notifications.
 */
package kd.scmc.sctm.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.math.BigDecimal;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.runtime.BillForm;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scmc.sctm.Fixture;

/** Sub-list and subcontract delivery on the order form; opening the order from the sub-list. */
class SubListJobsTest {
    /**
     * Saved in setUp and reused by every test; both subdeliverorg fields and the outorg check
     * point at it.
     */
    private DynamicObject org;
    /**
     * Kept in memory after saving, so row() reads its entry rows and their pk values without
     * reloading.
     */
    private DynamicObject order;

    /** An order with a row taking materials (two issue rows) and a not-input row. */
    @BeforeEach
    void setUp() {
        Fixture.reset();
        org = Fixture.save("bos_org", "number", "O1", "name", "Org 1");
        DynamicObject c1 = Fixture.save("bd_material", "number", "C1");
        DynamicObject c2 = Fixture.save("bd_material", "number", "C2");
        order = BusinessDataServiceHelper.newDynamicObject("sctm_scpo");
        order.set("billno", "PO-1");
        order.set("org", org);
        // Status "C" is what showsublist needs here; the unaudited test changes only this field,
        // to "B", and expects the tip.
        order.set("billstatus", "C");
        DynamicObject row = Fixture.row(order, "billentry", "qty", BigDecimal.TEN, "subtype", "1");
        // Issue rows are added in order, so index 0 is C1 with 20 and index 1 is C2 with 5; the
        // subdeliver test relies on this order.
        Fixture.row(row, "billentry_sub", "submaterial", c1, "subqty", new BigDecimal(20), "subdeliverorg", org);
        Fixture.row(row, "billentry_sub", "submaterial", c2, "subqty", new BigDecimal(5), "subdeliverorg", org);
        // The subtype "3" row is the one that showsublist must leave out of its list.
        Fixture.row(order, "billentry", "qty", BigDecimal.ONE, "subtype", "3");
        SaveServiceHelper.save(new DynamicObject[] {order});
    }

    @Test
    void showSubListListsTheRowsTakingMaterials() {
        // A sub-list record is saved for both rows, so the single result proves that the list
        // filter drops the subtype "3" row rather than finding no record for it.
        for (DynamicObject row : order.getDynamicObjectCollection("billentry")) {
            Fixture.save("sctm_scposublist", "org", org, "scpo", order, "scpoentryid", row.getPkValue());
        }
        BillForm form = BillForm.open("sctm_scpo", order.getPkValue());
        form.invokeOperation("showsublist");

        ListShowParameter shown = (ListShowParameter) form.getShownForms().get(0);
        assertEquals("sctm_scposublist", shown.getBillFormId());
        // Loads with the exact QFilters that the shown list carries, which reproduces what the
        // list would display.
        DynamicObject[] listed = BusinessDataServiceHelper.load("sctm_scposublist", "id",
                shown.getListFilterParameter().getQFilters().toArray(new QFilter[0]));
        assertEquals(1, listed.length);
        assertEquals(row(0).getPkValue(), listed[0].get("scpoentryid"));
    }

    @Test
    void showSubListOfAnUnauditedOrderGivesATip() {
        // Saved again so that the form opened next reads status "B" from the store, not the
        // in-memory change.
        order.set("billstatus", "B");
        SaveServiceHelper.save(new DynamicObject[] {order});
        BillForm form = BillForm.open("sctm_scpo", order.getPkValue());
        form.invokeOperation("showsublist");
        assertEquals("没有可查看的订单子表：订单须已审核，且有投料方式不为“不投料”的物料明细。",
                form.getNotifications().get(0).message());
        // Besides the tip, the operation returns no result and opens no form.
        assertNull(form.getResult("showsublist"));
        assertEquals(List.of(), form.getShownForms());
    }

    @Test
    void subDeliverPushesTheChosenRowsIssueRowsAndShowsTheBill() {
        BillForm form = BillForm.open("sctm_scpo", order.getPkValue());
        // Selects only row 0, the subtype "1" row, so only its two issue rows should be pushed.
        form.selectRows("billentry", 0);
        form.invokeOperation("subdeliver");

        FormShowParameter shown = form.getShownForms().get(0);
        assertEquals("im_osmaterialreqoutbill", shown.getFormId());
        // The shown form passes the id of the pushed bill in its "pkid" custom parameter, which is
        // used here to load the bill.
        DynamicObject pushed = BusinessDataServiceHelper.loadSingle(shown.getCustomParams().get("pkid"),
                "im_osmaterialreqoutbill");
        List<DynamicObject> rows = pushed.getDynamicObjectCollection("billentry");
        assertEquals(2, rows.size());
        // The pushed rows keep the order of the issue rows: row 1 of the pushed bill names issue
        // row 1 (C2) as its source and carries its quantity, 5.
        assertEquals(row(0).getDynamicObjectCollection("billentry_sub").get(1).getPkValue(),
                rows.get(1).get("srcsubentryid"));
        // compareTo ignores scale, so a stored 5.00 still matches 5.
        assertEquals(0, new BigDecimal(5).compareTo(rows.get(1).getBigDecimal("qty")));
        assertEquals(order.getPkValue(), rows.get(0).get("srcbillid"));
        assertEquals(org.getPkValue(), rows.get(0).get("outorg"));
    }

    @Test
    void showOrderOpensTheSubListRowsOrderOrGivesATip() {
        DynamicObject subList = Fixture.save("sctm_scposublist", "org", org, "scpo", order, "scpoentryid",
                row(0).getPkValue());
        BillForm form = BillForm.open("sctm_scposublist", subList.getPkValue());
        form.invokeOperation("showorder");
        FormShowParameter shown = form.getShownForms().get(0);
        assertEquals("sctm_scpo", shown.getFormId());
        assertEquals(order.getPkValue(), shown.getCustomParams().get("pkid"));

        // A record that has no scpo, used to reach the tip branch.
        DynamicObject noOrder = Fixture.save("sctm_scposublist", "org", org);
        form = BillForm.open("sctm_scposublist", noOrder.getPkValue());
        form.invokeOperation("showorder");
        assertEquals("订单子表行没有对应的委外订单。", form.getNotifications().get(0).message());
        assertNull(form.getResult("showorder"));
    }

    private DynamicObject row(int index) {
        // Reads rows from the order as held since setUp, not from the store.
        return order.getDynamicObjectCollection("billentry").get(index);
    }
}
