/*
 * Opens the order list through ListForm and drives its operations on orders saved by ScPoListData.
 * The cases cover the one-time change-model upgrade, purchase-group isolation, the sub-list of
 * rows that take materials, the issue push, and the allow-overpay switch. setUp rebuilds the store
 * before each case. Chosen bills or rows go in before invokeOperation, and results, confirms and
 * shown forms are read afterwards.
 */
package kd.scmc.sctm.formplugin;

import static kd.scmc.sctm.formplugin.ScPoListData.rowId;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.runtime.ListForm;
import kd.bos.list.ListShowParameter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mpscmm.msbd.changemodel.business.helper.ChangeModelHelper;
import kd.scmc.sctm.Fixture;

/** The order list (ScPoListPlugin). */
class ScPoListJobTest {
    private ScPoListData data;

    @BeforeEach
    void setUp() {
        data = ScPoListData.create();
    }

    @Test
    void openingTheListUpgradesTheChangeModelsFieldMappingsOnce() {
        // Opening the list is the only step taken, so the upgrade happens on opening.
        ListForm.open("sctm_scpo");
        DynamicObject model = ChangeModelHelper.getChangeModel4XBill("sctm_xscpo");
        List<String> mappings = Arrays.asList(model.getString("fieldmappings").split(","));
        assertTrue(mappings.containsAll(List.of("profitcenter", "cprofitcenter", "paycondition", "paydimension",
                "wbs", "project", "paywbs", "payproject", "payamt")), mappings.toString());

        // After the last mapping is dropped and saved, reopening must leave the shortened value
        // alone, which shows the upgrade does not run again.
        model.set("fieldmappings", String.join(",", mappings.subList(0, mappings.size() - 1)));
        SaveServiceHelper.save(new DynamicObject[] {model});
        ListForm.open("sctm_scpo");
        assertEquals(model.getString("fieldmappings"),
                ChangeModelHelper.getChangeModel4XBill("sctm_xscpo").getString("fieldmappings"));
    }

    @Test
    void isolatedOrgShowsOnlyTheOrdersOfTheUsersPurchaseGroups() {
        // U1 is the only member of G1, and G2's only member is U2.
        DynamicObject own = ScPoListData.group("G1", data.user);
        DynamicObject other = ScPoListData.group("G2", Fixture.save("bos_user", "number", "U2"));
        // Isolation is switched on for O1 only.
        Fixture.save("bos_appparameter", "appid", "sctm", "org", data.org, "foperatorgroupisolate", true);
        // The four orders trace as: O1 by the user's group is listed; O1 by G2 is hidden; O1 with
        // no group but an operator that is U1's member row is listed; O2 by G2 is listed because
        // O2 is not isolated. The listed order follows the save order.
        DynamicObject ownGroups = withGroup(data.order(data.org, "A", "3"), own, null);
        withGroup(data.order(data.org, "A", "3"), other, null);
        DynamicObject byTheUser = withGroup(data.order(data.org, "A", "3"), null, rowId(own, "entryentity", 0));
        DynamicObject notIsolated = withGroup(data.order(data.org2, "A", "3"), other, null);

        List<Object> listed = new ArrayList<>();
        ListForm.open("sctm_scpo").getRows().forEach(bill -> listed.add(bill.getPkValue()));

        assertEquals(List.of(ownGroups.getPkValue(), byTheUser.getPkValue(), notIsolated.getPkValue()), listed);
    }

    @Test
    void showSubListShowsTheAuditedRowsThatTakeMaterials() {
        // Only the audited order's row 0 qualifies. Its second row has feed type "3", and the
        // other order is only saved (status A).
        DynamicObject audited = data.order(data.org, "C", "1", "3");
        DynamicObject saved = data.order(data.org, "A", "1");
        ListForm list = ListForm.open("sctm_scpo");
        list.chooseBills(audited.getPkValue(), saved.getPkValue());

        list.invokeOperation("showsublist");

        ListShowParameter shown = (ListShowParameter) list.getShownForms().get(0);
        assertEquals("sctm_scposublist", shown.getBillFormId());
        // The sub-list opens with a filter whose first value is the list of qualifying row ids.
        assertEquals(List.of(rowId(audited, "billentry", 0)),
                shown.getListFilterParameter().getQFilters().get(0).getValue());
    }

    @Test
    void subDeliverPushesTheIssueRowsOfTheChosenOrdersOrRows() {
        // The first order is chosen whole, but only its row 0 has an issue row. From the second,
        // only row 1 is chosen, as an entry row.
        DynamicObject first = data.order(data.org, "C", "1", "3");
        DynamicObject second = data.order(data.org2, "C", "1", "2");
        ListForm list = ListForm.open("sctm_scpo");

        list.chooseBills(first.getPkValue());
        list.invokeOperation("subdeliver");
        list.chooseEntryRows(rowId(second, "billentry", 1));
        list.invokeOperation("subdeliver");

        List<Object> pushedFrom = new ArrayList<>();
        for (FormShowParameter shown : list.getShownForms()) {
            assertEquals("im_osmaterialreqoutbill", shown.getFormId());
            // Each push opens one form whose pkid parameter names the saved bill, and its rows
            // point back at their source rows.
            BusinessDataServiceHelper.loadSingle(shown.getCustomParams().get("pkid"), "im_osmaterialreqoutbill")
                    .getDynamicObjectCollection("billentry").forEach(row -> pushedFrom.add(row.get("srcbillentryid")));
        }
        assertEquals(List.of(rowId(first, "billentry", 0), rowId(second, "billentry", 1)), pushedFrom);
    }

    @Test
    void allowOverpaySettingAsksThenFlipsTheChosenOrders() {
        // Neither order sets isallowoverpay, and they sit in different orgs.
        DynamicObject first = data.order(data.org, "C", "3");
        DynamicObject second = data.order(data.org2, "C", "3");
        ListForm list = ListForm.open("sctm_scpo");
        list.chooseBills(first.getPkValue(), second.getPkValue());

        list.invokeOperation("payaccordsetting");
        // The confirmation comes before anything changes, and the flip runs only after the Yes
        // answer.
        assertEquals("所选单据“允许超额付款”将由“否”更改为“是”，允许”付款金额“超过单据”价税合计“，是否继续？",
                list.getConfirms().get(0).message());
        list.answerConfirm(MessageBoxResult.Yes);

        assertTrue(list.getResult("payaccordsetting").isSuccess());
        for (DynamicObject order : List.of(first, second)) {
            assertTrue(BusinessDataServiceHelper.loadSingle(order.getPkValue(), "sctm_scpo")
                    .getBoolean("isallowoverpay"));
        }
    }

    /**
     * Passing null clears the group or operator. Saving again makes the change visible to the
     * list.
     */
    private static DynamicObject withGroup(DynamicObject order, DynamicObject group, Object operatorId) {
        order.set("operatorgroup", group);
        order.set("operator", operatorId);
        SaveServiceHelper.save(new DynamicObject[] {order});
        return order;
    }
}
