// Replacement for the shared module: expansion of a BOM into its components.
package kd.mpscmm.msbd.business.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.mpscmm.msbd.common.pojo.SCMCBomEntryData;
import kd.mpscmm.msbd.common.pojo.SCMCBomExpandData;

public class SCMCBomHelper {

    /** Quantity type of a component whose quantity does not follow the parent quantity. */
    public static final String QTY_TYPE_FIXED = "2";

    /**
     * Expands one level of the stored BOM: its components ("entry" rows) with the quantity for
     * params "parentQty" (none for a 0 denominator) and the component fields named in "customEntryFields".
     */
    @SuppressWarnings("unchecked")
    public static SCMCBomExpandData expandSCMCBOM(Long bomId, String bomEntity, Map<String, Object> params) {
        SCMCBomExpandData result = new SCMCBomExpandData();
        DynamicObject bom = BusinessDataServiceHelper.loadSingle(bomId, bomEntity);
        DynamicObjectCollection components = bom == null ? null : bom.getDynamicObjectCollection("entry");
        if (components == null || components.isEmpty()) {
            result.setResultStatus("FAIL");
            result.setResultMsg(bom == null
                    ? ResManager.loadKDString("BOM不存在。", "SCMCBomHelper_0", "scmc-sctm")
                    : ResManager.loadKDString("BOM没有组件。", "SCMCBomHelper_1", "scmc-sctm"));
            return result;
        }
        BigDecimal parentQty = (BigDecimal) params.get("parentQty");
        List<String> customFields = (List<String>) params.get("customEntryFields");
        for (DynamicObject component : components) {
            SCMCBomEntryData data = new SCMCBomEntryData();
            long materialId = component.getLong("entrymaterial");
            DynamicObject material = BusinessDataServiceHelper.loadSingle(materialId, "bd_material");
            data.setEntryMaterialId(materialId);
            data.setEntryMaterialNumber(material == null ? null : material.getString("number"));
            data.setEntryUnitId(component.getLong("entryunit"));
            data.setEntryQtyNumerator(component.getBigDecimal("entryqtynumerator"));
            data.setEntryQtyDenominator(component.getBigDecimal("entryqtydenominator"));
            data.setEntryQtyType(component.getString("entryqtytype"));
            BigDecimal base = QTY_TYPE_FIXED.equals(data.getEntryQtyType()) ? BigDecimal.ONE : parentQty;
            data.setQty(data.getEntryQtyDenominator().signum() == 0 ? null : base.multiply(data.getEntryQtyNumerator())
                    .divide(data.getEntryQtyDenominator(), 10, RoundingMode.HALF_UP));
            data.setEntryValidDate(component.getDate("entryvaliddate"));
            data.setEntryInvalidDate(component.getDate("entryinvaliddate"));
            Map<String, Object> custParam = new HashMap<>();
            for (String field : customFields) {
                custParam.put(field, component.get(field));
            }
            data.setCustParam(custParam);
            result.getEntryDataList().add(data);
        }
        result.setResultStatus("SUCCESS");
        return result;
    }
}
