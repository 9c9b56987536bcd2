/*
 * Checks what the close-status sync does to orders reloaded from the store. Rows of the tracked
 * line type close once invbaseqty reaches receivebaseqtydown, and rows of other line types stay as
 * they were. The order closes, with the changer as closer and a close date, only when every
 * tracked row has closed; otherwise it stays open with closer and date cleared.
 */
package kd.scmc.sctm.business.custom.ext.bizextplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.math.BigDecimal;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mpscmm.msbd.common.enums.BizCloseStatusEnum;
import kd.mpscmm.msbd.common.enums.RowCloseStatusEnum;
import kd.scmc.sctm.Fixture;

class XScpoOrderSynOrderStatusImplTest {
    private DynamicObject tracked;
    private DynamicObject other;
    private DynamicObject changer;

    @BeforeEach
    void setUp() {
        Fixture.reset();
        // Only the first line type is expected to be tracked; the second supplies rows the sync
        // must leave alone.
        tracked = Fixture.save("bd_linetype", "number", "010");
        other = Fixture.save("bd_linetype", "number", "020");
        changer = Fixture.save("bos_user", "number", "u1");
    }

    /**
     * Each row array is {line type, invbaseqty, receivebaseqtydown}; the order is saved and
     * reloaded so the sync sees stored values.
     */
    private DynamicObject order(Object[]... rows) {
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("sctm_scpo");
        bill.set("changer", changer);
        for (Object[] row : rows) {
            Fixture.row(bill, "billentry", "linetype", row[0], "invbaseqty", new BigDecimal((String) row[1]),
                    "receivebaseqtydown", new BigDecimal((String) row[2]));
        }
        SaveServiceHelper.save(new DynamicObject[] {bill});
        return BusinessDataServiceHelper.loadSingle(bill.getPkValue(), "sctm_scpo");
    }

    private static String rowStatus(DynamicObject bill, int index) {
        return bill.getDynamicObjectCollection("billentry").get(index).getString("rowclosestatus");
    }

    @Test
    void closesTrackedRowsAndTheBillWhenAllAreReceived() {
        // Row 0 reaches its limit (10 of 10) and closes. Row 1 is short (1 of 5) but untracked, so
        // the bill still closes.
        DynamicObject bill = order(new Object[] {tracked, "10", "10"}, new Object[] {other, "1", "5"});

        new XScpoOrderSynOrderStatusImpl().activeSynCloseStatus(new DynamicObject[] {bill});

        assertEquals(RowCloseStatusEnum.ROWCLOSE.getValue(), rowStatus(bill, 0));
        assertEquals(RowCloseStatusEnum.UNROWCLOSE.getValue(), rowStatus(bill, 1), "other line types are left");
        assertEquals(BizCloseStatusEnum.CLOSE.getValue(), bill.getString("closestatus"));
        assertEquals(changer.getPkValue(), bill.getDynamicObject("closer").getPkValue());
        assertNotNull(bill.getDate("closedate"));
    }

    @Test
    void oneOpenTrackedRowKeepsTheBillOpen() {
        // 12 against 10 closes row 0, while 9 against 10 keeps row 1 open and so keeps the bill
        // open.
        DynamicObject bill = order(new Object[] {tracked, "12", "10"}, new Object[] {tracked, "9", "10"});
        // A preset closer checks that an open bill has its closer and close date cleared.
        bill.set("closer", changer);

        new XScpoOrderSynOrderStatusImpl().activeSynCloseStatus(new DynamicObject[] {bill});

        assertEquals(RowCloseStatusEnum.ROWCLOSE.getValue(), rowStatus(bill, 0));
        assertEquals(RowCloseStatusEnum.UNROWCLOSE.getValue(), rowStatus(bill, 1));
        assertEquals(BizCloseStatusEnum.UNCLOSE.getValue(), bill.getString("closestatus"));
        assertNull(bill.getDynamicObject("closer"));
        assertNull(bill.getDate("closedate"));
    }
}
