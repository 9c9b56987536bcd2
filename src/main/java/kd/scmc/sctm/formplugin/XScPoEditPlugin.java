/*
 * Extends order editing with handlers for two toolbars. Clicking "modifyrow_pay" recalculates
 * payment-plan amounts through PoTplHelper, but only when payment-plan rows are selected. For
 * "deleterow", before the click completes, the quantity and amount fields of the selected
 * main-entry rows are set to zero. This happens only when ChangeModelHelper.isRowCancel returns
 * true for this entity and no earlier handler has cancelled the click.
 */
package kd.scmc.sctm.formplugin;

import java.math.BigDecimal;
import java.util.EventObject;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.mpscmm.msbd.changemodel.business.helper.ChangeModelHelper;
import kd.mpscmm.mspur.business.PoTplHelper;

/**
 * 订单编辑扩展插件：付款计划行修改与删除行处理
 *
 */
public class XScPoEditPlugin extends AbstractBillPlugIn implements ClickListener {

  private static final String BILLENTRY_DT = "billentry";
  private static final String DELETEROW = "deleterow";
  private static final String BAR_TBMAINENTRY = "tbmainentry";

  /**
   * Either toolbar may be absent from the form, so each listener is added only when its control
   * exists.
   */
  @Override
  public void registerListener(EventObject e) {
    // 为付款计划分录工具条注册点击监听器
    final Toolbar payEntryToolBar = getView().getControl("toolbar_pay");
    if (payEntryToolBar != null) {
      payEntryToolBar.addItemClickListener(this);
    }
    final Toolbar mainEntryToolBar = getView().getControl(BAR_TBMAINENTRY);
    if (mainEntryToolBar != null) {
      mainEntryToolBar.addItemClickListener(this);
    }
  }

  @Override
  public void itemClick(ItemClickEvent evt) {
    String itemKey = evt.getItemKey();
    if ("modifyrow_pay".equals(itemKey)) {// 付款计划分录--重新计算付款金额
      EntryGrid entryGrid = this.getView().getControl("billentry_pay");
      int[] rows = entryGrid.getSelectRows();
      // The selection is checked first, so with no selected payment rows nothing is recalculated.
      if (rows == null || rows.length == 0) {
        return;
      }
      PoTplHelper.calAmountPlan(this.getView());
    }
  }

  @Override
  public void beforeItemClick(BeforeItemClickEvent e) {
    super.beforeItemClick(e);
    String itemKey = e.getItemKey();
    // 删除行处理
    if (DELETEROW.equals(itemKey)) {

      // An earlier handler may already have cancelled the delete; the rows are then left
      // unchanged.
      if (e.isCancel()) {
        return;
      }
      Boolean rowCancel = ChangeModelHelper.isRowCancel(getModel().getDataEntityType().getName());
      // A null result is treated like false, so the rows are deleted without zeroing.
      if (rowCancel == null || !rowCancel) {
        return;
      }
      // 取主分录表格
      EntryGrid entryGrid = this.getView().getControl(BILLENTRY_DT);
      if (entryGrid == null) {
        return;
      }
      int[] rows = entryGrid.getSelectRows();
      if (rows == null || rows.length == 0) {
        // 没有选中行，直接返回
        return;
      }
      // 设置数量和金额清零
      for (int index : rows) {
        getModel().setValue("qty", BigDecimal.ZERO, index);
        getModel().setValue("baseqty", BigDecimal.ZERO, index);
        getModel().setValue("auxqty", BigDecimal.ZERO, index);
        getModel().setValue("amount", BigDecimal.ZERO, index);
        getModel().setValue("amountandtax", BigDecimal.ZERO, index);
        getModel().setValue("taxamount", BigDecimal.ZERO, index);
      }
    }
  }
}
