/*
 * Runs only on sctm_xscpo bills whose isallowoverpay is false. On those bills it adds an error for
 * each material row whose amountandtax has dropped below the paid amount payamt. Rows where either
 * value is null, or where the paid amount is zero, are skipped, and the message carries no row
 * number.
 */
package kd.scmc.sctm.validator;

import java.io.Serializable;
import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;

/**
 * 已付金额与变更后的物料明细行的价税合计的大小关系校验
 *
 */
public class XScPoPaidAmountValidator extends AbstractValidator implements Serializable {

	private static final long serialVersionUID = 1L;
	/** 0 常量 */
	private static final BigDecimal ZERO = BigDecimal.ZERO;
	/** 校验的单据实体标识 */
	private static final String XSCPO_ENTITY = "sctm_xscpo";

	@Override
	public void validate() {
		// 遍历所有单据
		for (ExtendedDataEntity dataEntity : this.getDataEntities()) {
			// 获取单据
			DynamicObject dataObj = dataEntity.getDataEntity();
			//确认当前单据是需要校验的实体
			if(!XSCPO_ENTITY.equals(dataObj.getDataEntityType().getName())) {
				// Bills of any other entity type that reach this validator are ignored.
				continue;
			}
			boolean isallowoverpay = dataObj.getBoolean("isallowoverpay");
			//不允许超额付款时才校验
			if(!isallowoverpay) {
				// 获取物料明细
				DynamicObjectCollection entrys = dataObj.getDynamicObjectCollection("billentry");
				if(entrys == null || entrys.isEmpty()) {
					continue;
				}
				for (int i = 0; i < entrys.size(); i++) {
					DynamicObject entry = entrys.get(i);
					// 获取价税合计
					BigDecimal amountAndTax = entry.getBigDecimal("amountandtax");
					// 获取已付金额
					BigDecimal payAmt = entry.getBigDecimal("payamt");
					//先判空
					if(amountAndTax == null || payAmt == null) {
						continue;
					}
					//已付金额为0时不校验
					if(payAmt.compareTo(ZERO) == 0) {
						// Only a paid amount of exactly zero is skipped, so a negative value is
						// still compared.
						continue;
					}
					// For example, a total of 800 against 1000 paid gives an error, while equal
					// values pass.
					if(amountAndTax.compareTo(payAmt) < 0) {
						//变更后的物料明细行的价税合计不能小于已付金额。
						String msg = ResManager.loadKDString("变更后的物料明细行的价税合计不能小于已付金额。", "XScPoPaidAmountValidator_0", "scmc-sctm");
						addMessage(dataEntity, msg, ErrorLevel.Error);
					}
					
				}
			}
		}
	}

}
