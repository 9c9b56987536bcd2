/*
 * Checks the BOM field on each material-detail row of every bill against the row's feed method in
 * subtype. Rows are skipped when their change type is null or cancel, or when subtype is blank. A
 * BOM-type row with no BOM is an error, and so is a row with a BOM but a non-BOM subtype. Only
 * when the validation's custom parameter turns on ischeckbomcompliance is a third check run: the
 * BOM's material must match the master id of the row's material. Every message is added to the
 * bill with a 1-based row number.
 */
package kd.scmc.sctm.validator;

import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.mpscmm.msbd.changemodel.common.consts.ChangeTypeEnum;
import kd.mpscmm.msbd.common.utils.MethodParameterUtil;
import kd.scmc.sctm.common.enums.SubType;

/**
 * BOM编码校验
 * 1、分录行变更类型为删除或投料方式为空时，不需要校验；
 * 2、投料方式为 BOM，必填BOM 编码
 * 3、投料方式为 投料/不投料，BOM 编码必须为空
 * 4、开启参数时，投料方式为 BOM，必须为物料编码已审核可用的委外BOM
 */
public class BomValidator extends AbstractValidator {
	//参数 校验BOM的符合性  key
	private static final String PARAM_ISCHECKBOMCOMPLIANCE = "ischeckbomcompliance";

	@Override
	public Set<String> preparePropertys() {
		// Builds on the parent's field set and adds every field that validate reads, including
		// material for the compliance check.
		Set<String> preparePropertys = super.preparePropertys();
		preparePropertys.add("billentry");
		preparePropertys.add("entrychangetype");
		preparePropertys.add("bom");
		preparePropertys.add("material");
		preparePropertys.add("subtype");
		return preparePropertys;
	}

	@Override
	public void validate() {
		// The compliance check is off by default. It turns on only when customparameter holds the
		// key with the value "true" in any letter case, so "TRUE" enables it and "yes" or a
		// missing key leaves it off.
		boolean isCheckBomCompliance = false;
		Map<String, Object> validation = getValidation();
		if (null != validation) {
			String customparameter = (String) validation.get("customparameter");
			if (StringUtils.isNotBlank(customparameter)){
				String isCheckBomComplianceStr = MethodParameterUtil.getValue(customparameter, PARAM_ISCHECKBOMCOMPLIANCE);
				isCheckBomCompliance = (isCheckBomComplianceStr == null) ? false : ("true".equalsIgnoreCase(isCheckBomComplianceStr));
			}
		}
		for (ExtendedDataEntity data : dataEntities) {
			DynamicObject bill = data.getDataEntity();
			DynamicObjectCollection entrys = bill.getDynamicObjectCollection("billentry");
			if (entrys == null || entrys.size() <= 0) {
				continue;
			}
			for (int i = 0; i < entrys.size(); i++) {
				DynamicObject entry = entrys.get(i);
				String subType = entry.getString("subtype");
				String changeType = entry.getString("entrychangetype");
				DynamicObject bom = entry.getDynamicObject("bom");
				// A null change type skips the row as well, so only rows with a non-cancel change
				// type and a non-blank subtype are checked.
				if(changeType == null || ChangeTypeEnum.CANCEL.getValue().equals(changeType) || StringUtils.isBlank(subType)){
					continue;
				}
				//投料方式为：BOM时，委外BOM必填
				if(bom == null && SubType.BOM.getValue().equals(subType)){
					// The message uses i + 1 so that row numbers count from 1, the way the user
					// sees them.
					addMessage(data, String.format(ResManager.loadKDString("物料明细第%1$s行的投料方式为“BOM”，请录入“BOM编码”。",
							"BomValidator_0", "scmc-sctm"),i + 1),ErrorLevel.Error);
				}else if(bom != null && !SubType.BOM.getValue().equals(subType)){
					// Only INPUT and NOT_INPUT are mapped to display names, so any other non-BOM
					// subtype shows an empty name in the message.
					String subTypeName = (subType.equals(SubType.INPUT.getValue())) ? SubType.INPUT.getName() :
							(subType.equals(SubType.NOT_INPUT.getValue()) ? SubType.NOT_INPUT.getName() : "");
					//第%1$s行的投料方式为“%2$s”，“BOM编码”应为空，请修改。
					addMessage(data, String.format(ResManager.loadKDString("第%1$s行的投料方式为“%2$s”，“BOM编码”应为空，请修改。",
									"BomValidator_1", "scmc-sctm"),i + 1,subTypeName),ErrorLevel.Error);
				}
				//校验委外BOM的物料是否与当前物料明细填写的物料信息有关联
				else if (isCheckBomCompliance && null != bom){
					//委外BOM的物料
					DynamicObject bomMaterial = bom.getDynamicObject("material");
					//当前物料明细填写的物料
					DynamicObject material = entry.getDynamicObject("material");

					// The compliance branch is reached only when a BOM is set and subtype is BOM,
					// because the branch above takes every non-BOM row that has a BOM. A row with
					// no material, or a BOM with no material, is passed over without a message.
					if (null == material || null == bomMaterial){
						continue;
					}
					// The row material's master id is compared, not the row material's own id.
					DynamicObject masterid = material.getDynamicObject("masterid");
					if(null == masterid){
						continue;
					}
					long materialId = masterid.getLong("id");
					// A null BOM material key skips the comparison. For example, master id 100
					// against BOM material 101 gives an error, while 100 against 100 passes.
					Long bomMaterialId = (Long) bomMaterial.getPkValue();
					//第%1$s行“BOM编码”不是“物料编码”已审核可用的委外BOM，请修改。
					if (bomMaterialId != null && bomMaterialId.compareTo(materialId) != 0){
						addMessage(data,String.format(ResManager.loadKDString("第%1$s行“BOM编码”不是“物料编码”已审核可用的委外BOM，请修改。",
								"BomValidator_2", "scmc-sctm"),i + 1),ErrorLevel.Error);
					}
				}
			}
		}

	}
}
