/*
 * Runs bizvalid on change bills from ChangeBills and checks what is written back to the stored
 * order. It covers changed, cancelled and added rows, pay rows, closestatus, changestatus and the
 * PrePayAmountChangeEvent. It also checks that a prepay rate cannot change once the total is below
 * the paid amount. Close-status sync goes through IXScpoPlugin extensions registered under
 * SYNC_KEY, and a failing extension leaves the order unchanged. setUp clears the store and the
 * list of triggered events, and tearDown unregisters the plugins so that a test's extension never
 * reaches the next test.
 */
package kd.scmc.sctm.opplugin;

import static kd.scmc.sctm.opplugin.ChangeBills.n;
import static kd.scmc.sctm.opplugin.ChangeBills.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDBizException;
import kd.bos.extplugin.PluginProxy;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.workflow.EventServiceHelper;
import kd.scmc.sctm.Fixture;
import kd.sdk.scmc.sctm.extpoint.IXScpoPlugin;

class XScPoOpPluginTest {
    /**
     * Tests register IXScpoPlugin lambdas under this key, and tearDown removes every one of them.
     */
    private static final String SYNC_KEY = "SCMC_SCTM_XSCPOBILL_ACTIVE_SYNCSTATUS";
    private DynamicObject lineType;
    private DynamicObject src;

    @BeforeEach
    void setUp() {
        Fixture.reset();
        // Cleared so that index 0 in the event assertions is an event raised by this test.
        EventServiceHelper.getTriggered().clear();
        lineType = Fixture.save("bd_linetype", "number", "010");
        src = ChangeBills.order(Fixture.save("bos_org", "number", "O1", "fisaccounting", true), lineType);
    }

    @AfterEach
    void tearDown() {
        PluginProxy.unregisterAll(SYNC_KEY);
    }

    @Test
    void bizvalidAppliesTheChangeToTheOrder() {
        // The stored order is marked as being changed, as during a change. The test later expects
        // "A", and a save that ScPoOperationTest shows is refused while the status is "B".
        src.set("changestatus", "B");
        SaveServiceHelper.save(new DynamicObject[] {src});
        DynamicObject xBill = ChangeBills.changeBill(src);
        DynamicObjectCollection rows = xBill.getDynamicObjectCollection("billentry");
        // Row 0 is changed ("B") with its issue row set to 10 per base and 3 delivered. Row 1 is
        // cancelled ("C"). A new row of 3 is added ("A"), and the pay amount goes from 300 to 400.
        rows.get(0).set("entrychangetype", "B");
        DynamicObject sub = rows.get(0).getDynamicObjectCollection("billentry_sub").get(0);
        sub.set("subbaseqty", n(10));
        sub.set("subdelbaseqty", n(3));
        rows.get(1).set("entrychangetype", "C");
        Fixture.row(xBill, "billentry", "entrychangetype", "A", "linetype", lineType, "qty", n(3), "subtype", "3");
        xBill.getDynamicObjectCollection("billentry_pay").get(0).set("payamount", n(400));

        assertTrue(run("bizvalid", xBill).isSuccess());

        DynamicObject po = ChangeBills.stored(src);
        DynamicObjectCollection poRows = po.getDynamicObjectCollection("billentry");
        // The cancelled row is gone, so poRows.get(1) is the added row with qty 3.
        assertEquals(2, poRows.size(), "the cancelled row is removed");
        assertEquals(0, n(8).compareTo(poRows.get(0).getBigDecimal("subdelgroupqty")), "the order's 8 delivered, not the bill's 3");
        assertEquals(0, n(3).compareTo(poRows.get(1).getBigDecimal("qty")));
        assertEquals(0, n(400).compareTo(po.getDynamicObjectCollection("billentry_pay").get(0).getBigDecimal("payamount")));
        assertEquals("B", po.getString("closestatus"), "every 010 row is received");
        assertEquals("PrePayAmountChangeEvent", EventServiceHelper.getTriggered().get(0)[0]);
        // The event's second element must contain the order's pk as text.
        assertTrue(EventServiceHelper.getTriggered().get(0)[1].contains(src.getPkValue().toString()));
        // the change has ended: the order can be saved again
        assertEquals("A", po.getString("changestatus"));
        assertTrue(OperationServiceHelper.executeOperate("save", "sctm_scpo", new DynamicObject[] {po},
                OperateOption.create()).isSuccess());
    }

    @Test
    void prepayRateCannotChangeOnceTheTotalFallsBelowThePaidAmount() {
        // The paid amount of 600 is saved on the order, while the change bill's total is set to
        // 500, below it.
        src.set("paidallamount", n(600));
        SaveServiceHelper.save(new DynamicObject[] {src});
        DynamicObject xBill = ChangeBills.changeBill(src);
        xBill.set("totalallamount", n(500));
        // The prepay rate goes from 30 to 40, which the rule refuses; the stored rate must stay
        // 30.
        xBill.getDynamicObjectCollection("billentry_pay").get(0).set("payrate", n(40));

        assertEquals(List.of("单据编号X-1，价税合计小于订单已付金额，不允许变更付款计划预付行的付款比例。"),
                run("bizvalid", xBill).getMessages());
        assertEquals(0, n(30).compareTo(
                ChangeBills.stored(src).getDynamicObjectCollection("billentry_pay").get(0).getBigDecimal("payrate")));
    }

    @Test
    void closeStatusSyncGoesThroughTheExtensionPointAndAFailureRollsTheChangeBack() {
        List<Object> synced = new ArrayList<>();
        // The extension records the pk of the first bill it gets. The order is not closed
        // afterwards, so the default close-status sync did not run alongside it.
        PluginProxy.register(SYNC_KEY, (IXScpoPlugin) bills -> synced.add(bills[0].getPkValue()));
        assertTrue(run("bizvalid", ChangeBills.changeBill(src)).isSuccess());
        assertEquals(List.of(src.getPkValue()), synced);
        assertEquals("A", ChangeBills.stored(src).getString("closestatus"), "the default sync would close it");

        // Unregistering first leaves only the throwing extension registered for the second run.
        PluginProxy.unregisterAll(SYNC_KEY);
        PluginProxy.register(SYNC_KEY, (IXScpoPlugin) bills -> {
            throw new KDBizException("同步失败");
        });
        DynamicObject xBill = ChangeBills.changeBill(src);
        // Cancelling row 1 would drop it from the order; the order still having 2 rows after the
        // failure shows that the whole write-back was undone.
        xBill.getDynamicObjectCollection("billentry").get(1).set("entrychangetype", "C");
        assertEquals(List.of("同步失败"), run("bizvalid", xBill).getMessages());
        assertEquals(2, ChangeBills.stored(src).getDynamicObjectCollection("billentry").size());
    }
}
