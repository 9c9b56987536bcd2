/*
 * Submits change bills made by ChangeBills and checks the validation messages in order and the
 * stored billstatus. The second test first expects submit to refuse cancelling every row. It then
 * turns on rowcancel in the change model of sctm_xscpo, submits and runs bizvalid, and checks that
 * the order keeps its rows with zero quantity and amount.
 */
package kd.scmc.sctm.opplugin;

import static kd.scmc.sctm.opplugin.ChangeBills.n;
import static kd.scmc.sctm.opplugin.ChangeBills.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mpscmm.msbd.changemodel.business.helper.ChangeModelHelper;
import kd.scmc.sctm.Fixture;

class XScPoSubmitOpPluginTest {
    private DynamicObject src;

    @BeforeEach
    void setUp() {
        Fixture.reset();
        src = ChangeBills.order(Fixture.save("bos_org", "number", "O1", "fisaccounting", true),
                Fixture.save("bd_linetype", "number", "010"));
    }

    @Test
    void submitChecksChangedQuantitiesJoinedAmountsAndTheOrderRules() {
        DynamicObject xBill = ChangeBills.changeBill(src);
        DynamicObjectCollection rows = xBill.getDynamicObjectCollection("billentry");
        // Row 0 is changed to qty 4, below its joinpayablepriceqty of 5, and its payamt of 150
        // exceeds the copied amountandtax of 100. Row 1 is cancelled while its joinbaseqty is 2.
        // The added row has neither a settle org nor a quantity.
        rows.get(0).set("entrychangetype", "B");
        rows.get(0).set("qty", n(4));
        rows.get(0).set("joinpayablepriceqty", n(5));
        rows.get(0).set("payamt", n(150));
        rows.get(1).set("entrychangetype", "C");
        rows.get(1).set("joinbaseqty", n(2));
        Fixture.row(xBill, "billentry", "entrychangetype", "A", "subtype", "3");

        // The order of the expected list is part of the check: the settle org message for the new
        // row comes first, and the messages for rows 1 and 2 come last.
        assertEquals(List.of("物料明细第3行的“结算组织”不能为空。", "变更后的物料明细行的价税合计不能小于已付金额。",
                "请填写“物料明细”第3行的“数量”。", "物料明细第1行变更后的“数量”必须大于等于订单的“关联应付数量”。",
                "物料明细第2行的“关联数量”或“关联应付数量”大于0，不能删除。"), run("submit", xBill).getMessages());
        // An unchanged copy of the order passes submit and is stored with status "B".
        DynamicObject valid = ChangeBills.changeBill(src);
        assertTrue(run("submit", valid).isSuccess());
        assertEquals("B", ChangeBills.stored(valid).getString("billstatus"));
    }

    @Test
    void rowCancelAllowsCancellingEveryRowAndWritesTheRowsBack() {
        DynamicObject xBill = ChangeBills.changeBill(src);
        for (DynamicObject row : xBill.getDynamicObjectCollection("billentry")) {
            // Every row is cancelled and zeroed. With rowcancel off, the expected message is one
            // of several, so only its presence is checked.
            row.set("entrychangetype", "C");
            row.set("qty", BigDecimal.ZERO);
            row.set("amountandtax", BigDecimal.ZERO);
        }
        assertTrue(run("submit", xBill).getMessages().contains("物料明细不允许全部取消。"), "row cancel off");

        DynamicObject changeModel = ChangeModelHelper.getChangeModel4XBill("sctm_xscpo");
        // The change model is stored with update, so the next submit reads rowcancel as on.
        changeModel.set("rowcancel", true);
        SaveServiceHelper.update(new DynamicObject[] {changeModel});
        // The same in-memory bill is submitted and then run through bizvalid, which writes the
        // cancellation back to the order.
        assertTrue(run("submit", xBill).isSuccess());
        assertTrue(run("bizvalid", xBill).isSuccess());

        DynamicObjectCollection poRows = ChangeBills.stored(src).getDynamicObjectCollection("billentry");
        // With rowcancel on, the cancelled rows stay on the order, each with zero qty and
        // amountandtax, whereas in XScPoOpPluginTest a cancelled row was removed.
        assertEquals(2, poRows.size(), "cancelled rows stay");
        for (DynamicObject row : poRows) {
            assertEquals(0, row.getBigDecimal("qty").signum());
            assertEquals(0, row.getBigDecimal("amountandtax").signum());
        }
    }
}
