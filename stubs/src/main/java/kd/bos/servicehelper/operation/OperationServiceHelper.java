// Stand-in for the host platform: the operation runtime. It runs an operation that the entity's
// metadata declares: its plug-ins in order, their validators (bills with errors drop out), the
// transaction events around the host's own action, and the after-transaction event, all sharing one
// option. A KDBizException fails the operation and puts the store, and the bills' status and stored
// state, back as they were.
package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.KDBizException;
import kd.bos.orm.DataStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.mpscmm.msbd.changemodel.business.service.XBillChangeService;
import kd.mpscmm.msbd.common.enums.StatusEnum;

public class OperationServiceHelper {

    /** The operation as the entity's metadata declares it, or null. */
    public static JsonObject getOperation(String entity, String operationKey) {
        JsonObject ops = EntityMetadataCache.getDataEntityType(entity).getMetadata().getAsJsonObject("operations");
        return ops == null ? null : ops.getAsJsonObject(operationKey);
    }

    public static OperationResult executeOperate(String operationKey, String entity, DynamicObject[] bills,
            OperateOption option) {
        JsonObject operation = getOperation(entity, operationKey);
        if (operation == null) {
            throw new IllegalArgumentException(entity + " declares no operation " + operationKey);
        }
        MainEntityType type = EntityMetadataCache.getDataEntityType(entity);
        OperationResult result = new OperationResult();
        List<AbstractOperationServicePlugIn> plugins = new ArrayList<>();
        if (operation.has("plugins")) {
            for (JsonElement name : operation.getAsJsonArray("plugins")) {
                AbstractOperationServicePlugIn plugin = newInstance(name.getAsString());
                plugin.initialize(type, option, result);
                plugins.add(plugin);
            }
        }
        PreparePropertysEventArgs prepare = new PreparePropertysEventArgs();
        AddValidatorsEventArgs validators = new AddValidatorsEventArgs();
        plugins.forEach(plugin -> plugin.onPreparePropertys(prepare));
        plugins.forEach(plugin -> plugin.onAddValidators(validators));
        DynamicObject[] valid = validate(bills, entity, option, operation, validators.getValidators(), result);
        if (valid.length == 0) {
            result.setSuccess(false);
            return result;
        }
        Map<String, Map<Object, DynamicObject>> snapshot = DataStore.snapshot();
        List<Object[]> before = new ArrayList<>();
        for (DynamicObject bill : valid) {
            before.add(new Object[] {bill.get("billstatus"), bill.getDataEntityState().getFromDatabase()});
        }
        try {
            plugins.forEach(plugin -> plugin.beginOperationTransaction(
                    new BeginOperationTransactionArgs(operationKey, valid)));
            act(operation.has("action") ? operation.get("action").getAsString() : "", type, valid, option);
            plugins.forEach(plugin -> plugin.endOperationTransaction(
                    new EndOperationTransactionArgs(operationKey, valid)));
        } catch (KDBizException e) {
            DataStore.restore(snapshot);
            for (int i = 0; i < valid.length; i++) {
                if (valid[i].containsProperty("billstatus")) {
                    valid[i].set("billstatus", before.get(i)[0]);
                }
                valid[i].getDataEntityState().setFromDatabase((Boolean) before.get(i)[1]);
            }
            result.setSuccess(false);
            result.getMessages().add(e.getMessage());
            return result;
        }
        for (DynamicObject bill : valid) {
            result.getSuccessPkIds().add(bill.getPkValue());
        }
        plugins.forEach(plugin -> plugin.afterExecuteOperationTransaction(new AfterOperationArgs(operationKey, valid)));
        return result;
    }

    private static DynamicObject[] validate(DynamicObject[] bills, String entity, OperateOption option,
            JsonObject operation, List<AbstractValidator> validators, OperationResult result) {
        ExtendedDataEntity[] entities = new ExtendedDataEntity[bills.length];
        for (int i = 0; i < bills.length; i++) {
            entities[i] = new ExtendedDataEntity(bills[i]);
        }
        Map<String, Object> validation = new HashMap<>();
        validation.put("customparameter",
                operation.has("customParameter") ? operation.get("customParameter").getAsString() : null);
        Set<DynamicObject> failed = new LinkedHashSet<>();
        for (AbstractValidator validator : validators) {
            validator.initialize(entities, entity, option, validation);
            validator.validate();
            for (Object[] error : validator.getErrors()) {
                failed.add(((ExtendedDataEntity) error[0]).getDataEntity());
                result.getMessages().add((String) error[1]);
            }
        }
        if (!failed.isEmpty()) {
            result.setSuccess(false);
        }
        List<DynamicObject> valid = new ArrayList<>();
        for (DynamicObject bill : bills) {
            if (!failed.contains(bill)) {
                valid.add(bill);
            }
        }
        return valid.toArray(new DynamicObject[0]);
    }

    /** The host's own action of the operation. */
    private static void act(String action, MainEntityType type, DynamicObject[] bills, OperateOption option) {
        switch (action) {
            case "save":
                break;
            case "submit":
                setStatus(bills, StatusEnum.SUBMIT.getValue());
                break;
            case "audit":
                setStatus(bills, StatusEnum.AUDIT.getValue());
                break;
            case "unsubmit":
            case "unaudit":
                setStatus(bills, StatusEnum.SAVE.getValue());
                break;
            case "bizvalid":
                XBillChangeService service = newInstance(type.getMetadata().get("changeService").getAsString());
                for (DynamicObject bill : bills) {
                    service.applyChange(bill);
                }
                setStatus(bills, StatusEnum.AUDIT.getValue());
                break;
            case "subdeliver":
                pushSubDeliver(option);
                return;
            default:
                return;
        }
        SaveServiceHelper.save(bills);
    }

    /**
     * Pushes the issue rows of the chosen order rows (option "sctm_scposublist": row ids; option
     * "sctm_scpo": order ids, all their rows) into one new im_osmaterialreqoutbill and puts its id
     * into the option under "im_osmaterialreqoutbill".
     */
    private static void pushSubDeliver(OperateOption option) {
        List<String> rowIds = Arrays.asList(option.getVariableValue("sctm_scposublist", "").split(","));
        List<String> orderIds = Arrays.asList(option.getVariableValue("sctm_scpo", "").split(","));
        DynamicObject out = BusinessDataServiceHelper.newDynamicObject("im_osmaterialreqoutbill");
        DynamicObjectCollection outRows = new DynamicObjectCollection(new DynamicObjectType("billentry", false), out);
        for (DynamicObject order : DataStore.all("sctm_scpo")) {
            for (DynamicObject row : order.getDynamicObjectCollection("billentry")) {
                if (!rowIds.contains(row.getPkValue().toString()) && !orderIds.contains(order.getPkValue().toString())) {
                    continue;
                }
                for (DynamicObject sub : row.getDynamicObjectCollection("billentry_sub")) {
                    DynamicObject outRow = outRows.addNew();
                    outRow.set("srcbillid", order.getPkValue());
                    outRow.set("srcbillnumber", order.getString("billno"));
                    outRow.set("srcbillentryid", row.getPkValue());
                    outRow.set("srcsubentryid", sub.getPkValue());
                    outRow.set("material", sub.get("submaterial_id"));
                    outRow.set("unit", sub.get("subunit_id"));
                    outRow.set("baseunit", sub.get("subbaseunit_id"));
                    outRow.set("qty", sub.getBigDecimal("subqty"));
                    outRow.set("baseqty", sub.getBigDecimal("subbaseqty"));
                    outRow.set("outorg", sub.get("subdeliverorg_id"));
                    outRow.set("warehouse", sub.get("subwarehouse_id"));
                    outRow.set("ownertype", sub.getString("subownertype"));
                    outRow.set("owner", sub.get("subowner_id"));
                }
            }
        }
        if (outRows.isEmpty()) {
            throw new KDBizException(ResManager.loadKDString("所选物料明细没有可领料的发料明细。", "OperationServiceHelper_0",
                    "scmc-sctm"));
        }
        out.set("billstatus", StatusEnum.SAVE.getValue());
        out.set("biztime", TimeServiceHelper.today());
        out.set("billentry", outRows);
        SaveServiceHelper.save(new DynamicObject[] {out});
        option.setVariableValue("im_osmaterialreqoutbill", out.getPkValue().toString());
    }

    private static void setStatus(DynamicObject[] bills, String status) {
        for (DynamicObject bill : bills) {
            bill.set("billstatus", status);
        }
    }

    /** A new instance of the named class (plug-ins and services named by the metadata). */
    @SuppressWarnings("unchecked")
    public static <T> T newInstance(String className) {
        try {
            return (T) Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot create " + className, e);
        }
    }
}
