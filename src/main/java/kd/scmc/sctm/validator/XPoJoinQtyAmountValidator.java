/*
 * Stops changes that would undercut quantities or amounts already linked downstream. For each
 * bill, checkEntry checks the material rows and checkPayEntry checks the payment plan, and both
 * add errors to the same entity. A material row being cancelled is blocked while its linked base
 * qty or linked payable qty is above zero. An updated row must keep its receive upper limit at or
 * above the linked base qty, and its qty at or above the linked payable qty. A payment row with a
 * non-zero linked payment amount cannot be cancelled, and otherwise its payment amount must not
 * fall below the linked amount.
 */
package kd.scmc.sctm.validator;

import java.io.Serializable;
import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.mpscmm.msbd.common.enums.ChangeTypeEnum;
import kd.mpscmm.msbd.common.utils.BigDecimalUtil;

/**
 * 关联操作校验
 * 1、变更后的收货上限数量必须大于等于关联数量
 * 2、变更后的数量必须大于等于关联应付数量
 * 3、变更后的付款金额必须大于等于关联付款金额
 * 4、关联数量大于0，行不能删除
 * 5、关联应付数量大于0，行不能删除
 * 6、关联付款金额大于0，行不能删除
 */
public class XPoJoinQtyAmountValidator extends AbstractValidator implements Serializable {
	
	private static final long serialVersionUID = -4169661617228462683L;

	@Override
	public void validate() {
		for (ExtendedDataEntity data : dataEntities) {
			// Both checks run on every bill, independently of each other, so one bill can collect
			// messages from both.
			checkEntry(data);
			checkPayEntry(data);
		}
	}
	
	/**
	 * 校验物料明细变更
	 */
	private void checkEntry(ExtendedDataEntity extendedData) {
		DynamicObject bill = extendedData.getDataEntity();
		DynamicObjectCollection entry = bill.getDynamicObjectCollection("billentry");
		if (entry == null) {
			return;
		}
		for (int i = 0; i < entry.size(); i++) {
			DynamicObject row = entry.get(i);
			String entryChangeType = row.getString("entrychangetype");
			BigDecimal qty = BigDecimalUtil.getNotNull(row.getBigDecimal("qty"));
			BigDecimal receiveBaseQtyUp = BigDecimalUtil.getNotNull(row.getBigDecimal("receivebaseqtyup"));
			BigDecimal joinBaseQty = BigDecimalUtil.getNotNull(row.getBigDecimal("joinbaseqty"));
			BigDecimal joinPayablePriceQty = BigDecimalUtil.getNotNull(row.getBigDecimal("joinpayablepriceqty"));
			
			// Only cancel and update change types are checked here, and rows with any other change
			// type pass.
			if (ChangeTypeEnum.isCancel(entryChangeType)) {
				// 若关联数量或者关联应付数量大于0，则提示不能删除
				if (BigDecimalUtil.largeZero(joinBaseQty) || BigDecimalUtil.largeZero(joinPayablePriceQty)) {
					addErrorMessage(extendedData, String.format(
							ResManager.loadKDString("物料明细第%1$s行的“关联数量”或“关联应付数量”大于0，不能删除。",
									"XPoJoinQtyAmountValidator_0", "scmc-sctm"), i + 1));
				}
			} else if (ChangeTypeEnum.isUpdate(entryChangeType)) {
				// 若变更后的收货上限数量小于关联数量
				if (BigDecimalUtil.lessThan(receiveBaseQtyUp, joinBaseQty)) {
					// Both sides are base-unit quantities. For example, an upper limit of 80
					// against a linked 100 gives an error.
					addErrorMessage(extendedData, String.format(
							ResManager.loadKDString("物料明细第%1$s行变更后的“收货上限数量”必须大于等于订单的“关联数量”。",
									"XPoJoinQtyAmountValidator_1", "scmc-sctm"), i + 1));
				}
				// 若变更后的数量小于关联应付数量
				if (BigDecimalUtil.lessThan(qty, joinPayablePriceQty)) {
					// This check is separate from the one above, so a single updated row can get
					// both messages.
					addErrorMessage(extendedData, String.format(
							ResManager.loadKDString("物料明细第%1$s行变更后的“数量”必须大于等于订单的“关联应付数量”。",
									"XPoJoinQtyAmountValidator_2", "scmc-sctm"), i + 1));
				}
			}
		}
	}
	
	/**
	 * 校验付款计划变更类型是删除时 关联付款金额大于0的情况
	 * 校验付款计划变更后的付款金额小于关联付款金额
	 */
	@SuppressWarnings("unchecked")
	private void checkPayEntry(ExtendedDataEntity extendedData) {
		DynamicObject bill = extendedData.getDataEntity();
		// 付款计划
		DynamicObjectCollection payEntry = bill.getDynamicObjectCollection("billentry_pay");
		if (payEntry == null) {
			return;
		}
		for (int i = 0; i < payEntry.size(); i++) {
			DynamicObject payRow = payEntry.get(i);
			String payEntryChangeType = payRow.getString("payentrychangetype");
			BigDecimal payAmount = BigDecimalUtil.getNotNull(payRow.getBigDecimal("payamount"));
			// 关联付款金额
			BigDecimal joinPayAmount = BigDecimalUtil.getNotNull(payRow.getBigDecimal("joinpayamount"));
			// Rows with zero linked payment skip both checks, whatever their change type.
			if (BigDecimalUtil.isZero(joinPayAmount)) {
				continue;
			}
			// Unlike material rows, the amount check below applies to every non-cancel change
			// type, including unchanged rows. For example, a payment amount of 500 against a
			// linked 600 gives an error.
			if (ChangeTypeEnum.isCancel(payEntryChangeType)) {
				// 若关联付款金额不为0，则提示不能删除
				addErrorMessage(extendedData,
						String.format(
								ResManager.loadKDString("付款计划第%1$s行的“关联付款金额”大于0，不能删除。",
										"XPoJoinQtyAmountValidator_3", "scmc-sctm"),
								i + 1));
			} else if (BigDecimalUtil.lessThan(payAmount, joinPayAmount)) {
				// 若变更后的付款金额小于关联付款金额
				addErrorMessage(extendedData,
						String.format(
								ResManager.loadKDString("付款计划第%1$s行变更后的“付款金额”必须大于等于“关联付款金额”。",
										"XPoJoinQtyAmountValidator_4", "scmc-sctm"),
								i + 1));
			}
		}
	}

}
