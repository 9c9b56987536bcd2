/*
 * Answers the order form's feed-type and BOM confirms with No and Yes and checks what each answer
 * leaves on the material row and its issue rows, then checks that values the plugin writes itself
 * raise no confirm. The form comes from ScPoFormData, opened fresh per test, with one material row
 * of feed type 1 and one issue row.
 */
package kd.scmc.sctm.formplugin;

import static kd.scmc.sctm.formplugin.ScPoFormData.num;
import static kd.scmc.sctm.formplugin.ScPoFormData.pk;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.runtime.BillForm;
import kd.scmc.sctm.Fixture;

/** The order form's confirms (Yes and No) and its stop-change flag. */
class ScPoEditPluginRuleTest {
    private ScPoFormData data;
    private BillForm form;
    private IDataModel model;

    @BeforeEach
    void setUp() {
        data = ScPoFormData.create();
        form = data.openOrder();
        model = form.getModel();
    }

    @Test
    void answeringNoPutsFeedTypeAndBomBack() {
        model.setValue("subtype", "3", 0);
        assertEquals("修改投料方式为“不投料”，将清除当前发料明细信息，是否确认修改？", form.getConfirms().get(0).message());
        form.answerConfirm(MessageBoxResult.No);
        // No restores the earlier feed type 1.
        assertEquals("1", model.getValue("subtype", 0));

        model.setValue("bom", data.bom.getPkValue(), 0);
        assertEquals("bom_confirm", form.getConfirms().get(1).callBackId());
        // No on the BOM confirm empties the BOM again and keeps the one issue row.
        form.answerConfirm(MessageBoxResult.No);
        assertNull(model.getValue("bom", 0));
        assertEquals(1, model.getEntryRowCount("billentry_sub"));
    }

    @Test
    void answeringYesClearsIssueRowsAndTheBomFollowsTheFeedType() {
        model.setValue("bom", data.bom.getPkValue(), 0);
        form.answerConfirm(MessageBoxResult.Yes);
        assertEquals(data.bom.getPkValue(), pk(model.getValue("bom", 0)));
        assertEquals(0, model.getEntryRowCount("billentry_sub"));

        form.clickItem("addrow_sub");
        model.setValue("subtype", "1", 0);
        model.setValue("subtype", "3", 0);
        // Index 1 because the BOM confirm came first in this test.
        assertEquals("修改投料方式，将清除BOM编码和发料明细信息，是否确认修改？", form.getConfirms().get(1).message());
        form.answerConfirm(MessageBoxResult.Yes);
        assertNull(model.getValue("bom", 0));
        assertEquals(0, model.getEntryRowCount("billentry_sub"));

        model.setValue("subtype", "2", 0);
        // Back on feed type 2 the BOM is filled again and the confirm count stays at 2.
        assertEquals(data.bom.getPkValue(), pk(model.getValue("bom", 0)));
        assertEquals(2, form.getConfirms().size());
    }

    @Test
    void pluginWritesUnderTheStopFlagStartNoCascade() {
        model.setValue("scraprate", 10, 0);
        model.setValue("iscontrolsubqty", true, 0);
        model.setValue("subrateup", 10, 0);
        // Picking a new issue material resets the numerator to 1, clears the upper rate and puts
        // issue quantity and upper limit back at 10, yet none of these writes raises a confirm.
        model.setValue("submaterial", Fixture.save("bd_material", "baseunit", data.kg).getPkValue(), 0);
        assertEquals("1", num(model.getValue("qtynumerator", 0)));
        assertEquals("0", num(model.getValue("subrateup", 0)));
        assertEquals("10", num(model.getValue("subqty", 0)));
        assertEquals("10", num(model.getValue("subqtyup", 0)));
        assertTrue(form.getConfirms().isEmpty());
    }
}
