/*
 * Builds the data that the change-bill tests share. order saves PO-1 with two rows, one issue row
 * and one pay row. changeBill copies that saved order into an unsaved sctm_xscpo bill, X-1, in
 * which every copied row records its source row's pk value. run executes an operation on such a
 * bill, and stored reloads any bill to see what an operation wrote. order must run first, because
 * changeBill reads the pk values that saving gave the order and its rows.
 */
package kd.scmc.sctm.opplugin;

import java.math.BigDecimal;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.EntryProp;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scmc.sctm.Fixture;

/** Data of the change-bill tests: a stored order and change bills made from it. */
final class ChangeBills {
    /**
     * Maps each entry of the order to the field of the change-bill row that receives the source
     * row's id; copy looks fields up here by entry name at every nesting level.
     */
    private static final Map<String, String> SRC_IDS =
            Map.of("billentry", "entrysrcid", "billentry_sub", "subentrysrcid", "billentry_pay", "payentrysrcid");

    private ChangeBills() {
    }

    /**
     * BigDecimal.valueOf(int) gives scale 0; the tests compare through compareTo, so a stored
     * value with another scale still matches.
     */
    static BigDecimal n(int value) {
        return BigDecimal.valueOf(value);
    }

    /**
     * Order PO-1: a "010" row of 10 fully received with one issue row (20 per 10, 8 delivered), a
     * not-input "010" row of 5, and a prepayment row of 300 at 30 %.
     */
    static DynamicObject order(DynamicObject org, DynamicObject lineType) {
        DynamicObject src = BusinessDataServiceHelper.newDynamicObject("sctm_scpo");
        src.set("billno", "PO-1");
        src.set("org", org);
        // qty, baseqty, invbaseqty and receivebaseqtydown are all 10, the state that the bizvalid
        // test describes as fully received.
        DynamicObject row = Fixture.row(src, "billentry", "linetype", lineType, "qty", n(10), "baseqty", n(10),
                "amountandtax", n(100), "entrysettleorg", org, "invbaseqty", n(10), "receivebaseqtydown", n(10));
        // 20 issued per 10 with 8 delivered; the bizvalid test expects the 8 to survive a change
        // bill that says 3.
        Fixture.row(row, "billentry_sub", "subbaseqty", n(20), "subdelbaseqty", n(8));
        Fixture.row(src, "billentry", "linetype", lineType, "qty", n(5), "baseqty", n(5), "amountandtax", n(50),
                "subtype", "3", "entrysettleorg", org);
        // The prepayment row whose payamount and payrate the change tests alter.
        Fixture.row(src, "billentry_pay", "payamount", n(300), "payrate", n(30), "isprepay", true);
        SaveServiceHelper.save(new DynamicObject[] {src});
        return src;
    }

    /** The change bill X-1 as a change of the order starts it: a copy, each row naming its source row. */
    static DynamicObject changeBill(DynamicObject src) {
        DynamicObject xBill = BusinessDataServiceHelper.newDynamicObject("sctm_xscpo");
        // Copying comes first, so the source fields set below override any values of the same name
        // that were copied.
        copy(src, xBill);
        xBill.set("sourcebillentity", "sctm_scpo");
        xBill.set("sourcebillid", src.getPkValue());
        xBill.set("changebillno", "X-1");
        return xBill;
    }

    /**
     * Walks the target's properties, not the source's. Each entry row is copied into a new row by
     * a recursive call, and then gets its source id. For example, the first billentry row becomes
     * a new xRow whose billentry_sub row is copied in the nested call and gets subentrysrcid. A
     * plain field is copied only when the source type defines the same name.
     */
    private static void copy(DynamicObject from, DynamicObject to) {
        for (IDataEntityProperty prop : to.getDynamicObjectType().getProperties().values()) {
            if (prop instanceof EntryProp) {
                for (DynamicObject row : from.getDynamicObjectCollection(prop.getName())) {
                    DynamicObject xRow = to.getDynamicObjectCollection(prop.getName()).addNew();
                    copy(row, xRow);
                    // Set after the recursive copy, so the source id is not overwritten by a field
                    // of the same name copied from the row.
                    xRow.set(SRC_IDS.get(prop.getName()), row.getPkValue());
                }
            } else if (!"id".equals(prop.getName()) && from.getDynamicObjectType().getProperty(prop.getName()) != null) {
                to.set(prop.getName(), from.get(prop.getName()));
            }
        }
    }

    static OperationResult run(String operation, DynamicObject xBill) {
        // A new OperateOption with no variables, so only the operation's own settings apply.
        return OperationServiceHelper.executeOperate(operation, "sctm_xscpo", new DynamicObject[] {xBill},
                OperateOption.create());
    }

    static DynamicObject stored(DynamicObject bill) {
        // Reloads by pk and entity name, which shows what operations stored rather than the
        // in-memory bill the test changed.
        return BusinessDataServiceHelper.loadSingle(bill.getPkValue(), bill.getDataEntityType().getName());
    }
}
