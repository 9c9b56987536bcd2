/*
 * Runs follow-up work after the bizvalid operation commits on these bills, using each bill's
 * source bill entity and id. It adds the sub-delivery group quantities back onto source sctm_scpo
 * bills. It then compares each source bill's prepayment total from before the change, passed in
 * through the operation option, with the total now stored, and fires PrePayAmountChangeEvent for
 * the bills that differ. Last, it loads the source bills, lets the close-status sync extension
 * point adjust them, and saves them. Each step loads its own data.
 */
package kd.scmc.sctm.opplugin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.extplugin.PluginProxy;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.workflow.EventServiceHelper;
import kd.mpscmm.msbd.common.utils.CommonUtils;
import kd.scmc.sctm.business.ScPoHelper;
import kd.scmc.sctm.business.custom.ext.bizextplugin.XScpoOrderSynOrderStatusImpl;
import kd.scmc.sctm.validator.XScPoPreRateChangeValidator;
import kd.sdk.scmc.sctm.extpoint.IXScpoPlugin;

public class XScPoOpPlugin extends AbstractOperationServicePlugIn {

  /**
   * The platform loads only the listed fields onto the data entities, so sourcebillentity and
   * sourcebillid must be here for the later steps to read them.
   */
  @Override
  public void onPreparePropertys(PreparePropertysEventArgs e) {
    List<String> fieldKeys = e.getFieldKeys();
    fieldKeys.add("sourcebillentity");
    fieldKeys.add("billno");
    fieldKeys.add("sourcebillid");
    fieldKeys.add("payentrysrcid");
    fieldKeys.add("totalallamount");
    fieldKeys.add("isprepay");
    fieldKeys.add("payrate");
    fieldKeys.add("billentry_pay");
    fieldKeys.add("changebillno");
  }

  /**
   * The prepayment-rate change validator is added to the default validators and runs before the
   * transaction.
   */
  @Override
  public void onAddValidators(AddValidatorsEventArgs e) {
    super.onAddValidators(e);
    e.getValidators().add(new XScPoPreRateChangeValidator());
  }

  /**
   * Only bizvalid triggers follow-up work; any other operation key does nothing here.
   */
  @Override
  public void endOperationTransaction(EndOperationTransactionArgs e) {
    super.endOperationTransaction(e);
    String operationKey = e.getOperationKey();
    DynamicObject[] dataEntities = e.getDataEntities();
    switch (operationKey) {
      case "bizvalid":
        afterBizValid(dataEntities);
        break;
      default:
        break;
    }
  }

  /**
   * 生效后：更新源委外订单、检查预付金额变更并触发事件、同步源单关闭状态
   */
  private void afterBizValid(DynamicObject[] dataEntities) {
    // An empty or null batch skips all three steps.
    if (dataEntities == null || dataEntities.length < 1) {
      return;
    }
    updateSourceScPos(dataEntities);
    comparePrePayAmountChangeAndExecuteEvent(dataEntities);
    closeSourceBill(dataEntities);

  }

  /**
   * Source ids are pooled, but the entity type comes from the last bill with one, and all ids are
   * loaded as that type.
   */
  private void closeSourceBill(DynamicObject[] dataEntities) {
    HashSet<Long> srcBillIds = new HashSet<Long>(10);
    String srcEntity = null;
    for (DynamicObject bill : dataEntities) {
      String sourceBillEntity = bill.getString("sourcebillentity");
      Long sourceBillId = bill.getLong("sourcebillid");
      // getLong yields 0 for an unset source id, so such bills are skipped along with blank
      // entities.
      if (StringUtils.isBlank(sourceBillEntity) || sourceBillId == 0) {
        continue;
      }
      srcBillIds.add(sourceBillId);
      srcEntity = sourceBillEntity;
    }
    if (srcEntity == null) {
      return;
    }
    DynamicObject[] srcBillList =
        BusinessDataServiceHelper.load(srcBillIds.toArray(), EntityMetadataCache.getDataEntityType(srcEntity));
    if (CommonUtils.isNull(srcBillList) || srcBillList.length == 0) {
      return;
    }
    IXScpoPlugin ixScpoPlugin = new XScpoOrderSynOrderStatusImpl();
    PluginProxy<IXScpoPlugin> pluginProxy = PluginProxy
        .create(ixScpoPlugin, IXScpoPlugin.class,
          "SCMC_SCTM_XSCPOBILL_ACTIVE_SYNCSTATUS", null);
    // XScpoOrderSynOrderStatusImpl is the default handler; an extension registered under this key
    // replaces it if present.
    pluginProxy.callReplaceIfPresent(plugin -> plugin.activeSynCloseStatus(srcBillList));

    // Every loaded source bill is saved, whether or not the handler changed it.
    SaveServiceHelper.update(srcBillList);
  }

  private void comparePrePayAmountChangeAndExecuteEvent(DynamicObject[] dataEntities) {
    HashSet<Long> srcBillIds = new HashSet<Long>(10);
    String srcEntity = null;
    for (DynamicObject bill : dataEntities) {
      String sourceBillEntity = bill.getString("sourcebillentity");
      Long sourceBillId = bill.getLong("sourcebillid");
      // The first non-blank source entity is kept for the query, while ids are still gathered from
      // every bill.
      if (StringUtils.isBlank(srcEntity) && StringUtils.isNotBlank(sourceBillEntity)) {
        srcEntity = sourceBillEntity;
      }
      if (null == sourceBillId || sourceBillId == 0) {
        continue;
      }
      srcBillIds.add(sourceBillId);
    }
    if (srcBillIds == null || srcBillIds.isEmpty() || StringUtils.isBlank(srcEntity)) {
      return;
    }
    // Before-change totals come from the operation option variables, not from the database.
    Map<Long, BigDecimal> srcBeforeChangeAmountMap = getSrcBeforeChangePrePayAmount(operateOption);
    QFilter isPrePay = new QFilter("billentry_pay.isprepay", "=", Boolean.TRUE);
    QFilter idFilter = new QFilter("id", "in", srcBillIds);
    DataSet dataSet = QueryServiceHelper.queryDataSet(getClass().getName(), srcEntity,
        "id,isallowoverpay,billentry_pay.payamount as payamount", new QFilter[] {isPrePay, idFilter}, null);
    // Summing per bill and overpay flag gives one total for each bill with prepayment rows. A bill
    // with no such rows gets no row, so its after amount later counts as zero.
    DataSet billPayAmountSumDataSet = dataSet.groupBy(new String[] {"id", "isallowoverpay"}).sum("payamount").finish();
    Map<Long, BigDecimal> afterChangePayAmountSum = new HashMap<>(10);
    Set<Long> isallowoverpayIds = new HashSet<>(10);
    for (Row row : billPayAmountSumDataSet) {
      Long id = row.getLong("id");
      Boolean isallowoverpay = row.getBoolean("isallowoverpay");
      if (isallowoverpay != null && isallowoverpay) {
        isallowoverpayIds.add(id);
      }
      BigDecimal sumPayamount = row.getBigDecimal("payamount") == null ? BigDecimal.ZERO : row.getBigDecimal("payamount");
      afterChangePayAmountSum.put(id, sumPayamount);
    }
    billPayAmountSumDataSet.close();
    dataSet.close();
    // Bills that allow overpayment are dropped from both sides, so they never raise the event. If
    // nothing is left, the method returns early.
    if (!isallowoverpayIds.isEmpty()) {
      for (Long id : isallowoverpayIds) {
        srcBeforeChangeAmountMap.remove(id);
        afterChangePayAmountSum.remove(id);
      }
      if (srcBeforeChangeAmountMap.isEmpty() && afterChangePayAmountSum.isEmpty()) {
        return;
      }
    }
    Set<Long> prePayChangedSrcBillIds = new HashSet<Long>(10);
    // The check runs in both directions so ids on only one side are caught. For example, before
    // {1:100, 2:50} and after {1:100, 3:20} give {2} then {3}, so bills 2 and 3 are sent.
    prePayChangedSrcBillIds.addAll(getPrePayChanged(srcBeforeChangeAmountMap, afterChangePayAmountSum));
    prePayChangedSrcBillIds.addAll(getPrePayChanged(afterChangePayAmountSum, srcBeforeChangeAmountMap));
    if (prePayChangedSrcBillIds.isEmpty()) {
      return;
    }
    // The payload names the source entity, the changed ids as a JSON array, and this bill's
    // entity.
    Map<String, Object> param = new HashMap<>(3);
    param.put("entityno", srcEntity);
    param.put("billids", SerializationUtils.toJsonString(prePayChangedSrcBillIds));
    param.put("entityNumber", billEntityType.getName());
    EventServiceHelper.triggerEventSubscribe("PrePayAmountChangeEvent",
        SerializationUtils.toJsonString(param));
  }

  private void updateSourceScPos(DynamicObject[] dataEntities) {
    List<DynamicObject> updateScPos = updateSubDelGroupQty(querySourceScPos(dataEntities));
    if (!updateScPos.isEmpty()) {
      SaveServiceHelper.update(updateScPos.toArray(new DynamicObject[0]));
    }
  }

  /**
   * Returns only the source bills where at least one entry row changed. Every row is still
   * processed, because the loop does not stop at the first change.
   */
  private List<DynamicObject> updateSubDelGroupQty(DynamicObject[] sourceScPos) {
    if (sourceScPos == null) {
      return Collections.emptyList();
    }
    List<DynamicObject> updateScPos = new ArrayList<>(sourceScPos.length);
    for (DynamicObject scPo : sourceScPos) {
      DynamicObjectCollection entry = scPo.getDynamicObjectCollection("billentry");
      if (entry == null || entry.isEmpty()) {
        continue;
      }
      boolean update = false;
      for (DynamicObject row : entry) {
        // The helper edits the row in place. A non-empty result is taken to mean the row changed.
        if (!ScPoHelper.updateSubDelGroupQty(row).isEmpty()) {
          update = true;
        }
      }
      if (update) {
        updateScPos.add(scPo);
      }
    }
    return updateScPos;
  }

  /**
   * Returns null when no bill comes from sctm_scpo, which updateSubDelGroupQty turns into an empty
   * list.
   */
  private DynamicObject[] querySourceScPos(DynamicObject[] dataEntities) {
    List<Long> scPoIds = getScPoIds(dataEntities);
    if (scPoIds.isEmpty()) {
      return null;
    }
    QFilter idFilter = new QFilter("id", "in", scPoIds);
    // Only the sub-delivery and quantity fields the helper needs are loaded, which keeps the later
    // save to these bills.
    return BusinessDataServiceHelper.load("sctm_scpo",
        "subdelgroupqty,baseqty,subentrychangetype,subbaseqty,subdelbaseqty,subbaseunit", idFilter.toArray());
  }

  /**
   * Duplicate source ids stay in the list; the in filter loads each bill once.
   */
  private List<Long> getScPoIds(DynamicObject[] dataEntities) {
    List<Long> scPoIds = new ArrayList<>(dataEntities.length);
    for (DynamicObject bill : dataEntities) {
      if (!"sctm_scpo".equals(bill.getString("sourcebillentity"))) {
        continue;
      }
      long scPoId = bill.getLong("sourcebillid");
      if (scPoId != 0L) {
        scPoIds.add(scPoId);
      }
    }
    return scPoIds;
  }

  /**
   * 从操作参数中读取变更前的预付金额，键的格式为 源单id + "sumprepayamount"
   */
  private Map<Long, BigDecimal> getSrcBeforeChangePrePayAmount(OperateOption operateOption) {
    Map<String, String> variables = operateOption.getVariables();
    Map<Long, BigDecimal> srcBillIdAndAmount = new HashMap<>(10);
    if (variables == null || variables.isEmpty()) {
      return srcBillIdAndAmount;
    }
    for (Map.Entry<String, String> entry : variables.entrySet()) {
      String key = entry.getKey();
      if (key != null && key.indexOf("sumprepayamount") != -1) {
        srcBillIdAndAmount.put(Long.parseLong(key.substring(0, key.indexOf("sumprepayamount"))),
            new BigDecimal(entry.getValue()));
      }
    }
    return srcBillIdAndAmount;
  }

  /**
   * Checks one direction only. An id that is missing from the second map, or has a null value
   * there, counts as zero, so a before amount of 50 against nothing is reported.
   */
  private HashSet<Long> getPrePayChanged(Map<Long, BigDecimal> srcBeforeChangeAmountMap,
      Map<Long, BigDecimal> afterChangePayAmountSum) {
    HashSet<Long> result = new HashSet<Long>(10);
    for (Map.Entry<Long, BigDecimal> entry : srcBeforeChangeAmountMap.entrySet()) {
      Long srcBillId = entry.getKey();
      BigDecimal srcBeforeAmount = (entry.getValue() == null ? BigDecimal.ZERO : entry.getValue());
      // The value is defaulted before the null-key check, which only skips that entry.
      if (srcBillId == null) {
        continue;
      }
      BigDecimal afterAmount =
          afterChangePayAmountSum.get(srcBillId) == null ? BigDecimal.ZERO : afterChangePayAmountSum.get(srcBillId);
      if (srcBeforeAmount.compareTo(afterAmount) != 0) {
        result.add(srcBillId);
      }
    }
    return result;
  }

}
