/*
 * Supplies the message and show parameter for opening the order behind a sub-list row, reusing
 * ScPoHelper.getBillShowParameter with the order's form id as the key.
 */
package kd.scmc.sctm.business;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.AfterDoOperationEventArgs;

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
        return ScPoHelper.getBillShowParameter(args, "sctm_scpo");
    }
}
