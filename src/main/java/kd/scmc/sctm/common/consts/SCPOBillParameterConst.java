/*
 * Holds a single string key for a bill parameter.
 */
package kd.scmc.sctm.common.consts;

public class SCPOBillParameterConst {
	//采购订单关联可核心采购单据金额控制
	public static final String PAYMENTCOREBILLAMTCTRL = "paymentcorebillamtctrl";
	
}
