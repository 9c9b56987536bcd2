/*
 * Handles the list of the "sctm_scpo" order bills: it checks selections before three operations,
 * stores ids for the forms those operations open, and restricts which rows the list shows.
 * beforeDoOperation routes "showsublist" and "subdeliver" to methods that put selected bill or
 * entry ids into custom parameters through ScPoHelper. After the operation succeeds,
 * afterDoOperation asks ScPoHelper for a form parameter and opens that form. "payaccordsetting"
 * runs twice: the first pass validates, shows a confirm and cancels itself, then confirmCallBack
 * re-invokes it with a "true" option variable that skips the checks. setFilter appends a
 * purchase-group isolation filter unless the list is already filtered by id.
 */
package kd.scmc.sctm.formplugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.mpscmm.msbd.business.helper.OperatorGroupFilterHelper;
import kd.mpscmm.msbd.changemodel.business.helper.ChangeModelFieldMappingUpgradeHelper;
import kd.mpscmm.msbd.common.consts.MsbdDbParamConst;
import kd.mpscmm.msbd.common.enums.OperatorGrpTypeEnum;
import kd.mpscmm.msbd.common.enums.StatusEnum;
import kd.scmc.sctm.business.ScPoHelper;
import kd.scmc.sctm.common.enums.SubType;

/**
 * 订单列表插件
 */
public class ScPoListPlugin extends AbstractListPlugin {

  // 单次最大查询数量
  private static final int MAX_QUERY_SIZE = 1000;

  @Override
  public void preOpenForm(PreOpenFormEventArgs e) {

    super.preOpenForm(e);

    // 升级变更模型字段映射：利润中心
    final List<String> srcBills = Collections.singletonList("sctm_scpo");
    final List<String> sourceFields = Arrays.asList("profitcenter",
        "cprofitcenter");
    // Each upgrade call passes the order entity, the fields to map and its own parameter key; the
    // payment-plan call below reuses srcBills with a different key.
    ChangeModelFieldMappingUpgradeHelper.upgradeChangeModelFieldMappingParam(srcBills,
        sourceFields, MsbdDbParamConst.UPGRADE_SCTM_SCPO_PROFITCENTER);

    // 升级变更模型字段映射：付款计划字段
    final List<String> payPlanSourceFields =
        Arrays.asList("paycondition", "paydimension", "wbs", "project", "paywbs", "payproject", "payamt");
    ChangeModelFieldMappingUpgradeHelper.upgradeChangeModelFieldMappingParam(srcBills,
        payPlanSourceFields, MsbdDbParamConst.UPGRADE_VMI_PUR_PAYDIMENSION_CONDI);
  }

  @Override
  public void beforeDoOperation(BeforeDoOperationEventArgs args) {
    // The cast assumes the source is a FormOperate; keys not named in the switch pass through
    // untouched.
    final String operateKey = ((FormOperate) args.getSource()).getOperateKey();
    switch (operateKey) {
      // 查看订单子表
      case "showsublist":
        beforeShowSubList(args);
        break;
      // 子表下推
      case "subdeliver":
        beforeSubDeliver(args);
        break;
      // 超额付款设置
      case "payaccordsetting":
        beforeChangePrePaySetting(args);
        break;
    }
  }

  /**
   *
   * 超额付款设置前校验：
   *
   * 所选单据须存在，且“允许超额付款”取值一致，确认后再执行
   */
  private void beforeChangePrePaySetting(BeforeDoOperationEventArgs e) {
    AbstractOperate operate = (AbstractOperate) e.getSource();
    OperateOption option = operate.getOption();
    // Only confirmCallBack sets this variable to "true", so the re-invoked operation returns here
    // and runs without repeating the checks or the prompt.
    String isConfirm = option.getVariableValue("payaccordsetting", "");
    if ("true".equals(isConfirm)) {
      return;
    }
    ListShowParameter listShowParameter = (ListShowParameter) getView().getFormShowParameter();
    String billFormId = listShowParameter.getBillFormId();
    ListSelectedRowCollection listSelectedData = e.getListSelectedData();
    Object[] primaryKeyValues = listSelectedData.getPrimaryKeyValues();
    // An empty selection cancels without any message.
    if (primaryKeyValues == null || primaryKeyValues.length <= 0) {
      e.setCancel(true);
      return;
    }
    // Both sets hold distinct values, so their sizes expose gaps: billIds against the selected
    // keys, and isOverPayResult for mixed flag values.
    Set<Long> billIds = new HashSet<>(10);
    HashSet<Boolean> isOverPayResult = new HashSet<>(3);
    DataSet dataSet = QueryServiceHelper.queryDataSet(this.getPluginName(), billFormId,
        "isallowoverpay,id",
        new QFilter[] {new QFilter("id", "in", primaryKeyValues)}, null);
    // The finally block closes the DataSet even if reading a row throws.
    try {
      for (Row row : dataSet) {
        isOverPayResult.add(row.getBoolean("isallowoverpay"));
        billIds.add(row.getLong("id"));
      }
    } finally {
      if (dataSet != null) {
        dataSet.close();
      }
    }
    // For example, if three bills are selected and one was deleted after the list loaded, billIds
    // has two entries against three keys, so the user is told to refresh.
    if (billIds.size() != primaryKeyValues.length) {
      getView().showErrorNotification(ResManager
          .loadKDString("数据已不存在，请刷新页面。", "ScPoListPlugin_3", "scmc-sctm"));
      e.setCancel(true);
      return;
    }
    // One bill with the flag true and one with it false gives a set of size 2, so the operation is
    // refused.
    if (isOverPayResult.size() != 1) {
      String msg = ResManager.loadKDString("所选单据“允许超额付款”值不一致，请重新选择。", "ScPoListPlugin_0",
          "scmc-sctm");
      getView().showTipNotification(msg);
      e.setCancel(true);
      return;
    }
    // The current shared value picks the message: true means the setting will switch to false, and
    // false means it will switch to true.
    Boolean isOverPay = isOverPayResult.iterator().next();
    String msg = isOverPay ? ResManager.loadKDString(
        "所选单据“允许超额付款”将由“是”更改为“否”，严格控制“付款金额“不允许超过单据”价税合计“，是否继续？",
        "ScPoListPlugin_4", "scmc-sctm")
        : ResManager.loadKDString(
            "所选单据“允许超额付款”将由“否”更改为“是”，允许”付款金额“超过单据”价税合计“，是否继续？",
            "ScPoListPlugin_5", "scmc-sctm");
    ConfirmCallBackListener listener = new ConfirmCallBackListener("payaccordsetting", this);
    getView().showConfirm(msg, MessageBoxOptions.YesNo, ConfirmTypes.Default, listener);
    // This pass is always cancelled; the change only runs when the user answers Yes and
    // confirmCallBack re-invokes the operation.
    e.setCancel(true);

  }

  @Override
  public void afterDoOperation(AfterDoOperationEventArgs args) {
    final String key = ((AbstractOperate) args.getSource()).getOperateKey();
    OperationResult operationResult = args.getOperationResult();
    switch (key) {
      // 打开订单子表
      case "showsublist":
        if (operationResult.isSuccess()) {
          // A null parameter from the helper means no form is opened.
          Optional.ofNullable(ScPoHelper.getSubTrackDownShowParameter(args))
              .ifPresent(showParameter -> getView().showForm(showParameter));
        }
        break;
      // 打开下推结果
      case "subdeliver":
        if (operationResult.isSuccess()) {
          Optional.ofNullable(ScPoHelper.getImOutShowParameter(args))
              .ifPresent(showParameter -> getView().showForm(showParameter));
        }
        break;
    }
  }

  /**
   * 查看订单子表
   */
  private void beforeShowSubList(final BeforeDoOperationEventArgs args) {
    Map<Long, Set<Long>> selectedMap = getJoinSubListIdMap(args);
    // Null means nothing was selected, so the operation is cancelled with no message.
    if (selectedMap == null) {
      args.setCancel(true);
      return;
    }
    if (selectedMap.isEmpty()) {
      getView().showTipNotification(ScPoHelper.getNoPushedMessage());
      args.setCancel(true);
      return;
    }
    final int size = selectedMap.size();
    // The limit counts distinct bills, not entries: 1001 selected bills are refused even if each
    // has one entry.
    if (size > MAX_QUERY_SIZE) {
      getView().showTipNotification(ScPoHelper.getQueryMaxMessage());
      args.setCancel(true);
      return;
    }

    List<String> entryIds = new ArrayList<>();
    String idKey = "id";
    String billstatusKey = "billstatus";
    String entryIdKey = "billentry.id";
    String entrySubTypeKey = "billentry.subtype";
    // 只取已审核且分录子类型不为 NOT_INPUT 的数据
    QFilter qFilter = new QFilter(idKey, "in", selectedMap.keySet())
        .and(new QFilter(billstatusKey, "=", StatusEnum.AUDIT.getValue()))
        .and(new QFilter(entrySubTypeKey, "!=", SubType.NOT_INPUT.getValue()));

    // The query returns one row per entry that passes the filter, so a bill's id repeats for each
    // of its matching entries.
    DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "sctm_scpo",
        idKey + "," + billstatusKey + "," + entryIdKey + "," + entrySubTypeKey, qFilter.toArray(), null);
    try {
      for (Row row : dataSet) {
        Long entryId = row.getLong(entryIdKey);
        // The id filter limits rows to the map's keys, so this lookup finds a set. An empty set
        // means the bill was selected as a whole, so every matching entry is kept. Otherwise only
        // the selected entries are kept. For example, bill 10 selected through entry 101 keeps 101
        // and drops 102.
        Set<Long> selectEntryIds = selectedMap.get(row.getLong(idKey));
        if (!selectEntryIds.isEmpty()) {
          if (!selectEntryIds.contains(entryId)) {
            continue;
          }
        }
        entryIds.add(entryId.toString());
      }
    } finally {
      if (dataSet != null) {
        dataSet.close();
      }
    }
    if (!entryIds.isEmpty()) {
      // The comma-joined entry ids are stored under "sctm_scposublist" for the form opened after
      // the operation succeeds.
      ScPoHelper.setCustomParam(args, "sctm_scposublist", String.join(",", entryIds));
    } else {
      getView().showTipNotification(ScPoHelper.getNoPushedMessage());
      args.setCancel(true);
    }
  }

  /**
   * 下推前记录所选的分录ID或单据ID
   */
  private void beforeSubDeliver(final BeforeDoOperationEventArgs args) {
    ListSelectedRowCollection listSelectedData = args.getListSelectedData();
    // Unlike showsublist, an empty selection leaves the operation to run without any stored ids.
    if (listSelectedData == null || listSelectedData.size() == 0) {
      return;
    }
    Set<Long> billIds = new HashSet<>(16);
    Set<Long> rowIds = new HashSet<>(16);

    for (ListSelectedRow selectedRow : listSelectedData) {
      // A non-zero entry key marks an entry row, and anything else counts as a whole bill. A mixed
      // selection stores both parameters.
      Long selectedRowId = (Long) selectedRow.getEntryPrimaryKeyValue();
      // 行
      if (selectedRowId != null && selectedRowId != 0) {
        rowIds.add(selectedRowId);
      } else {
        // 单据ID
        billIds.add((Long) selectedRow.getPrimaryKeyValue());
      }

    }
    if (!rowIds.isEmpty()) {
      ScPoHelper.setCustomParam(args, "sctm_scposublist", ScPoHelper.collection2Str(rowIds));
    }
    if (!billIds.isEmpty()) {
      ScPoHelper.setCustomParam(args, "sctm_scpo", ScPoHelper.collection2Str(billIds));
    }
  }

  /**
   * 获取单据ID与所选分录ID的映射
   */
  private Map<Long, Set<Long>> getJoinSubListIdMap(final BeforeDoOperationEventArgs args) {
    ListSelectedRowCollection listSelectedData = args.getListSelectedData();
    // Returning null lets the caller tell "nothing selected" apart from the map it builds.
    if (listSelectedData == null || listSelectedData.size() == 0) {
      return null;
    }
    Map<Long, Set<Long>> map = new HashMap<Long, Set<Long>>(16);
    for (ListSelectedRow selectedRow : listSelectedData) {
      Long billId = (Long) selectedRow.getPrimaryKeyValue();
      Set<Long> selectedRowIds = map.get(billId);
      if (selectedRowIds == null) {
        // The set is created on the first row of a bill and then reused. A header-only selection
        // leaves it empty, while any selected entry of that bill fills it, and then only those
        // entries count.
        selectedRowIds = new HashSet<>(16);
      }
      Long entryId = (Long) selectedRow.getEntryPrimaryKeyValue();
      // 表体
      if (entryId != null && entryId != 0) {
        selectedRowIds.add(entryId);

      }
      // The put runs again for rows of a bill already mapped; it stores the same set instance, so
      // nothing is lost.
      map.put(billId, selectedRowIds);
    }
    return map;
  }

  @Override
  public void confirmCallBack(MessageBoxClosedEvent event) {
    final String key = event.getCallBackId();
    switch (key) {
      case "payaccordsetting":
        // Only Yes re-invokes the operation. No leaves it cancelled, since the first pass already
        // cancelled itself.
        if (event.getResult().equals(MessageBoxResult.Yes)) {
          OperateOption option = OperateOption.create();
          // The "true" marker makes beforeChangePrePaySetting return at once on this second pass.
          option.setVariableValue("payaccordsetting", "true");
          getView().invokeOperation("payaccordsetting", option);
        }
        break;
      default:
        break;
    }

  }

  /*
   * 按采购组对列表数据进行业务组隔离过滤；已按id过滤时不再追加
   */
  @Override
  public void setFilter(final SetFilterEvent e) {
    super.setFilter(e);
    List<QFilter> qFilters = e.getQFilters();
    // Any id filter with a value skips isolation, for example when the list is opened for specific
    // bills.
    for (QFilter qf : qFilters) {
      if ("id".equals(qf.getProperty()) && null != qf.getValue()) {
        // 不需要设置权限过滤
        return;
      }
    }
    List<Long> orgList = null;
    QFilter mainOrgQFilter = e.getMainOrgQFilter();
    if (mainOrgQFilter != null && mainOrgQFilter.getValue() != null) {
      // The main-org filter value is cast to a list of org ids. Without that filter, orgList stays
      // null and is passed on as null.
      orgList = (List<Long>) mainOrgQFilter.getValue();
    }
    BillList billList = (BillList) e.getSource();
    // 获取实体id
    String entityId = billList == null ? "" : billList.getEntityId();
    long userId = UserServiceHelper.getCurrentUserId();
    QFilter qf = new QFilter("number", "=", entityId);
    // The entity metadata is read from the cache by its number, and isolation is added only when
    // it has a business app.
    DynamicObject entityobject = BusinessDataServiceHelper
        .loadSingleFromCache("bos_entityobject", new QFilter[] {qf});
    if (entityobject != null && entityobject.getDynamicObject("bizappid") != null) {
      // 按采购组隔离
      QFilter operatorFilter =
          OperatorGroupFilterHelper.getQFilterForShare(
              (String) entityobject.getDynamicObject("bizappid").getPkValue(), entityId,
              "foperatorgroupisolate", OperatorGrpTypeEnum.PURCHASEGRP.getValue(), "02", userId,
              orgList, "operatorgroup", "operator");
      // The filter is appended to the same list that getQFilters returned, so it joins the filters
      // already set.
      e.getQFilters().add(operatorFilter);
    }
  }

}
