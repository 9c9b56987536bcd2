/*
 * Collects string keys for the bill, its header fields, the material, outsourcing and payment
 * entries with their fields, and some operations. Several match literals used elsewhere. The
 * close-status sync reads linetype, receivebaseqtydown and invbaseqty, and writes rowclosestatus,
 * closestatus, closer and closedate. The change service names billentry, billentry_sub and
 * billentry_pay together with their change-type fields.
 */
package kd.scmc.sctm.common.consts;

/**
 * 采购订单常量
 * 
 */
public class ScPoConst {
	
	//单据标识
	public static final String BILL_NAME = "sctm_scpo";
	
	/*主体字段 */
	public static final String ID = "id";
	//采购单号
	public static final String BILLNO = "billno";
	//采购组织
	public static final String ORG = "org";
	//单据状态
	public static final String BILLSTATUS = "billstatus";
	//累计已付金额
	public static final String PAIDALLAMOUNT = "paidallamount";
	//允许超付
	public static final String ISALLOWOVERPAY = "isallowoverpay";
	//累计预付款已付金额
	public static final String PAIDPREALLAMOUNT = "paidpreallamount";
	
	/*分录 */
	//物料分录
	public static final String BILLENTRY = "billentry";
	//行类型
	public static final String LINETYPE = "linetype";
	//结算组织
	public static final String ENTRYSETTLEORG = "entrysettleorg";
	//物资子表字段
	//委外类型
	public static final String SUB_TYPE = "subtype";
	//委外子表单号
	public static final String SUB_LIST_NO = "sublistno";
	//委外子表状态
	public static final String SUB_LIST_STATUS = "subliststatus";
	//工厂
	public static final String ENTRY_PUR_ORG = "entrypurorg";
	//BOM版本
	public static final String ENTRY_BOM = "bom";
	//加签数量 基本数量
	public static final String JOIN_QTY = "joinqty"; 
	/**
	 * Base-unit counterpart of JOIN_QTY; several quantities below come in such pairs, with the
	 * second key ending in "base".
	 */
	public static final String JOIN_BASE_QTY = "joinbaseqty";
	//累计收货数量 基本数量不可编辑
	public static final String RECEIVE_QTY = "receiveqty";
	/**
	 * Distinct from RECEIVE_BASE_QTY_DOWN below, which is the received quantity the close-status
	 * sync compares against INV_BASE_QTY.
	 */
	public static final String RECEIVE_BASE_QTY = "receivebaseqty";
	//累计已收货数量
	public static final String RECEIVE_BASE_QTY_DOWN = "receivebaseqtydown";
	//累计入账数量 基本数量不可编辑
	public static final String INV_QTY = "invqty";
	/**
	 * The close-status sync treats a "010" row as closed once this value is at least
	 * RECEIVE_BASE_QTY_DOWN.
	 */
	public static final String INV_BASE_QTY = "invbaseqty";
	//累计已退货数量 基本数量不可编辑
	public static final String REC_RET_QTY = "recretqty";
	/**
	 * Not the same key as RETURN_BASE_QTY below, though both carry a returned-quantity comment.
	 */
	public static final String REC_RET_BASE_QTY = "recretbaseqty";
	
	//加签付款价格单位数量,基本数量
	public static final String JOINPAYABLEPRICEQTY = "joinpayablepriceqty";
	/**
	 * Pairs with JOINPAYABLEPRICEQTY: that one is in price units, this one in base units.
	 */
	public static final String JOINPAYABLEBASEQTY = "joinpayablebaseqty";
	//累计应付金额, 价格单位数量,基本数量（累计）
	public static final String PAYABLEAMOUNT = "payableamount";//应付金额
	/**
	 * Together with PAYABLEAMOUNT and PAYABLEBASEQTY, forms the cumulative payable amount and
	 * quantities.
	 */
	public static final String PAYABLEPRICEQTY = "payablepriceqty";
	public static final String PAYABLEBASEQTY = "payablebaseqty";
	//累计已退货数量, 基本数量
	public static final String RETURN_QTY = "returnqty";
	public static final String RETURN_BASE_QTY = "returnbaseqty";
	//累计已入账退货数量 基本数量
	public static final String INV_RET_QTY = "invretqty";
	public static final String INV_RET_BASE_QTY = "invretbaseqty";
	//已交货数量(父包)
	public static final String SUB_DEL_GROUP_QTY = "subdelgroupqty";
	
	//分录变更类型
	public static final String ENTRYCHANGETYPE = "entrychangetype";
	//所属组织类型
	public static final String OWNERTYPE = "ownertype";
	//利润中心
	public static final String PROFITCENTER = "profitcenter";
	//对方利润中心
	public static final String CPROFITCENTER = "cprofitcenter";
	//行关闭状态
	public static final String ROWCLOSESTATUS = "rowclosestatus";
	//委外分录
	public static final String SUB_ENTRY = "billentry_sub";
	//物料
	public static final String SUB_MATERIAL = "submaterial";
	//物料单位
    public static final String SUB_UNIT = "subunit";
    //物料基本单位
    public static final String SUB_BASE_UNIT = "subbaseunit";
	//分子
	public static final String QTY_NUMERATOR = "qtynumerator";
	/**
	 * Denominator paired with QTY_NUMERATOR.
	 */
	public static final String QTY_DENOMINATOR = "qtydenominator";
	//换算率类型
	public static final String QTY_TYPE = "qtytype";
	//损耗公式
	public static final String WASTE_FORMULA = "wasteformula";
	//损耗率
	public static final String SCRAP_RATE = "scraprate";
	//委外交货日期
	public static final String SUB_DEL_DATE = "subdeliverdate";
	//委外数量
	public static final String SUB_QTY = "subqty";
	//委外基本数量
	public static final String SUB_BASE_QTY = "subbaseqty";
	//换算率
	public static final String QTY_RATIO = "qtyratio";
	//供料仓库
	public static final String SUB_WAREHOUSE = "subwarehouse";
	//交货组织
	public static final String SUB_DELIVER_ORG = "subdeliverorg";
	//物资所属组织类型
	public static final String SUB_OWNER_TYPE = "subownertype";
	//物资所属组织
	public static final String SUB_OWNER = "subowner";
	//是否控制委外组件数量
	public static final String IS_CONTROL_SUB_QTY = "iscontrolsubqty";
	//下限比率
	public static final String SUB_RATE_DOWN = "subratedown";
	//上限比率
	public static final String SUB_RATE_UP = "subrateup";
	//委外下限数量
	public static final String SUB_QTY_DOWN = "subqtydown";
	//委外基本数量下限
	public static final String SUB_BASE_QTY_DOWN = "subbaseqtydown";
	//委外上限数量
	public static final String SUB_QTY_UP = "subqtyup";
	//委外基本数量上限
	public static final String SUB_BASE_QTY_UP = "subbaseqtyup";
	//辅助属性
	public static final String SUB_AUX_PTY = "subauxpty";
	
	//已加签委外数量(计划外加签)累计加签数量
	public static final String JOIN_SUB_QTY = "joinsubqty";
	//已加签委外基本数量
	public static final String JOIN_SUB_BASE_QTY = "joinsubbaseqty";

	//累计已交货基本数量
	public static final String SUB_DEL_QTY = "subdelqty";
	/**
	 * Base-unit key of SUB_DEL_QTY.
	 */
	public static final String SUB_DEL_BASE_QTY = "subdelbaseqty";
	
	//累计已退货数量
	public static final String SUB_DEL_RET_QTY = "subdelretqty";
	/**
	 * Base-unit key of SUB_DEL_RET_QTY.
	 */
	public static final String SUB_DEL_RET_BASE_QTY = "subdelretbaseqty";
	
	//累计已入账退货数量
	public static final String RETURN_SUB_QTY = "returnsubqty";
	public static final String RETURN_SUB_BASE_QTY = "returnsubbaseqty";
	
	//委外子表变更类型
	public static final String SUBENTRYCHANGETYPE = "subentrychangetype";
	
	/*分录_付款*/
	public static final String BILLENTRY_PAY = "billentry_pay";
	//付款分录变更类型
	public static final String PAY_ENTRY_CHANGE_TYPE = "payentrychangetype";
	//预付款
	public static final String ISPREPAY = "isprepay";
	//付款比例
	public static final String PAYRATE = "payrate";
	//加签付款金额
	public static final String JOINPAYAMOUNT = "joinpayamount";
	
	//累计已付金额
	public static final String PAIDAMOUNT = "paidamount";
	/*其余*/
	//操作
	public static final String OP_SHOW_SUB_LIST = "showsublist";
	/**
	 * Like OP_SHOW_SUB_LIST, this and the next two are operation keys rather than field keys.
	 */
	public static final String OP_DELIVER = "subdeliver";
	public static final String OP_PAYACCORDSETTING = "payaccordsetting";
	public static final String OP_EXPANDBOM = "expandbom";
	
	/**
	 * Header fields written by the close-status sync: set to the changer and the current time when
	 * the bill closes, and cleared to null when it reopens.
	 */
	public static final String CLOSER = "closer";//关闭人
	public static final String CLOSEDATE = "closedate";//关闭日期
	//"closestatus关闭状态"
	public static final String CLOSESTATUS = "closestatus";
	/**
	 * Read by the close-status sync as the source of the closer.
	 */
	public static final String CHANGER = "changer";//变更人
	
	public static final String PAYCONDITION = "paycondition";//付款条件
	
	public static final String PAYDIMENSION = "paydimension";//付款维度
	
	/**
	 * WBSHelper reads a field named "project" from a chosen WBS object, the same name as PROJECT
	 * below.
	 */
	public static final String WBS = "wbs";//等额里程碑节点
	
	public static final String PROJECT = "project";//项目
	/**
	 * Payment-entry counterparts of WBS and PROJECT.
	 */
	public static final String PAYWBS = "paywbs";//付款表单-付款里程碑节点
	public static final String PAYPROJECT = "payproject";//付款表单-项目
}
