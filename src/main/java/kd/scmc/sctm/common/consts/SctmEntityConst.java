package kd.scmc.sctm.common.consts;

/**
 * sctm + 实体
 * 
 */
public class SctmEntityConst {

	// 参数设置
	public static final String ENTITY_PARAMSETUP = "sctm_paramsetup";
	// 采购订单
	public static final String ENTITY_SCPO = "sctm_scpo";
	// 委外加工单
	public static final String ENTITY_SCPOSUBLIST = "sctm_scposublist";
	//外部采购订单
	public static final String ENTITY_XSCPO = "sctm_xscpo";
	//采购订单日志
	public static final String ENTITY_XSCPOLOG = "sctm_xscpolog";
	
	//组织
	public static final String ENTITY_ORG = "bos_org";
	//用户
	public static final String ENTITY_USER = "bos_user";
	//单据类型
	public static final String ENTITY_BILLTYPE = "bos_billtype";
	//业务类型
	public static final String ENTITY_BIZTYPE = "bd_biztype";
	//行类型
	public static final String ENTITY_LINETYPE = "bd_linetype";
	//服务属性
	public static final String ENTITY_SERVICEATTRIBUTE = "bd_serviceattribute";
	//单据类型参数
	public static final String ENTITY_BILLTYPEPARAMETER = "bd_billtypeparameter";
	//操作组
	public static final String ENTITY_OPERATORGROUP = "bd_operatorgroup";
	//业务员
    public static final String ENTITY_OPERATOR = "bd_operator";
    //物料
    public static final String ENTITY_MATERIAL = "bd_material";
    //采购物料信息
    public static final String ENTITY_MATERIALPURINFO ="bd_materialpurchaseinfo";
    //供应商
    public static final String ENTITY_SUPPLIER = "bd_supplier";
    //仓库
    public static final String ENTITY_WAREHOUSE ="bd_warehouse";
    //实体im_OS_物料申请出库单
    public static final String IM_OS_MATERIAL_REQ_OUT_BILL = "im_osmaterialreqoutbill";
    //付款实体参数
	public static final String PAYAMT = "payamt";
    
}
