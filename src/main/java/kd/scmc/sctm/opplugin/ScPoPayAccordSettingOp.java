/*
 * Toggles the allow-overpayment flag on bills of the sctm_scpo entity when the payaccordsetting
 * operation runs, then logs the change and publishes an event. A validator rejects bills whose
 * stored change status is changing. beginOperationTransaction works out the new flag from the
 * first bill, writes it to every selected bill in the database, and stores it as text in an
 * operation option variable. afterExecuteOperationTransaction reads that variable back. Only if it
 * is present does it write a log entry per bill and fire an event for the qualifying successful
 * bills.
 */
package kd.scmc.sctm.opplugin;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.log.api.AppLogInfo;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.workflow.EventServiceHelper;
import kd.mpscmm.msbd.business.helper.OperateLogHelper;
import kd.mpscmm.msbd.common.enums.ChangeStatusEnum;

public class ScPoPayAccordSettingOp extends AbstractOperationServicePlugIn {

    /**
     * Both transaction hooks act only when the running operation key equals this value; it is also
     * used to look up the operation's display name for the log.
     */
    private static final String OP_KEY = "payaccordsetting";

    /**
     * Option variable name that carries the computed flag, as the text true or false, from
     * beginOperationTransaction to afterExecuteOperationTransaction.
     */
    private static final String CACHE_RESULTKEY = "payaccordsettingresult";

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        e.getFieldKeys().add("isallowoverpay");
        e.getFieldKeys().add("billno");
        e.getFieldKeys().add("org");
        e.getFieldKeys().add("billstatus");
        e.getFieldKeys().add("billentry_pay");//预付款集合
        e.getFieldKeys().add("isprepay");
        e.getFieldKeys().add("changestatus");//变更状态
    }

    /**
     * 操作的校验逻辑
     *
     * @param e
     */
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // Queries the database for which selected bills are currently in the changing status and
        // adds an error to each such bill so it is kept out of the operation.
        e.addValidator(new AbstractValidator() {
            @Override
            public void validate() {
                ExtendedDataEntity[] dataEntities = this.getDataEntities();
                if (dataEntities == null || dataEntities.length == 0) {
                    return;
                }
                // 收集验证过程中用到的数据
                Set<Long> ids = new HashSet<>(10);
                for (ExtendedDataEntity extendedData : dataEntities) {
                    // 拿到单据数据包
                    if (extendedData != null) {
                        DynamicObject bill = extendedData.getDataEntity();
                        if (bill != null) {
                            ids.add((Long) bill.getPkValue());
                        }
                    }
                }
                if (ids.isEmpty()) {
                    return;
                }
                // One query for all ids returns only those whose stored changestatus equals the
                // changing value; an empty result means every bill passes.
                DynamicObjectCollection changingPoIdCol = QueryServiceHelper.query("sctm_scpo", "id",
                        new QFilter[]{new QFilter("id", "in", ids), new QFilter("changestatus", "=", ChangeStatusEnum.CHANGING.getValue())});
                if (changingPoIdCol == null || changingPoIdCol.isEmpty()) {
                    return;
                }
                List<Long> changingPoIds = new ArrayList<>(ids.size());
                changingPoIdCol.forEach(id -> changingPoIds.add(id.getLong("id")));
                // Second pass flags each bill whose key is among the changing ids; null entries
                // and bills with no data are skipped as in the first pass.
                for (ExtendedDataEntity extendedData : dataEntities) {
                    // 拿到单据数据包
                    if (extendedData != null) {
                        DynamicObject bill = extendedData.getDataEntity();
                        if (bill != null) {
                            ids.add((Long) bill.getPkValue());
                            if (changingPoIds.contains(bill.getPkValue())) {
                                this.addErrorMessage(extendedData, ResManager.loadKDString("请选择变更状态不等于变更中的数据。",
                                        "ScPoPayAccordSettingOp_3", "scmc-sctm"));
                            }
                        }
                    }
                }
            }
        });
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        String operationKey = e.getOperationKey();
        DynamicObject[] dataEntities = e.getDataEntities();
        if (dataEntities == null || !OP_KEY.equals(operationKey) || dataEntities.length == 0) {
            return;
        }
        // Stays null until a bill with a non-null flag is seen; if no bill has one, nothing is
        // updated and no option variable is set, so the after hook also does nothing.
        Boolean isOverPayResult = null;
        Set<Long> ids = new HashSet<>(10);
        for (DynamicObject bill : dataEntities) {
            Object pkValue = bill.getPkValue();
            ids.add((Long) pkValue);
            Object isOverPay = bill.get("isallowoverpay");
            // Only the first non-null flag decides the new value, its negation, for the whole
            // batch; e.g. bills with flags false, true, false all get true.
            if (isOverPayResult == null && isOverPay != null) {
                isOverPayResult = !(boolean) isOverPay;
            }
        }
        if (isOverPayResult == null || ids.isEmpty()) {
            return;
        }
        // Set before the reload, so the after hook still logs and raises the event even if the
        // load returns no rows.
        getOption().setVariableValue(CACHE_RESULTKEY, String.valueOf(isOverPayResult));
        QFilter idFilter = new QFilter("id", "in", ids);
        // Fresh copies holding only id and the flag are loaded, updated and saved, rather than the
        // operation's own data entities.
        DynamicObject[] billFromDB = BusinessDataServiceHelper.load("sctm_scpo", "id,isallowoverpay", new QFilter[]{idFilter});
        if (billFromDB == null || billFromDB.length == 0) {
            return;
        }
        for (DynamicObject bill : billFromDB) {
            bill.set("isallowoverpay", isOverPayResult);
        }
        SaveServiceHelper.save(billFromDB);
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        String operationKey = e.getOperationKey();
        DynamicObject[] dataEntities = e.getDataEntities();
        if (dataEntities == null || !OP_KEY.equals(operationKey) || dataEntities.length == 0) {
            return;
        }
        // Blank when beginOperationTransaction returned early, and then no log or event is
        // produced.
        String payaccordsettingresult = getOption().getVariableValue(CACHE_RESULTKEY);
        if (StringUtils.isBlank(payaccordsettingresult)) {
            return;
        }
        boolean isOverPayResult = Boolean.parseBoolean(payaccordsettingresult);
        // The log covers every bill that has an org, failed ones included; the event covers only
        // successful bills that pass further filters.
        writeOperateLog(dataEntities, getOperationResult(), isOverPayResult);
        sendEventMsg(dataEntities, getOperationResult(), isOverPayResult);
    }

    private void sendEventMsg(DynamicObject[] dataEntities, OperationResult operationResult, boolean isOverPayResult) {
        // Copied into a new list so removing filtered bills below leaves the operation result's
        // own list unchanged.
        List<Object> successPkIds = operationResult.getSuccessPkIds() == null ? new ArrayList<>(10) : new ArrayList<>(operationResult.getSuccessPkIds());
        if (successPkIds.isEmpty()) {
            return;
        }

        for (DynamicObject bill : dataEntities) {
            String billStatus = bill.getString("billstatus");
            DynamicObjectCollection payEntrys = bill.getDynamicObjectCollection("billentry_pay");
            // A bill stays in the event list only if its status is C and at least one pay entry
            // row has isprepay set; e.g. a C bill with two pay rows, one of them prepay, is kept.
            if (payEntrys == null || payEntrys.isEmpty() || !"C".equals(billStatus)) {
                successPkIds.remove(bill.getPkValue());
                continue;
            }
            boolean hasPrePay = false;
            for (DynamicObject payRow : payEntrys) {
                if (payRow.getBoolean("isprepay")) {
                    hasPrePay = true;
                    break;
                }
            }
            if (!hasPrePay) {
                successPkIds.remove(bill.getPkValue());
            }
        }

        if (successPkIds.isEmpty()) {
            return;
        }
        Map<String, Object> param = new HashMap<>(3);
        // Payload holds the entity name, a JSON array of the kept ids and the new flag as text;
        // the map is itself serialized to JSON and published under IsAllowOverPayChangeEvent.
        param.put("entityno", billEntityType.getName());
        param.put("billids", SerializationUtils.toJsonString(successPkIds));
        param.put("isallowoverpay", String.valueOf(isOverPayResult));
        EventServiceHelper.triggerEventSubscribe("IsAllowOverPayChangeEvent", SerializationUtils.toJsonString(param));
    }

    private void writeOperateLog(DynamicObject[] dataEntities, OperationResult operationResult,
                                 boolean isOverPayResult) {

        String appId = billEntityType.getAppId();

        Long userId = RequestContext.get().getCurrUserId();
        String name = billEntityType.getName();
        Date now = TimeServiceHelper.now();
        List<AppLogInfo> logList = new ArrayList<>(10);
        List<Object> successPkIds = operationResult.getSuccessPkIds();
        // Resolved once per call and shared by all log entries.
        String opDisplayName = getOpName(name, OP_KEY);
        for (DynamicObject bill : dataEntities) {
            Long pkValue = (Long) bill.getPkValue();
            String billNo = bill.getString("billno");
            DynamicObject org = bill.getDynamicObject("org");
            // Bills without an org get no log entry, since each log record needs an org id.
            if (org == null) {
                continue;
            }
            Long orgId = (Long) org.getPkValue();
            String msg;
            // Bills missing from the success ids get a failure message; successful ones get a
            // message saying the flag went from no to yes when the new value is true, otherwise
            // from yes to no.
            if (successPkIds == null || !successPkIds.contains(pkValue)) {
                msg = String.format(ResManager.loadKDString("单据编号%1$s，允许超额付款设置失败。",
                        "ScPoPayAccordSettingOp_2", "scmc-sctm"), billNo);
            } else if (isOverPayResult) {
                msg = String.format(ResManager.loadKDString("单据编号%1$s，允许超额付款由“否”更改为“是”。",
                        "ScPoPayAccordSettingOp_0", "scmc-sctm"), billNo);
            } else {
                msg = String.format(ResManager.loadKDString("单据编号%1$s，允许超额付款由“是”更改为“否”。",
                        "ScPoPayAccordSettingOp_1", "scmc-sctm"), billNo);
            }
            AppLogInfo appLogInfo = OperateLogHelper.buildAppLogInfo(userId, appId, name, orgId, now, opDisplayName, msg);
            logList.add(appLogInfo);
        }
        // All entries built in the loop are saved together in one call.
        OperateLogHelper.saveAppLog(logList);
    }

    private String getOpName(String entityName, String operationKey) {
        String operationName = "";
        // Operation metadata holds its name as a map from language code to text; the current
        // language is preferred, zh_CN is the fallback, and an empty string is returned when the
        // metadata or the name map is missing.
        Map<String, Object> dataEntityOperate = EntityMetadataCache.getDataEntityOperate(entityName, operationKey);
        if (dataEntityOperate != null) {
            Map<String, Object> opName = (Map<String, Object>) dataEntityOperate.get("name");
            if (opName != null) {
                if (opName.containsKey(ResManager.getLanguage())) {
                    operationName = (String) opName.get(ResManager.getLanguage());
                } else {
                    operationName = (String) opName.get("zh_CN");
                }
            }
            return operationName;
        }
        return operationName;
    }
}
