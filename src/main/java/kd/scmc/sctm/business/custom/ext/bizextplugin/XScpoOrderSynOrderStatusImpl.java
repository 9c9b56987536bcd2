/*
 * Recomputes the close status of each given bill from its material rows. A row whose line type
 * number is "010" is closed once its inventory base quantity has reached its received base
 * quantity. The bill is closed only if no such row stays open, and the closer, close date and
 * close status are set or cleared to match.
 */
package kd.scmc.sctm.business.custom.ext.bizextplugin;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.mpscmm.msbd.common.enums.BizCloseStatusEnum;
import kd.mpscmm.msbd.common.enums.RowCloseStatusEnum;
import kd.sdk.scmc.sctm.extpoint.IXScpoPlugin;

public class XScpoOrderSynOrderStatusImpl implements IXScpoPlugin {

	@Override
	public boolean activeSynCloseStatus(DynamicObject[] srcBills) {
		for (DynamicObject srcBill : srcBills) {
			// Stays true unless a "010" row is left open, so a bill with no rows, or whose rows
			// lack either quantity, ends up closed.
			boolean billClose = true;
			//单据行集合
			DynamicObjectCollection billEntryList = srcBill.getDynamicObjectCollection("billentry");
			if(billEntryList!=null && !billEntryList.isEmpty()){
				for (DynamicObject row : billEntryList) {
					//行类型
					DynamicObject lineType = row.getDynamicObject("linetype");
					String number = lineType.getString("number");
					//变更行关闭
					if ("010".equals(number)) {
						//累计已收货数量和库存基本数量
						BigDecimal receiveBaseQtyDown = row.getBigDecimal("receivebaseqtydown");//累计已收货数量
						BigDecimal invBaseQty = row.getBigDecimal("invbaseqty");//库存基本数量
						if (invBaseQty!=null && receiveBaseQtyDown!=null) {
							// E.g. invbaseqty 10 against receivebaseqtydown 8 closes the row,
							// while 5 against 8 reopens it and marks the bill open.
							if (invBaseQty.compareTo(receiveBaseQtyDown)>=0) {	//大于等于关闭 
								//"rowclosestatus关闭状态"
								row.set("rowclosestatus",RowCloseStatusEnum.ROWCLOSE.getValue());	
							} else {
								row.set("rowclosestatus",RowCloseStatusEnum.UNROWCLOSE.getValue());	
								billClose = false;
							}
						}
					}
				}
			}
			
			if (billClose) {
				srcBill.set("closestatus", BizCloseStatusEnum.CLOSE.getValue());//关闭状态
				// The closer is the bill's changer; values are only set on the passed objects, and
				// nothing is saved here.
				srcBill.set("closer", srcBill.getDynamicObject("changer"));//关闭人
				srcBill.set("closedate", TimeServiceHelper.now());//关闭日期
			} else {
				srcBill.set("closestatus", BizCloseStatusEnum.UNCLOSE.getValue());
				srcBill.set("closer", null);//关闭人
				srcBill.set("closedate", null);//关闭日期
			}

		}
		// Returns true whatever the outcome.
		return true;
	}
}
