/*
 * Runs the payaccordsetting operation on a stored subcontract order, first through the form with
 * its confirm and then through the operation service, and checks the flag, the operate log and the
 * raised event. The test is one sequence: the second half reloads the order the first half
 * changed, so its steps must keep this order.
 */
package kd.scmc.sctm.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.runtime.BillForm;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.workflow.EventServiceHelper;
import kd.scmc.sctm.Fixture;

/** The allow-overpay setting on the order form. */
class PayAccordSettingJobTest {

    @Test
    void confirmedSettingFlipsTheFlagLogsRaisesTheEventAndRefreshes() {
        Fixture.reset();
        // Cleared first so the event counts below see only events raised in this test.
        EventServiceHelper.getTriggered().clear();
        DynamicObject org = Fixture.save("bos_org", "number", "O1", "name", "Org 1");
        DynamicObject order = BusinessDataServiceHelper.newDynamicObject("sctm_scpo");
        order.set("billno", "PO-1");
        order.set("org", org);
        // Status C here, unlike the A used later, is the state in which the setting also raises
        // the event.
        order.set("billstatus", "C");
        Fixture.row(order, "billentry_pay", "isprepay", true);
        SaveServiceHelper.save(new DynamicObject[] {order});
        BillForm form = BillForm.open("sctm_scpo", order.getPkValue());

        form.invokeOperation("payaccordsetting");
        // The confirm names bill number PO-1 and the flag changing from no to yes.
        assertEquals("单据（编号：PO-1）的“允许超额付款”由“否”更改为“是”后，将允许付款金额超过单据价税合计，是否继续？",
                form.getConfirms().get(0).message());
        form.answerConfirm(MessageBoxResult.Yes);

        assertTrue(form.getResult("payaccordsetting").isSuccess());
        assertEquals(Boolean.TRUE, form.getModel().getValue("isallowoverpay"));
        // Checked both in the open model and in a fresh load, so the change is stored and not only
        // shown.
        assertTrue(BusinessDataServiceHelper.loadSingle(order.getPkValue(), "sctm_scpo").getBoolean("isallowoverpay"));
        List<DynamicObject> logs = List.of(BusinessDataServiceHelper.load("bos_operatelog", "message", null));
        // Exactly one log record, carrying the bill number in its message and the operation name
        // in opname.
        assertEquals(1, logs.size());
        assertEquals("单据编号PO-1，允许超额付款由“否”更改为“是”。", logs.get(0).getString("message"));
        assertEquals("允许超额付款设置", logs.get(0).getString("opname"));
        String[] event = EventServiceHelper.getTriggered().get(0);
        assertEquals("IsAllowOverPayChangeEvent", event[0]);
        // The payload text is checked only for the flag value and the order's key, not for its
        // full format.
        assertTrue(event[1].contains("\"isallowoverpay\":\"true\"") && event[1].contains(order.getPkValue().toString()),
                event[1]);

        // a saved order that is not audited takes the setting too, without the event, and succeeds
        DynamicObject saved = BusinessDataServiceHelper.loadSingle(order.getPkValue(), "sctm_scpo");
        saved.set("billstatus", "A");
        SaveServiceHelper.save(new DynamicObject[] {saved});
        OperationResult result = OperationServiceHelper.executeOperate("payaccordsetting", "sctm_scpo",
                new DynamicObject[] {saved}, OperateOption.create());
        assertEquals(List.of(order.getPkValue()), result.getSuccessPkIds());
        // Still one event: the run on the status A order succeeds for its key but raises none.
        assertEquals(1, EventServiceHelper.getTriggered().size());
    }
}
