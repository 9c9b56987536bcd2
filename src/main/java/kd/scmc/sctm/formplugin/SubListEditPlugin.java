/*
 * Handles the "showorder" operation on a sub-list bill form. Before the operation it reads the
 * "scpo" reference and cancels with a tip if it is empty. Otherwise it stores the order's primary
 * key as the "sctm_scpo" custom parameter, and after a successful run it opens the form built by
 * SubListHelper.
 */
package kd.scmc.sctm.formplugin;

import java.util.Optional;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.scmc.sctm.business.ScPoHelper;
import kd.scmc.sctm.business.SubListHelper;

/**
 * 订单子表编辑插件
 */
public class SubListEditPlugin extends AbstractBillPlugIn {
  @Override
  public void beforeDoOperation(final BeforeDoOperationEventArgs args) {
    final String key = ((AbstractOperate) args.getSource()).getOperateKey();
    if ("showorder".equals(key)) {
      DynamicObject po = (DynamicObject) getModel().getValue("scpo");
      if (po == null) {
        getView().showTipNotification(SubListHelper.getNoOrderMessage());
        args.setCancel(true);
        return;
      }
      // This stored key is what SubListHelper.getShowParameter can use after the operation to open
      // the referenced order.
      ScPoHelper.setCustomParam(args, "sctm_scpo",
          po.getPkValue().toString());
    }
  }

  @Override
  public void afterDoOperation(final AfterDoOperationEventArgs args) {
    final String key = ((AbstractOperate) args.getSource()).getOperateKey();
    OperationResult operationResult = args.getOperationResult();
    if ("showorder".equals(key) && operationResult.isSuccess()) {
      // A null parameter means no form is shown.
      Optional.ofNullable(SubListHelper.getShowParameter(args))
        .ifPresent(showParameter -> getView().showForm(showParameter));
    }
  }
}
