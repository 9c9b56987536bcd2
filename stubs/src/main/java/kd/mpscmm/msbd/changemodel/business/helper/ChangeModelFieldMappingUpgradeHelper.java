// Replacement for the shared module: one-time upgrade of the field mappings of change models.
package kd.mpscmm.msbd.changemodel.business.helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.google.gson.JsonObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class ChangeModelFieldMappingUpgradeHelper {

    /**
     * Adds the fields to the field mappings of the change models of the source bills, once per
     * upgrade key.
     */
    public static void upgradeChangeModelFieldMappingParam(List<String> srcBills, List<String> fields,
            String upgradeParamKey) {
        // The change bills of the source bills are the entities whose metadata names one as their
        // "sourceEntity"; their change models (ChangeModelHelper) record the keys already applied in
        // "upgradekeys" and the mapped fields in "fieldmappings", both comma separated.
        for (DynamicObject entity : BusinessDataServiceHelper.load("bos_entityobject", "number", null)) {
            JsonObject metadata = EntityMetadataCache.getDataEntityType(entity.getString("number")).getMetadata();
            if (!metadata.has("sourceEntity") || !srcBills.contains(metadata.get("sourceEntity").getAsString())) {
                continue;
            }
            DynamicObject changeModel = ChangeModelHelper.getChangeModel4XBill(entity.getString("number"));
            List<String> upgradeKeys = upgradeItems(changeModel.getString("upgradekeys"));
            if (upgradeKeys.contains(upgradeParamKey)) {
                continue;
            }
            List<String> mappings = upgradeItems(changeModel.getString("fieldmappings"));
            fields.stream().filter(field -> !mappings.contains(field)).forEach(mappings::add);
            upgradeKeys.add(upgradeParamKey);
            changeModel.set("fieldmappings", String.join(",", mappings));
            changeModel.set("upgradekeys", String.join(",", upgradeKeys));
            SaveServiceHelper.save(new DynamicObject[] {changeModel});
        }
    }

    /** The items of a comma separated text. */
    private static List<String> upgradeItems(String text) {
        return text == null || text.isEmpty() ? new ArrayList<>() : new ArrayList<>(Arrays.asList(text.split(",")));
    }
}
