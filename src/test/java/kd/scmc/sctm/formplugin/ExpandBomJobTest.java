/*
 * Saves an organisation, a unit, a parent material, BOMs and subcontract orders (sctm_scpo), then
 * runs the expandbom operation on selected order rows and checks the issue rows, confirms and
 * notifications it leaves. The helpers build on each other: material and component feed bom, bom
 * feeds order, and expand opens the stored order, selects rows and invokes the operation. All
 * dates fall in June 2025 and the order is dated the 15th, which decides which components are in
 * date.
 */
package kd.scmc.sctm.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;
import java.util.List;
import java.util.stream.IntStream;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.runtime.BillForm;
import kd.bos.form.runtime.FormView.Confirm;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scmc.sctm.Fixture;

/** Expand BOM on the order form, and the rules it rests on. */
class ExpandBomJobTest {
    /**
     * Rebuilt in setUp; every BOM belongs to parent, and every order row uses parent with unit as
     * both unit and base unit.
     */
    private DynamicObject org;
    private DynamicObject unit;
    private DynamicObject parent;

    @BeforeEach
    void setUp() {
        Fixture.reset();
        org = Fixture.save("bos_org", "number", "O1", "name", "Org 1", "fisinventory", true);
        // Set after the first save so the self-reference points at a stored record, then saved
        // again.
        org.set("defaultowner", org);
        SaveServiceHelper.save(new DynamicObject[] {org});
        unit = Fixture.save("bd_measureunits", "number", "PCS", "precision", 2, "precisionaccount", "1");
        parent = material("P", null);
    }

    @Test
    void expandBomFillsIssueRowsAndReportsFailures() {
        DynamicObject c1 = material("C1", null);
        // C3 is created by the other organisation O2, which the expand reports as not usable for
        // the order's org O1.
        DynamicObject notUsable = material("C3", Fixture.save("bos_org", "number", "O2", "name", "Org 2"));
        DynamicObject bom = bom(component(c1, day(1), day(30)), component(material("C2", null), day(1), day(9)),
                component(notUsable, day(1), day(30)));
        // Row 0 takes the three-component BOM, row 1 the empty one. On 15 June C1 is in date, C2
        // (1 to 9 June) is not and is dropped without a message, and C3 fails as unusable.
        BillForm form = expand(order(bom, bom(), 2), 0, 1);

        DynamicObjectCollection issues = issues(form, 0);
        assertEquals(1, issues.size());
        assertEquals(c1.getPkValue(), issues.get(0).getDynamicObject("submaterial").getPkValue());
        // 22 is 10 parent units × 2 per unit = 20, plus 10 % scrap.
        assertEquals(0, new BigDecimal("22").compareTo(issues.get(0).getBigDecimal("subqty")));
        assertEquals(org.getPkValue(), issues.get(0).getDynamicObject("subdeliverorg").getPkValue());
        assertTrue(issues(form, 1).isEmpty());
        // Both failures are gathered into one confirm whose detail has one line per problem, row
        // 2's line before row 1's.
        Confirm failed = form.getConfirms().get(0);
        assertEquals("按BOM展开存在失败", failed.message());
        assertEquals("物料明细第2行，按BOM展开失败，BOM没有组件。\n物料明细第1行，展开失败，组件编码“C3”不是当前采购组织已审核可用的物料。",
                failed.detail());
    }

    @Test
    void existingIssueRowsAreReplacedOnlyAfterYes() {
        DynamicObject c1 = material("C1", null);
        DynamicObject order = order(bom(component(c1, day(1), day(15))), null, 1);
        // The only row gets an issue row in advance, so the expand must ask before replacing it.
        Fixture.row(order.getDynamicObjectCollection("billentry").get(0), "billentry_sub", "submaterial", parent);
        SaveServiceHelper.save(new DynamicObject[] {order});
        BillForm form = expand(order, 0);
        assertEquals("按BOM展开将重新生成发料明细，是否确认操作？", form.getConfirms().get(0).message());
        // No result yet: the operation waits for the answer.
        assertNull(form.getResult("expandbom"));

        form.answerConfirm(MessageBoxResult.Yes);
        // After Yes the prepared issue row is gone and the expanded C1 row takes its place.
        assertEquals(c1.getPkValue(), issues(form, 0).get(0).getDynamicObject("submaterial").getPkValue());
        assertEquals("操作成功。", form.getNotifications().get(0).message());
    }

    @Test
    void componentsOutOfDateOrNotUsableFailTheRow() {
        // Valid only from 16 June, so the 15 June order date falls outside the range.
        DynamicObject outOfDate = bom(component(material("C1", null), day(16), day(30)));
        DynamicObject unusable = bom(component(material("C2", Fixture.save("bos_org", "number", "O2")), day(1),
                day(30)));
        // Each row's only component fails, one out of date and one unusable, so neither row gets
        // issue rows; the second detail line names no row number.
        BillForm form = expand(order(outOfDate, unusable, 2), 0, 1);
        assertEquals("物料明细第1行展开失败，“订单日期”不在BOM组件有效期范围内。\n"
                + "物料明细按BOM展开失败，BOM维护的组件编码均不是当前采购组织已审核可用的物料。", form.getConfirms().get(0).detail());
        assertTrue(issues(form, 1).isEmpty());
    }

    @Test
    void atMostHundredRowsExpand() {
        // 101 selected rows exceed the limit of 100, so the operation stops with a notification
        // and leaves no result.
        BillForm form = expand(order(bom(), null, 101), IntStream.range(0, 101).toArray());
        assertEquals("最多支持100行物料明细行展开，请修改。", form.getNotifications().get(0).message());
        assertNull(form.getResult("expandbom"));
    }

    /**
     * A passed createOrg other than the order's org is how the tests make a material unusable.
     */
    private DynamicObject material(String number, DynamicObject createOrg) {
        return Fixture.save("bd_material", "number", number, "status", "C", "enable", "1", "baseunit", unit,
                "createorg", createOrg);
    }

    /** A stored BOM of the parent material with the given components. */
    private DynamicObject bom(List<?>... components) {
        DynamicObject bom = BusinessDataServiceHelper.newDynamicObject("bd_scbom");
        bom.set("material", parent);
        DynamicObjectCollection rows = new DynamicObjectCollection(new DynamicObjectType("entry", false), bom);
        for (List<?> values : components) {
            DynamicObject row = rows.addNew();
            // Reads each list as key, value, key, value, so component must return an even number
            // of entries.
            for (int i = 0; i < values.size(); i += 2) {
                row.set((String) values.get(i), values.get(i + 1));
            }
        }
        bom.set("entry", rows);
        SaveServiceHelper.save(new DynamicObject[] {bom});
        return bom;
    }

    /** 2 per parent unit, variable, 10 % scrap, valid from..to (both inclusive). */
    private List<?> component(DynamicObject material, Date from, Date to) {
        return List.of("entrymaterial", material, "entryunit", unit, "entryqtynumerator", new BigDecimal(2),
                "entryqtydenominator", BigDecimal.ONE, "entryqtytype", "1", "entryvaliddate", from,
                "entryinvaliddate", to, "lossformula", "A", "varlossrate", BigDecimal.TEN);
    }

    /** A stored order of 15 June 2025: its first row takes the BOM, the others the second one (or none). */
    private DynamicObject order(DynamicObject bom, DynamicObject otherBom, int rows) {
        DynamicObject order = BusinessDataServiceHelper.newDynamicObject("sctm_scpo");
        order.set("org", org);
        order.set("biztime", day(15));
        for (int i = 0; i < rows; i++) {
            // Row 0 always takes bom; later rows take otherBom, or bom too when otherBom is null.
            Fixture.row(order, "billentry", "material", parent, "unit", unit, "baseunit", unit, "qty", BigDecimal.TEN,
                    "baseqty", BigDecimal.TEN, "subtype", "2", "bom", i == 0 || otherBom == null ? bom : otherBom);
        }
        SaveServiceHelper.save(new DynamicObject[] {order});
        return order;
    }

    private static BillForm expand(DynamicObject order, int... rows) {
        // Opens the stored order, so the form sees exactly what was saved.
        BillForm form = BillForm.open("sctm_scpo", order.getPkValue());
        form.selectRows("billentry", rows);
        form.invokeOperation("expandbom");
        return form;
    }

    private static DynamicObjectCollection issues(BillForm form, int row) {
        // Issue rows are the billentry_sub rows nested under the given zero-based material row.
        return form.getModel().getEntryRowEntity("billentry", row).getDynamicObjectCollection("billentry_sub");
    }

    private static Date day(int dayOfJune) {
        // Midnight in the system time zone, so order date and component bounds compare on the same
        // day boundary.
        return Date.from(LocalDate.of(2025, 6, dayOfJune).atStartOfDay(ZoneId.systemDefault()).toInstant());
    }
}
