package kd.scmc.sctm.business;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;

/**
 * 委外订单子表工具
 * 
 */
public class SubListHelper {

    /**
     * 子表行没有委外订单时的提示
     * @return
     */
    public static String getNoOrderMessage() {
        return ResManager.loadKDString("订单子表行没有对应的委外订单。", "SubListHelper_0", "scmc-sctm");
    }

    /**
     * 打开委外订单的参数，订单主键取自操作的自定义参数 "sctm_scpo"；没有时返回 null
     * @param args
     * @return
     */
    public static FormShowParameter getShowParameter(AfterDoOperationEventArgs args) {
        String orderId = ((AbstractOperate) args.getSource()).getOption().getVariableValue("sctm_scpo", "");
        if (StringUtils.isBlank(orderId)) {
            return null;
        }
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("sctm_scpo");
        parameter.setCustomParam("pkid", Long.valueOf(orderId));
        return parameter;
    }
}
