// Stand-in for the host platform: the import of bills into a bill form. initImportData with all source
// bills, then per bill beforeImportData, the mapping of the source data into a new bill (plain values;
// base data given as a map such as {"number": "M001"} looked up by that property; entry and issue rows
// as lists of maps), afterImportData unless a plug-in said not to, and the "save" operation.
package kd.bos.form.runtime;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.entity.datamodel.events.InitImportDataEventArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

public class BillImport {

    /** The outcome for one source bill: its index, the saved bill's pk (null if refused) and the messages. */
    public record Result(int index, boolean success, Object pk, List<String> messages) {
    }

    /** Imports the source bills (field key to value) into new bills of the entity. */
    public static List<Result> run(String entity, List<Map<String, Object>> sourceBills) {
        BillForm form = new BillForm(BusinessDataServiceHelper.newDynamicObject(entity));
        form.fireOpening();
        List<AbstractFormPlugin> plugins = form.getPlugins();
        InitImportDataEventArgs init = new InitImportDataEventArgs(form.getModel(), sourceBills);
        plugins.forEach(plugin -> plugin.initImportData(init));
        List<Result> results = new ArrayList<>();
        for (int i = 0; i < sourceBills.size(); i++) {
            BeforeImportDataEventArgs before = new BeforeImportDataEventArgs(sourceBills.get(i));
            plugins.forEach(plugin -> plugin.beforeImportData(before));
            if (before.isCancel()) {
                results.add(new Result(i, false, null, messages(before)));
                continue;
            }
            DynamicObject bill = BusinessDataServiceHelper.newDynamicObject(entity);
            ((BillModel) form.getModel()).load(bill);
            form.fireCreateNewData();
            List<String> missing = new ArrayList<>();
            map(before.getSourceData(), bill, missing);
            if (!missing.isEmpty()) {
                results.add(new Result(i, false, null, missing));
                continue;
            }
            ImportDataEventArgs after = new ImportDataEventArgs();
            if (before.isFireAfterImportData()) {
                plugins.forEach(plugin -> plugin.afterImportData(after));
            }
            if (after.isCancel()) {
                results.add(new Result(i, false, null, messages(after)));
                continue;
            }
            OperationResult saved = OperationServiceHelper.executeOperate("save", entity, new DynamicObject[] {bill},
                    OperateOption.create());
            results.add(new Result(i, saved.isSuccess(), saved.isSuccess() ? bill.getPkValue() : null,
                    saved.getMessages()));
        }
        return results;
    }

    private static List<String> messages(ImportDataEventArgs args) {
        List<String> messages = new ArrayList<>();
        args.getCancelMessages().forEach(message -> messages.add(message.message()));
        return messages;
    }

    /** Maps plain values and entry rows first, then base data, so that owners find their type field. */
    @SuppressWarnings("unchecked")
    private static void map(Map<String, Object> source, DynamicObject target, List<String> missing) {
        for (Map.Entry<String, Object> value : source.entrySet()) {
            IDataEntityProperty prop = target.getDynamicObjectType().getProperty(value.getKey());
            if (prop instanceof EntryProp && value.getValue() instanceof List) {
                for (Map<String, Object> rowSource : (List<Map<String, Object>>) value.getValue()) {
                    map(rowSource, target.getDynamicObjectCollection(prop.getName()).addNew(), missing);
                }
            } else if (prop instanceof FieldProp && !((FieldProp) prop).isReference()) {
                target.set(prop.getName(), ((FieldProp) prop).convert(value.getValue()));
            }
        }
        for (Map.Entry<String, Object> value : source.entrySet()) {
            IDataEntityProperty prop = target.getDynamicObjectType().getProperty(value.getKey());
            if (prop instanceof FieldProp && ((FieldProp) prop).isReference()) {
                target.set(prop.getName(), lookUp((FieldProp) prop, target, (Map<String, Object>) value.getValue(),
                        missing));
            }
        }
    }

    /** The stored object the map names by one property (e.g. {"number": "M001"} or {"id": 100001}). */
    private static DynamicObject lookUp(FieldProp prop, DynamicObject target, Map<String, Object> given,
            List<String> missing) {
        if (given == null || given.isEmpty()) {
            return null;
        }
        String entity = "owner".equals(prop.getFieldType()) ? target.getString(prop.getTypeField())
                : prop.getRefEntity();
        Map.Entry<String, Object> key = given.entrySet().iterator().next();
        DynamicObject found = BusinessDataServiceHelper.loadSingleFromCache(entity,
                new QFilter[] {new QFilter(key.getKey(), "=", key.getValue())});
        if (found == null) {
            missing.add(ResManager.loadKDString("“%1$s”的值“%2$s”不存在。", "BillImport_0", "scmc-sctm",
                    prop.getName(), key.getValue()));
        }
        return found;
    }
}
