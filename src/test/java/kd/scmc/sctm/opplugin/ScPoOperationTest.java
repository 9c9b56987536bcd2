/*
 * Runs save, submit, unsubmit, audit and unaudit on stored orders through OperationServiceHelper.
 * It checks the message list, the pk ids that succeeded and the billstatus reloaded from the
 * store. setUp saves org O1 with fisaccounting on. order builds each row with subtype "3" and with
 * O1 as both entrysettleorg and cprofitcenter, and each test changes these with key and value
 * pairs. Messages are compared as exact lists, so both their text and their order matter.
 */
package kd.scmc.sctm.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.google.gson.JsonObject;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scmc.sctm.Fixture;

class ScPoOperationTest {
    private DynamicObject org;

    @BeforeEach
    void setUp() {
        Fixture.reset();
        // The org is an accounting org. The settle test relies on this, and so do the orders whose
        // default settle org is this org.
        org = Fixture.save("bos_org", "number", "O1", "fisaccounting", true);
    }

    /** A stored order of the org; each row is not-input with the org as settle org unless its pairs say otherwise. */
    private static DynamicObject order(DynamicObject org, String billNo, Object[]... rows) {
        // The rows arrays hold key and value pairs, one array per row; an empty array gives a row
        // with only the defaults.
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("sctm_scpo");
        bill.set("billno", billNo);
        bill.set("org", org);
        for (Object[] keyValues : rows) {
            DynamicObject row = Fixture.row(bill, "billentry", "subtype", "3", "entrysettleorg", org, "cprofitcenter", org);
            // Pairs are read two at a time, so each array needs an even length. For example,
            // {"subtype", "2", "bom", bom} sets subtype and then bom. The pairs are applied after
            // the defaults, so {"entrysettleorg", null} clears the settle org.
            for (int i = 0; i < keyValues.length; i += 2) {
                row.set((String) keyValues[i], keyValues[i + 1]);
            }
        }
        SaveServiceHelper.save(new DynamicObject[] {bill});
        return bill;
    }

    private static OperationResult run(String operation, DynamicObject... bills) {
        return OperationServiceHelper.executeOperate(operation, "sctm_scpo", bills, OperateOption.create());
    }

    private static String status(DynamicObject bill) {
        // Reloads so that the status is the stored one, not the one on the in-memory bill.
        return BusinessDataServiceHelper.loadSingle(bill.getPkValue(), "sctm_scpo").getString("billstatus");
    }

    @Test
    void saveRefusesAnOrderWhoseChangeIsInProgress() {
        DynamicObject changing = order(org, "PO-1");
        // Only PO-1 is marked as changing; PO-2 keeps its default changestatus.
        changing.set("changestatus", "B");
        SaveServiceHelper.save(new DynamicObject[] {changing});
        DynamicObject free = order(org, "PO-2");

        // Both orders go in one call: PO-1 is refused by its bill number, and PO-2 is still saved,
        // so the refusal applies to one bill only.
        OperationResult result = run("save", changing, free);

        assertEquals(List.of("单据PO-1正在变更中，不允许保存。"), result.getMessages());
        assertEquals(List.of(free.getPkValue()), result.getSuccessPkIds());
    }

    @Test
    void submitChecksEveryRowAndSubmitsOnlyTheValidOrder() {
        // Row 1 has no settle org. Row 2 has subtype "2" with no bom and no issue rows, which
        // gives two messages. Row 3 has taxamount 20 against amountandtax 10, which gives a
        // message without a row number. Row 4 has subtype "1" with no issue rows.
        DynamicObject bad = order(org, "PO-1", new Object[] {"entrysettleorg", null}, new Object[] {"subtype", "2"},
                new Object[] {"taxamount", new BigDecimal("20"), "amountandtax", BigDecimal.TEN},
                new Object[] {"subtype", "1"});
        DynamicObject good = order(org, "PO-2", new Object[] {});

        OperationResult result = run("submit", bad, good);

        assertEquals(List.of("物料明细第1行的“结算组织”不能为空。", "物料明细第2行的投料方式为“BOM”，请录入“BOM编码”。",
                "税额应大于等于0且小于等于价税合计。", "物料明细第2行的投料方式为“BOM展开”，请录入发料明细。",
                "物料明细第4行的投料方式为“手工录入”，请录入发料明细。"), result.getMessages());
        // The invalid order stays "A", while PO-2 in the same call reaches "B", so submit is
        // decided per bill here.
        assertEquals("A", status(bad));
        assertEquals("B", status(good));
    }

    @Test
    void unsubmitAndUnauditPutTheOrderBackToSaved() {
        DynamicObject po = order(org, "PO-1", new Object[] {});
        // Each step is followed by the status expected after it: submit gives B, unsubmit gives A,
        // audit gives C and unaudit gives A. The step name is passed as the assertion message, so
        // a failure names the step.
        for (String[] step : new String[][] {{"submit", "B"}, {"unsubmit", "A"}, {"audit", "C"}, {"unaudit", "A"}}) {
            assertTrue(run(step[0], po).isSuccess(), step[0]);
            assertEquals(step[1], status(po), step[0]);
        }
    }

    @Test
    void bomComplianceIsCheckedOnlyWhenTheOperationParameterAsks() {
        // The material is M1 with another M1 as its masterid, while the bom belongs to M2, so the
        // bom does not match the material.
        DynamicObject material = Fixture.save("bd_material", "number", "M1",
                "masterid", Fixture.save("bd_material", "number", "M1"));
        DynamicObject bom = Fixture.save("bd_scbom", "number", "B1", "material", Fixture.save("bd_material", "number", "M2"));
        DynamicObject po = order(org, "PO-1", new Object[] {"subtype", "2", "bom", bom, "material", material});
        // An issue row is added so that the BOM check is the only thing that can fail this submit.
        Fixture.row(po.getDynamicObjectCollection("billentry").get(0), "billentry_sub", "subqty", BigDecimal.ONE);
        JsonObject submit = OperationServiceHelper.getOperation("sctm_scpo", "submit");
        // The operation's current customParameter is kept so that it can be put back.
        String parameter = submit.get("customParameter").getAsString();
        // The test relies on run reading this same JsonObject, so the change turns the compliance
        // check on for the next submit only.
        submit.addProperty("customParameter", "{\"ischeckbomcompliance\":\"true\"}");
        OperationResult checked;
        try {
            checked = run("submit", po);
        } finally {
            // Restored in finally, so a throwing run still leaves the original parameter for the
            // submit below and for the other tests.
            submit.addProperty("customParameter", parameter);
        }

        assertEquals(List.of("第1行“BOM编码”不是“物料编码”已审核可用的委外BOM，请修改。"), checked.getMessages());
        // With the parameter restored, the same order passes, so the check does not run by
        // default.
        assertTrue(run("submit", po).isSuccess());
        assertEquals("B", status(po));
    }

    @Test
    void settleOrgMustBeRelatedToTheOrderOrgOrBeAnAccountingOrg() {
        // O2 is another accounting org, O3 is a plain org, and O4 is a unit with O1 as its parent.
        DynamicObject other = Fixture.save("bos_org", "number", "O2", "fisaccounting", true);
        DynamicObject plain = Fixture.save("bos_org", "number", "O3");
        DynamicObject unit = Fixture.save("bos_org", "number", "O4", "parent", org.getPkValue());
        // A bos_orgrelation row from O4 to O3, the relation the test name expects to let O3 settle
        // for O4's orders.
        Fixture.save("bos_orgrelation", "org", unit.getPkValue(), "viewtype", "02", "reltype", "10",
                "toorg", plain.getPkValue());
        DynamicObject free = order(org, "PO-1", new Object[] {"entrysettleorg", other}, new Object[] {"entrysettleorg", plain});
        DynamicObject related = order(unit, "PO-2", new Object[] {"entrysettleorg", plain},
                new Object[] {"entrysettleorg", org}, new Object[] {"entrysettleorg", other});

        // Both orders go in one call. The two expected messages carry only row numbers, so the
        // test fixes how many rows fail and at which row numbers across the two orders.
        OperationResult result = run("submit", free, related);

        assertEquals(List.of("物料明细第2行的“结算组织”不是订单组织可结算的组织，请修改。",
                "物料明细第3行的“结算组织”不是订单组织可结算的组织，请修改。"), result.getMessages());
    }

    @Test
    void aMissingProfitCentreStopsTheWholeSubmit() {
        // Turning on enableprofitcenter and saving it makes the profit center required on the rows
        // of this org's orders.
        org.set("enableprofitcenter", true);
        SaveServiceHelper.save(new DynamicObject[] {org});
        // PO-1 fills profitcenter, while PO-2 leaves it empty; the default cprofitcenter does not
        // stand in for it.
        DynamicObject good = order(org, "PO-1", new Object[] {"profitcenter", org});
        DynamicObject bad = order(org, "PO-2", new Object[] {});

        OperationResult result = run("submit", good, bad);

        // The single message starts with the bill number and ends with "\r\n". Unlike the submit
        // test above, the valid PO-1 also stays "A", so this check stops the whole batch.
        assertEquals(List.of("PO-2：第1行物料启用利润中心，利润中心不允许为空。\r\n"), result.getMessages());
        assertEquals("A", status(good));
        assertEquals("A", status(bad));
    }
}
