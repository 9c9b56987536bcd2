package kd.scmc.sctm.common.consts;

/**
 * 采购物料信息常量
 *
 */
public class MaterialPurchaseInfoConst {
	//物料ID
	public static final String MASTERID = "masterid";
	
}
