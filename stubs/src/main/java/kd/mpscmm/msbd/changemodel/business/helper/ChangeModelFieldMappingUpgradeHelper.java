// Replacement for the shared module: one-time upgrade of the field mappings of change models.
package kd.mpscmm.msbd.changemodel.business.helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class ChangeModelFieldMappingUpgradeHelper {

    /**
     * Adds the fields to the field mappings of the stored change models of the source bills, once
     * per model and upgrade key (the model keeps the keys it had in "upgradekeys").
     */
    public static void upgradeChangeModelFieldMappingParam(List<String> srcBills, List<String> fields,
            String upgradeParamKey) {
        for (DynamicObject changeModel : BusinessDataServiceHelper.load("msbd_changemodel", "id",
                new QFilter("srcbillentity", "in", srcBills).toArray())) {
            List<String> keys = Arrays.asList(changeModel.getString("upgradekeys").split(","));
            if (keys.contains(upgradeParamKey)) {
                continue;
            }
            List<String> mappings = new ArrayList<>(Arrays.asList(changeModel.getString("fieldmappings").split(",")));
            fields.stream().filter(field -> !mappings.contains(field)).forEach(mappings::add);
            changeModel.set("fieldmappings", String.join(",", mappings));
            changeModel.set("upgradekeys", changeModel.getString("upgradekeys") + "," + upgradeParamKey);
            SaveServiceHelper.update(new DynamicObject[] {changeModel});
        }
    }
}
