/*
 * Builds one variant of the valid source order per import rule, each changing one field, runs them
 * all in a single import call and checks the messages of each refusal, in order. Finally the test
 * checks that no order was saved at all. The sources serve as map keys, so each is fully changed
 * before it is put, and no two may be equal.
 */
package kd.scmc.sctm.formplugin;

import static kd.scmc.sctm.formplugin.ScPoImportData.map;
import static kd.scmc.sctm.formplugin.ScPoImportData.order;
import static kd.scmc.sctm.formplugin.ScPoImportData.ref;
import static kd.scmc.sctm.formplugin.ScPoImportData.row;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.form.runtime.BillImport;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/** Import refusals: each source order below breaks one import rule and is refused with its reason. */
class ScPoImportRefusalTest {

    @Test
    void eachBrokenRuleRefusesTheOrderWithItsReason() {
        ScPoImportData.create();
        // The LinkedHashMap keeps insertion order, so keys() and values() line up with the
        // results. A key equal to an earlier one would replace it and silently drop a case.
        Map<Map<String, Object>, List<String>> cases = new LinkedHashMap<>();
        // O9 has no permission row for the logged-in user.
        cases.put(with("org", ref("O9")), List.of("采购组织“O9”不在用户权限范围内。"));
        cases.put(with("billtype", ref("BTX")), List.of("单据类型不符，无法导入。"));
        // SX is created by O9, not O1.
        cases.put(with("supplier", ref("SX")), List.of("订货供应商“SX”不在该采购组织的使用范围内。"));
        cases.put(with("providersupplier", ref("SV")), List.of("供货供应商“SV”没有供货职能，不允许导入。"));
        // BZV is in the VMI category, and S1 has no enablevmi.
        cases.put(with("biztype", ref("BZV")), List.of("订货供应商“S1”不属于可VMI的供应商。"));
        // No operator numbered OP9 exists.
        cases.put(with("operator", map("operatornumber", "OP9")), List.of("业务员“OP9”没有该采购组织权限。"));
        cases.put(with("paymode", "X"), List.of("付款方式不符，无法导入。"));
        // The row keeps its issue row while its feed type changes.
        cases.put(withRow("subtype", "3"), List.of("投料方式为不投料，发料明细不能有值。"));
        // The row keeps feed type "1" and its issue row.
        cases.put(withRow("linetype", ref("020")), List.of("行类型为“费用项目”时，投料方式不能为“手工录入”。"));
        Map<String, Object> bomWithoutIssueRows = withRow("subtype", "2");
        // The list is emptied before the map is put, since a change after put would alter the
        // key's hash.
        row(bomWithoutIssueRows).put("billentry_sub", new ArrayList<>());
        cases.put(bomWithoutIssueRows, List.of("投料方式为“BOM”，请录入发料明细。"));
        Map<String, Object> noComponent = order();
        // Each of these starts from a fresh order(), so the removed field is the only change.
        issueRow(noComponent).remove("submaterial");
        cases.put(noComponent, List.of("投料方式为“手工录入”时，组件编码必录。"));
        Map<String, Object> noDeliverOrg = order();
        issueRow(noDeliverOrg).remove("subdeliverorg");
        cases.put(noDeliverOrg, List.of("投料方式为“手工录入”时，发料组织必录。"));
        // entered amounts cannot give prices back for a 100 % rate discount nor for no quantity
        Map<String, Object> noPriceBack = with("inputamount", true);
        // Both rules break on the same row, and both messages are expected in this order, so the
        // import reports every failed check rather than only the first.
        row(noPriceBack).putAll(map("discountrate", 100, "qty", 0));
        cases.put(noPriceBack, List.of("单位折扣(率)为100，无法反算价格，请修改。", "数量为0，无法反算价格，请修改。"));

        // The sources go in insertion order, so result i belongs to case i.
        List<BillImport.Result> results = BillImport.run("sctm_scpo", new ArrayList<>(cases.keySet()));

        List<List<String>> messages = new ArrayList<>();
        results.forEach(result -> messages.add(result.messages()));
        assertEquals(new ArrayList<>(cases.values()), messages);
        // Loading with no filter counts every order, and zero means all refused sources were left
        // unsaved.
        assertEquals(0, BusinessDataServiceHelper.load("sctm_scpo", "id", null).length);
    }

    /**
     * Each helper builds a fresh order(), so cases never share maps.
     */
    private static Map<String, Object> with(String key, Object value) {
        Map<String, Object> bill = order();
        bill.put(key, value);
        return bill;
    }

    private static Map<String, Object> withRow(String key, Object value) {
        Map<String, Object> bill = order();
        row(bill).put(key, value);
        return bill;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> issueRow(Map<String, Object> bill) {
        // This returns the first issue row of the first bill row.
        return ((List<Map<String, Object>>) row(bill).get("billentry_sub")).get(0);
    }
}
