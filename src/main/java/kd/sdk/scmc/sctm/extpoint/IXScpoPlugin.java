package kd.sdk.scmc.sctm.extpoint;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 委外订单变更单扩展点
 * 
 */
public interface IXScpoPlugin {

    /**
     * 变更生效后同步源单的关闭状态；调用方随后保存源单
     * @param srcBills 源委外订单
     * @return
     */
    boolean activeSynCloseStatus(DynamicObject[] srcBills);
}
