/*
 * Checks the list's refusals and one exemption. The sub-list takes at most 1000 orders, and the
 * allow-overpay switch needs all chosen orders to agree. A refusal shows a notification and leaves
 * no result, confirm or shown form. A list opened with an id filter skips purchase-group
 * isolation.
 */
package kd.scmc.sctm.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.runtime.ListForm;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scmc.sctm.Fixture;

/** The rules of the order list: at most 1000 orders, one allow-overpay value, an id filter skips isolation. */
class ScPoListRuleTest {
    private ScPoListData data;

    @BeforeEach
    void setUp() {
        data = ScPoListData.create();
    }

    @Test
    void showSubListTakesAtMostAThousandOrders() {
        List<Object> pks = new ArrayList<>();
        // 1001 orders is one more than the limit.
        for (int i = 0; i < 1001; i++) {
            pks.add(data.order(data.org, "C", "1").getPkValue());
        }
        ListForm list = ListForm.open("sctm_scpo");
        list.chooseBills(pks.toArray());

        list.invokeOperation("showsublist");

        assertEquals("最多支持选择1000张订单查看订单子表，请修改。", list.getNotifications().get(0).message());
        // A null result means the operation never ran.
        assertNull(list.getResult("showsublist"));
        assertEquals(List.of(), list.getShownForms());
    }

    @Test
    void allowOverpaySettingRefusesOrdersThatDisagree() {
        DynamicObject allowed = data.order(data.org, "C", "3");
        // Only this order has the flag set, so the two chosen orders disagree.
        allowed.set("isallowoverpay", true);
        SaveServiceHelper.save(new DynamicObject[] {allowed});
        DynamicObject refused = data.order(data.org, "C", "3");
        ListForm list = ListForm.open("sctm_scpo");
        list.chooseBills(allowed.getPkValue(), refused.getPkValue());

        list.invokeOperation("payaccordsetting");

        assertEquals("所选单据“允许超额付款”值不一致，请重新选择。", list.getNotifications().get(0).message());
        // The refusal comes before any confirmation is asked.
        assertEquals(List.of(), list.getConfirms());
        assertNull(list.getResult("payaccordsetting"));
    }

    @Test
    void aListFilteredByIdIsNotIsolated() {
        DynamicObject other = ScPoListData.group("G2", Fixture.save("bos_user", "number", "U2"));
        Fixture.save("bos_appparameter", "appid", "sctm", "org", data.org, "foperatorgroupisolate", true);
        DynamicObject order = data.order(data.org, "A", "3");
        // On isolated O1 the order belongs to G2, which the user is not in, so the plain list
        // hides it.
        order.set("operatorgroup", other);
        SaveServiceHelper.save(new DynamicObject[] {order});
        ListShowParameter byId = new ListShowParameter("sctm_scpo");
        // The filter names the order's id alone.
        byId.getListFilterParameter().getQFilters().add(new QFilter("id", "in", List.of(order.getPkValue())));

        assertEquals(List.of(), ListForm.open("sctm_scpo").getRows());
        // The same order is listed once it is asked for by id.
        assertEquals(1, ListForm.open(byId).getRows().size());
    }
}
