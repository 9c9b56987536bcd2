// Stand-in for the host platform: the example plays the host for one subcontract purchase order. It
// saves a few base-data records, opens the order form with its plug-ins, fills a material row and one
// issue row as a user would, saves and submits, and prints the bill and what the form showed.
package kd.bos.example;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.runtime.BillForm;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class ScPoExample {

    public static void main(String[] args) {
        DynamicObject pcs = save("bd_measureunits", "number", "pcs", "name", "件", "precision", 0);
        DynamicObject kg = save("bd_measureunits", "number", "kg", "name", "千克", "precision", 2);
        DynamicObject org = save("bos_org", "number", "O1", "name", "委外工厂", "fisinventory", true,
                "fisaccounting", true);
        DynamicObject product = save("bd_material", "number", "P1", "name", "成品", "baseunit", pcs);
        DynamicObject component = save("bd_material", "number", "C1", "name", "原料", "baseunit", kg,
                "status", "C", "enable", "1");
        DynamicObject goods = save("bd_linetype", "number", "010", "serviceattribute", "1");

        BillForm form = BillForm.openNew("sctm_scpo");
        IDataModel model = form.getModel();
        model.setValue("org", org.getPkValue());
        form.addRow("billentry");
        model.setValue("linetype", goods.getPkValue(), 0);
        model.setValue("material", product.getPkValue(), 0);
        model.setValue("unit", pcs.getPkValue(), 0);
        model.setValue("baseunit", pcs.getPkValue(), 0);
        model.setValue("qty", new BigDecimal(10), 0);
        model.setValue("entrysettleorg", org.getPkValue(), 0);
        form.selectRows("billentry", 0);
        form.clickItem("addrow_sub");
        model.setValue("submaterial", component.getPkValue(), 0);
        model.setValue("qtynumerator", new BigDecimal(2), 0);
        form.invokeOperation("save");
        form.invokeOperation("submit");

        DynamicObject bill = BusinessDataServiceHelper.loadSingle(model.getDataEntity().getPkValue(), "sctm_scpo");
        System.out.println("订单 " + bill.getPkValue() + "，状态 " + bill.getString("billstatus"));
        for (DynamicObject row : bill.getDynamicObjectCollection("billentry")) {
            System.out.println("  物料行 " + row.getInt("seq") + "：" + row.getDynamicObject("material").getString("number")
                    + " 数量 " + row.getBigDecimal("qty") + " 投料方式 " + row.getString("subtype"));
            for (DynamicObject sub : row.getDynamicObjectCollection("billentry_sub")) {
                System.out.println("    投料行 " + sub.getInt("seq") + "：" + sub.getDynamicObject("submaterial")
                        .getString("number") + " 数量 " + sub.getBigDecimal("subqty") + " "
                        + sub.getDynamicObject("subunit").getString("number") + " 发料组织 "
                        + sub.getDynamicObject("subdeliverorg").getString("number"));
            }
        }
        System.out.println("保存：" + form.getResult("save"));
        System.out.println("提交：" + form.getResult("submit"));
        System.out.println("提示：" + form.getNotifications());
    }

    private static DynamicObject save(String entity, Object... keyValues) {
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < keyValues.length; i += 2) {
            obj.set((String) keyValues[i], keyValues[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[] {obj});
        return obj;
    }
}
