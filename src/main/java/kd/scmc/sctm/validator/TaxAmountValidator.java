/*
 * For bills with istax set, adds one error for each material row whose tax amount is negative or
 * greater than its amountandtax total. The message carries no row number, so several failing rows
 * produce the same text.
 */
package kd.scmc.sctm.validator;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;

/**
 * 税额校验
 *
 */
public class TaxAmountValidator extends AbstractValidator{

	@Override
	public void validate() {
		for (ExtendedDataEntity data : dataEntities) {
			DynamicObject bill = data.getDataEntity();
			boolean isTax = bill.getBoolean("istax");
			DynamicObjectCollection entrys = bill.getDynamicObjectCollection("billentry");
			if (entrys == null || entrys.size() <= 0) {
				continue;
			}
			for (int i = 0; i < entrys.size(); i++) {
				DynamicObject entry = entrys.get(i);
				BigDecimal taxAmount = entry.getBigDecimal("taxamount");
				BigDecimal amountAndTax = entry.getBigDecimal("amountandtax");
				// isTax short-circuits, so the amounts are compared only on tax bills. For
				// example, tax 13 with a total of 113 passes, while 120 or -1 fail.
				boolean taxAmountCheck = isTax && (taxAmount.compareTo(amountAndTax) > 0||taxAmount.compareTo(BigDecimal.ZERO)<0);
				if(taxAmountCheck){
					addMessage(data, String.format(ResManager.loadKDString("税额应大于等于0且小于等于价税合计。", "SCTM-E-808218",
							"scmc-sctm")),ErrorLevel.Error);
				}
			}
		}
	}

}
