package kd.bos.form.runtime;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.entity.datamodel.IDataModel;
import kd.scmc.sctm.Fixture;

class BillModelTest {

    @Test
    void propertyChangedReachesThePlugInsOnlyOutsideBeginInit() {
        Fixture.reset();
        BillForm form = BillForm.openNew("sctm_scpo");
        IDataModel model = form.getModel();
        form.addRow("billentry");

        model.beginInit();
        model.setValue("taxamount", new BigDecimal("5"), 0);
        model.endInit();
        assertEquals(0, new BigDecimal("5").compareTo((BigDecimal) model.getValue("taxamount", 0)));
        assertTrue(form.getNotifications().isEmpty());

        // outside beginInit ScPoEditPlugin sees the change: a tax above the row total is put back
        model.setValue("taxamount", new BigDecimal("6"), 0);
        assertEquals(0, new BigDecimal("5").compareTo((BigDecimal) model.getValue("taxamount", 0)));
        assertEquals(List.of(new FormView.Notification("tip", "税额应大于等于0且小于等于价税合计。")),
                form.getNotifications());
    }
}
