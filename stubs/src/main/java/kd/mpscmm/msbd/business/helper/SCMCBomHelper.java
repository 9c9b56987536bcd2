// Replacement for the shared module: expansion of a BOM into its components.
package kd.mpscmm.msbd.business.helper;

import java.util.Map;

import kd.mpscmm.msbd.common.pojo.SCMCBomExpandData;

public class SCMCBomHelper {

    /**
     * Expands the BOM. params: "expandLevel", "expandOrgId", "customEntryFields" (component fields
     * returned in SCMCBomEntryData.getCustParam()), "parentQty".
     */
    public static SCMCBomExpandData expandSCMCBOM(Long bomId, String bomEntity, Map<String, Object> params) {
        throw new UnsupportedOperationException("not yet");
    }
}
