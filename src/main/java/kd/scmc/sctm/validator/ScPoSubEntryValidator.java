/*
 * Requires issue details for every material-detail row whose feed method is neither null nor "not
 * input" and that is not being cancelled. The row fails when its billentry_sub collection is null
 * or every sub-row in it has a cancel change type. The error names the row number and the feed
 * method's display name.
 */
package kd.scmc.sctm.validator;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.mpscmm.msbd.common.enums.ChangeTypeEnum;
import kd.scmc.sctm.common.enums.SubType;

@SuppressWarnings("unchecked")
public class ScPoSubEntryValidator extends AbstractValidator implements Serializable {

	private static final long serialVersionUID = 5632045684071220622L;

	@Override
	public Set<String> preparePropertys() {
		// A new set is returned instead of the parent's, so only these change-type and subtype
		// fields are declared.
		Set<String> fieldKeys = new HashSet<>(16);
		fieldKeys.add("entrychangetype");
		fieldKeys.add("subtype");
		fieldKeys.add("subentrychangetype");
		return fieldKeys;
	}

	@Override
	public void validate() {
		for (ExtendedDataEntity extendedData : dataEntities) {
			// 单据体
			DynamicObject bill = extendedData.getDataEntity();
			DynamicObjectCollection entry = bill.getDynamicObjectCollection("billentry");
			if (entry == null) {
				continue;
			}
			for (int i = 0; i < entry.size(); i++) {
				DynamicObject row = entry.get(i);
				String subType = row.getString("subtype");
				// 投料方式不为空且不为不投料，且行变更类型不为删除
				if (subType == null || SubType.NOT_INPUT.getValue().equals(subType) || ChangeTypeEnum.isCancel(row.getString("entrychangetype"))) {
					continue;
				}
				// 子单据体
				DynamicObjectCollection subEntry = row.getDynamicObjectCollection("billentry_sub");
				// An empty sub-collection also fails, because isAllChangeCancel returns true when
				// there are no rows. Sub-rows (cancel, cancel) fail, while (cancel, add) pass.
				if (subEntry == null || isAllChangeCancel(subEntry)) {
					// Only INPUT and BOM get display names, and any other subtype shows as an
					// empty name.
					String subTypeName = (subType.equals(SubType.INPUT.getValue())) ? SubType.INPUT.getName()
							: (subType.equals(SubType.BOM.getValue()) ? SubType.BOM.getName() : "");
					addErrorMessage(extendedData,
							String.format(ResManager.loadKDString("物料明细第%1$s行的投料方式为“%2$s”，请录入发料明细。",
									"ScPoSubEntryValidator_0", "scmc-sctm"),
									i + 1, subTypeName));
				}
			}
		}
	}

	/**
	 * 校验子单据体行变更类型全为删除
	 *
	 * @param subEntry 子单据体集合对象
	 * @return 全为删除（或无行）时返回 true
	 */
	private boolean isAllChangeCancel(DynamicObjectCollection subEntry) {
		// Returns false at the first sub-row that is not a cancel, so one live sub-row is enough.
		for (DynamicObject subRow : subEntry) {
			if (!ChangeTypeEnum.isCancel(subRow.getString("subentrychangetype"))) {
				return false;
			}
		}
		return true;
	}
}
