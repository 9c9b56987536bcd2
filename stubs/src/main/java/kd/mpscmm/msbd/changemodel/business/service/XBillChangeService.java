// Replacement for the shared module: applies a change bill to its source bill.
package kd.mpscmm.msbd.changemodel.business.service;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mpscmm.msbd.changemodel.business.helper.ChangeModelHelper;
import kd.mpscmm.msbd.common.enums.ChangeTypeEnum;

public class XBillChangeService {

    public XBillChangeService() {
    }

    /**
     * Per entry of the change bill, its toolbar, buttons and the fields holding the row's change
     * type ("changetype") and source row id ("srcid"); an entry that carries "rowcancel" keeps its
     * cancelled rows on the source. The change bill's own service names its entries.
     */
    public Map<String, Map<String, String>> getXBillEntryAndOp() {
        return new HashMap<>();
    }

    /**
     * Applies the change bill to its source bill and saves the source: the mapped fields of the
     * change model are copied, new rows are added, changed rows are copied onto the source row
     * their source id names, cancelled rows are removed (kept under row cancel). The source's
     * change ends: its change status goes back to "A".
     */
    public void applyChange(DynamicObject xBill) {
        DynamicObject srcBill = BusinessDataServiceHelper.loadSingle(xBill.getLong("sourcebillid"),
                xBill.getString("sourcebillentity"));
        DynamicObject changeModel = ChangeModelHelper.getChangeModel4XBill(xBill.getDynamicObjectType().getName());
        apply(xBill, srcBill, Arrays.asList(changeModel.getString("fieldmappings").split(",")), getXBillEntryAndOp());
        srcBill.set("changestatus", "A");
        SaveServiceHelper.save(new DynamicObject[] {srcBill});
    }

    private static void apply(DynamicObject x, DynamicObject src, List<String> fields,
            Map<String, Map<String, String>> entries) {
        for (String field : fields) {
            if (x.getDynamicObjectType().getProperty(field) instanceof FieldProp
                    && src.getDynamicObjectType().getProperty(field) instanceof FieldProp) {
                src.set(field, x.get(field));
            }
        }
        for (Map<String, String> entry : entries.values()) {
            String key = entry.get("entity");
            if (!(x.getDynamicObjectType().getProperty(key) instanceof EntryProp)) {
                continue;
            }
            DynamicObjectCollection srcRows = src.getDynamicObjectCollection(key);
            for (DynamicObject xRow : x.getDynamicObjectCollection(key)) {
                DynamicObject srcRow = srcRows.stream()
                        .filter(row -> row.getLong("id") == xRow.getLong(entry.get("srcid"))).findFirst().orElse(null);
                if (!ChangeTypeEnum.isCancel(xRow.getString(entry.get("changetype")))) {
                    apply(xRow, srcRow == null ? srcRows.addNew() : srcRow, fields, entries);
                } else if (!entry.containsKey("rowcancel")) {
                    srcRows.remove(srcRow);
                }
            }
        }
    }
}
