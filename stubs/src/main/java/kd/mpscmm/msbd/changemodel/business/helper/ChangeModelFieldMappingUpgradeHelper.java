// Replacement for the shared module: one-time upgrade of the field mappings of change models.
package kd.mpscmm.msbd.changemodel.business.helper;

import java.util.List;

public class ChangeModelFieldMappingUpgradeHelper {

    /**
     * Adds the fields to the field mappings of the change models of the source bills, once per
     * upgrade key.
     */
    public static void upgradeChangeModelFieldMappingParam(List<String> srcBills, List<String> fields,
            String upgradeParamKey) {
        throw new UnsupportedOperationException("not yet");
    }
}
