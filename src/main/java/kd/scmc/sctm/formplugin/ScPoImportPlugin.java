/*
 * Validates and completes imported bills through three import events of a bill form.
 * initImportData flags the page cache with creation type "1" and loads the user's permitted org
 * ids once. beforeImportData checks each source-data map in turn: org permission, bill type
 * against the open form, supplier scope and function, VMI, operator and group, pay mode, and
 * per-row feed-type rules. It cancels on the first failure and can rewrite operator fields to id
 * maps. afterImportData then fills empty model fields: biz type, dept, dates, suppliers, currency
 * and rate, line data, totals or back-calculated prices, pay condition and pay plan. All three
 * share tempCache, a per-instance memo of lookups keyed by built strings.
 */
package kd.scmc.sctm.formplugin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.entity.datamodel.events.InitImportDataEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.org.OrgViewServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.mpscmm.msbd.business.helper.AmountPlanContextHelper;
import kd.mpscmm.msbd.business.helper.AmountPlanHelper;
import kd.mpscmm.msbd.business.helper.BillQuantityHelper;
import kd.mpscmm.msbd.business.helper.BizTypeHelper;
import kd.mpscmm.msbd.business.helper.CurrencyHelper;
import kd.mpscmm.msbd.common.context.CommonContext;
import kd.mpscmm.msbd.common.enums.DiscountTypeEnum;
import kd.mpscmm.msbd.common.enums.ExchangeTypeEnum;
import kd.mpscmm.msbd.common.enums.OwnerTypeEnum;
import kd.mpscmm.msbd.common.enums.PayModeEnum;
import kd.mpscmm.msbd.common.enums.StatusEnum;
import kd.mpscmm.msbd.common.utils.BigDecimalUtil;
import kd.mpscmm.msbd.common.utils.BillCreTypeUtils;
import kd.mpscmm.msbd.common.utils.CommonUtils;
import kd.mpscmm.mspur.business.BizCategoryHelper;
import kd.mpscmm.mspur.business.PoTplHelper;
import kd.mpscmm.mspur.business.SupplierHelper;
import kd.mpscmm.mspur.common.enums.SupplierFunction;
import kd.scmc.sctm.business.BackCalculationHelper;
import kd.scmc.sctm.business.ScPoHelper;
import kd.scmc.sctm.common.enums.SubType;

public class ScPoImportPlugin extends AbstractFormPlugin {

	/**
	 * Key in tempCache for the permitted org id list; initImportData writes it and
	 * beforeImportData reads it to check each row's org.
	 */
	public static final String PERMISSION_ORG_CACHE_KEY = "hasPermissionOrg";

	/**
	 * Shared memo for every import event: the permission list, bill type parameters, supplier and
	 * operator-group scope filters, default biz type per bill type, dept per operator, and
	 * currency maps per org. Keys are concatenated strings; for example org 100 gives
	 * "100_supplierOrgFilter". No code here removes entries, so they last as long as this plugin
	 * instance.
	 */
	private final Map<String, Object> tempCache = new HashMap<>();

	@Override
	public void initImportData(InitImportDataEventArgs e) {
		List<Map<String, Object>> sourceDataList = e.getSourceDataList();
		// An empty batch leaves both the page cache flag and the permission list unset.
		if (sourceDataList.isEmpty()) {
			return;
		}

		// Creation type "1" is the value isImport accepts; both later hooks read it back and skip
		// only on "2".
		getPageCache().put("billcretype", "1");

		IDataModel model = (IDataModel) e.getSource();
		String formID = model.getDataEntityType().getName();
		// The list is fetched only when absent. A null result is stored as null, so the next batch
		// fetches it again.
		List<Long> hasPermissionOrg = (List<Long>) tempCache.get(PERMISSION_ORG_CACHE_KEY);
		if (hasPermissionOrg == null) {
			hasPermissionOrg = getHasPermissionOrg(formID);
			tempCache.put(PERMISSION_ORG_CACHE_KEY, hasPermissionOrg);
		}
	}

	@Override
	public void beforeImportData(BeforeImportDataEventArgs e) {
		// Each failing check below sets cancel, adds a message and stops afterImportData for this
		// row. Because the first failure returns, later checks only see rows that passed the
		// earlier ones.
		String billcretype = getPageCache().get("billcretype");
		if (isSkip(billcretype)) {
			return;
		}

		// With no select and no filters, the org is found by its own import property. When that
		// property is "id" and nothing is cached, null comes back and the row passes with no
		// checks.
		DynamicObject org = getBaseDataFromCache(e.getSourceData(), "org", "bos_org", null, null);
		if (org == null) {
			return;
		}

		List<Long> hasPermissionOrg = (List<Long>) tempCache.get(PERMISSION_ORG_CACHE_KEY);

		// A null permission list cancels the row the same way an org outside the list does.
		if (hasPermissionOrg == null || !hasPermissionOrg.contains((Long) org.getPkValue())) {
			Object orgs = e.getSourceData().get("org");
			// The imported value is read by a double lookup: the map's "importprop" entry names
			// the key that holds the value shown in the message.
			Map<?, ?> propMap = BillCreTypeUtils.format4ImportAndApi(orgs);
			if (propMap != null) {
				e.addCancelMessage(0, 0, String.format(
						ResManager.loadKDString("采购组织“%1$s”不在用户权限范围内。", "ScPoImportPlugin_0", "scmc-sctm"),
						propMap.get(propMap.get("importprop"))));
			}
			e.setCancel(true);
			e.setFireAfterImportData(false);
			return;
		}

		DynamicObject billType = getBillType(e.getSourceData());
		// A bill type that cannot be resolved lets the row through with no further checks.
		if (billType == null) {
			return;
		}

		String formId = this.getView().getFormShowParameter().getFormId();
		// The bill type's billformid must equal the form id of the open view, so a bill type of
		// another form is rejected.
		if (!billType.getDynamicObject("billformid").getPkValue().equals(formId)) {
			e.setCancel(true);
			e.addCancelMessage(0, 0, ResManager.loadKDString("单据类型不符，无法导入。", "ScPoImportPlugin_1", "scmc-sctm"));
			e.setFireAfterImportData(false);
			return;
		}

		// 缓存单据类型参数
		Map<?, ?> billtypeMap = BillCreTypeUtils.format4ImportAndApi(e.getSourceData().get("billtype"));
		if (billtypeMap != null) {
			// Cached under "billtypeparameter" plus the imported bill type value, so later rows
			// with the same value skip the service call.
			DynamicObject  billtypeparameter = (DynamicObject) tempCache.get("billtypeparameter" + billtypeMap.get(billtypeMap.get("importprop")));
			if (billtypeparameter == null) {
				billtypeparameter = SystemParamServiceHelper.getBillTypeParameter(formId, "pm_billtypeparameter", (Long) billType.getPkValue());
				tempCache.put("billtypeparameter" + billtypeMap.get(billtypeMap.get("importprop")), billtypeparameter);
			}
		}

		// Org-scope filter for suppliers. getSupplier reads and fills the same key, so whichever
		// runs first populates it.
		QFilter supplierOrgFilter = (QFilter) tempCache.get(org.getPkValue() + "_" + "supplierOrgFilter");
		if (supplierOrgFilter == null) {
			supplierOrgFilter = BaseDataServiceHelper.getBaseDataFilter("bd_supplier", (Long) org.getPkValue());
			tempCache.put(org.getPkValue() + "_" + "supplierOrgFilter", supplierOrgFilter);
		}

		// 供应商使用范围
		Map<?, ?> supplierMap = BillCreTypeUtils.format4ImportAndApi(e.getSourceData().get("supplier"));
		if (supplierMap != null) {
			// The ordering supplier must be in the org's scope and carry the purchase function;
			// validSupplier has already cancelled when it returns false.
			if (!validSupplier(e, "supplier", SupplierFunction.PURCHASE, org)) {
				return;
			}

			// VMI校验
			DynamicObject bizType = getBizType(e.getSourceData());
			// A VMI business type also needs the ordering supplier to be VMI-enabled. The check
			// reads enablevmi, which getSupplier selects.
			if (bizType != null && BizCategoryHelper.isVMI((Long) bizType.getPkValue())) {
				DynamicObject supplier = getSupplier(e.getSourceData(), supplierMap, "supplier", org);
				if (!supplier.getBoolean("enablevmi")) {
					e.setCancel(true);
					e.addCancelMessage(0, 0,
							String.format(
									ResManager.loadKDString("订货供应商“%1$s”不属于可VMI的供应商。", "ScPoImportPlugin_3", "scmc-sctm"),
									supplierMap.get(supplierMap.get("importprop"))));
					e.setFireAfterImportData(false);
					return;
				}
			}
		}

		// 供货供应商使用范围
		if (!validSupplier(e, "providersupplier", SupplierFunction.DELIVER, org)) {
			return;
		}

		// 结算供应商使用范围
		if (!validSupplier(e, "invoicesupplier", SupplierFunction.INVOICE, org)) {
			return;
		}

		// 收款供应商使用范围
		if (!validSupplier(e, "receivesupplier", SupplierFunction.RECEIVE, org)) {
			return;
		}

		// 采购员小组使用范围判断
		Map<?, ?> operatorGroupMap = BillCreTypeUtils.format4ImportAndApi(e.getSourceData().get("operatorgroup"));
		Map<?, ?> operatorMap = BillCreTypeUtils.format4ImportAndApi(e.getSourceData().get("operator"));
		// With both group and operator given, the group is looked up by its import property inside
		// the org scope. The operator is matched against the group's entry rows on the same
		// property name. A match replaces the imported operator with an {id} map. No match leaves
		// the source as it is and does not cancel.
		if (operatorGroupMap != null && operatorMap != null) {
			// 校验采购组
			QFilter operatorgroupOrgFilter = this.getOperatorGroupOrgFilter(org);// 使用组织过滤
			DynamicObject operatorGroup = this.getBaseDataFromCache(e.getSourceData(), "operatorgroup",
					"bd_operatorgroup", "id,operatornumber,operatorname",
					new QFilter[] {
							new QFilter((String) operatorGroupMap.get("importprop"), "=",
									operatorGroupMap.get(operatorGroupMap.get("importprop"))),
							operatorgroupOrgFilter });
			if (operatorGroup != null) {
				// 在该采购组中查找当前业务员
				if (operatorMap.get(operatorMap.get("importprop")) != null) {
					DynamicObjectCollection entryentity = operatorGroup.getDynamicObjectCollection("entryentity");
					for (DynamicObject operator : entryentity) {
						if (operatorMap.get(operatorMap.get("importprop"))
								.equals(operator.getString((String) operatorMap.get("importprop")))) {
							Map<String, Object> newOperator = new HashMap<String, Object>();
							newOperator.put("id", operator.getPkValue());

							e.getSourceData().put("operator", newOperator);
							break;
						}
					}
				}
			}
		} else if (operatorMap != null) {
			QFilter operatorgroupOrgFilter = this.getOperatorGroupOrgFilter(org);// 使用组织过滤
			QFilter operatorgroupTypeFilter = new QFilter("operatorgrouptype", "=", "CGZ");// 只取采购组
			Map<Object, DynamicObject> operatorgroups = BusinessDataServiceHelper.loadFromCache("bd_operatorgroup",
					"id,operatornumber,operatorname", new QFilter[] { operatorgroupOrgFilter, operatorgroupTypeFilter });
			boolean operatorNotFound = true;
			for (DynamicObject operatorGroup : operatorgroups.values()) {
				DynamicObjectCollection entryentity = operatorGroup.getDynamicObjectCollection("entryentity");
				for (DynamicObject operator : entryentity) {
					if (operatorMap.get(operatorMap.get("importprop"))
							.equals(operator.getString((String) operatorMap.get("importprop")))) {
						Map<String, Object> newOperator = new HashMap<String, Object>();
						newOperator.put("id", operator.getPkValue());

						e.getSourceData().put("operator", newOperator);

						Map<String, Object> newOperatorGroup = new HashMap<String, Object>();
						newOperatorGroup.put("id", operatorGroup.getPkValue());

						e.getSourceData().put("operatorgroup", newOperatorGroup);
						operatorNotFound = false;
						break;
					}
				}
				// The flag breaks the outer loop once the inner loop has found a match.
				if (!operatorNotFound) {
					break;
				}
			}
			if (operatorNotFound) {
				e.setCancel(true);
				e.addCancelMessage(0, 0, String.format(
						ResManager.loadKDString("业务员“%1$s”没有该采购组织权限。", "ScPoImportPlugin_4", "scmc-sctm"),
						operatorMap.get(operatorMap.get("importprop"))));
				e.setFireAfterImportData(false);
			}
		}

		Map<String, Object> sourceData = e.getSourceData();

		// 付款方式
		String paymode = (String) sourceData.get("paymode");
		// Pay mode may be null or one of the two enum values; any other string cancels the row.
		if (paymode != null //
				&& !PayModeEnum.CREDIT.getValue().equals(paymode) //
				&& !PayModeEnum.CASH.getValue().equals(paymode)) {
			e.setCancel(true);
			e.addCancelMessage(0, 0, ResManager.loadKDString("付款方式不符，无法导入。", "ScPoImportPlugin_5", "scmc-sctm"));
			e.setFireAfterImportData(false);
			return;
		}

		// Computed once per header: the imported biz type if present, else the bill type's
		// default; used for rows with no line type of their own.
		DynamicObject defaultLineType = getDefaultLineType(sourceData, (Long) billType.getPkValue());

		// 处理分录数据
		List<Map<String, Object>> entry = getEntry(sourceData);
		// Rows are checked in order. The first bad row or sub-row cancels, with (i, j) as the
		// message position.
		for (int i = 0; i < entry.size(); i++) {
			Map<String, Object> map = entry.get(i);

			String subType = (String) map.get("subtype");
			// Rows whose feed type SubType reports as not input must carry no issue-detail rows;
			// an empty list counts as none.
			if (SubType.isNotInput(subType)) {
				if (existSubEntry(map.get("billentry_sub"))) {
					this.cancel(e, ResManager.loadKDString("投料方式为不投料，发料明细不能有值。",
							"ScPoImportPlugin_6", "scmc-sctm"),
							i, 0);
					return;
				}
			} else if (SubType.INPUT.getValue().equals(subType) || SubType.BOM.getValue().equals(subType)) {
				DynamicObject lineType = getLineType(map);
				if (lineType == null) {
					// The row's own line type wins; otherwise the header default is used.
					lineType = defaultLineType;
				}

				// Message label: localized text for INPUT, the literal "BOM" otherwise.
				String subTypeName = SubType.INPUT.getValue().equals(subType)
						? ResManager.loadKDString("手工录入", "ScPoImportPlugin_19", "scmc-sctm")
						: "BOM";
				if (ScPoHelper.isExpenseItemLineType(lineType)) {
					this.cancel(e,
							String.format(ResManager.loadKDString("行类型为“费用项目”时，投料方式不能为“%1$S”。",
									"ScPoImportPlugin_20", "scmc-sctm"), subTypeName),
							i, 0);
					return;
				}

				List<Map<String, Object>> subEntry = getSubEntry(map);
				if (subEntry.isEmpty()) {
					this.cancel(e, String.format(ResManager.loadKDString("投料方式为“%1$S”，请录入发料明细。",
							"ScPoImportPlugin_21", "scmc-sctm"), subTypeName),
							i, 0);
					return;
				}

				for (int j = 0; j < subEntry.size(); j++) {
					Map<String, Object> subMap = subEntry.get(j);
					if (!subMap.containsKey("submaterial")) {
						this.cancel(e, String.format(ResManager.loadKDString("投料方式为“%1$S”时，组件编码必录。",
								"ScPoImportPlugin_22", "scmc-sctm"), subTypeName),
								i, j);
						return;
					}
					if (!subMap.containsKey("subunit")) {
						this.cancel(e,
								String.format(
										ResManager.loadKDString("投料方式为“%1$S”时，发料明细中的计量单位必录。",
												"ScPoImportPlugin_23", "scmc-sctm"),
										subTypeName),
								i, j);
						return;
					}
					if (!subMap.containsKey("subdeliverorg")) {
						this.cancel(e, String.format(ResManager.loadKDString("投料方式为“%1$S”时，发料组织必录。",
								"ScPoImportPlugin_24", "scmc-sctm"), subTypeName),
								i, j);
						return;
					}
					if (!subMap.containsKey("qtynumerator")) {
						this.cancel(e, String.format(ResManager.loadKDString("投料方式为“%1$S”时，定额分子必录。",
								"ScPoImportPlugin_25", "scmc-sctm"), subTypeName),
								i, j);
						return;
					}
				}
			}
		}

	}

	@Override
	public void afterImportData(ImportDataEventArgs e) {
		// Creation type comes from the page cache set in initImportData, not from the model.
		String billCreType = getPageCache().get("billcretype");
		if (this.isSkip(billCreType)) {
			return;
		}

		// Defaults are written only into empty fields, except creation type, bill status, exchange
		// type and row owner type, which are always set. Order matters: biz type comes before line
		// type and owner, biztime before the rate date and deliver dates, currency before
		// settlement currency, row fields before totals, and pay condition before the pay plan.
		IDataModel model = this.getModel();

		model.setValue("billcretype", "1");

		DynamicObject org = (DynamicObject) model.getValue("org");
		// Without an org, none of the defaults below are applied.
		if (org == null) {
			return;
		}

		// 业务类型，依赖采购组织和单据类型
		DynamicObject billType = (DynamicObject) model.getValue("billtype");
		DynamicObject bizType = (DynamicObject) model.getValue("biztype");
		if (billType != null && bizType == null) {
			// The default comes from the bill type's parameters and is cached per bill type id; a
			// null result is not cached.
			Long bizTypeId = getDefaultBizTypeFromCache((Long) billType.getPkValue());
			if (bizTypeId != null) {
				model.setValue("biztype", bizTypeId);
			}
		}

		// 部门
		DynamicObject dept = (DynamicObject) model.getValue("dept");
		if (dept == null) {
			DynamicObject operator = (DynamicObject) model.getValue("operator");
			// The department is the main department of the operator's user.
			if (operator != null) {
				// If the operator has no linked user, null is written into dept.
				model.setValue("dept", this.getMainDeptByOperatorFromCache(operator));
			}
		}

		// 业务日期
		Date bizTime = (Date) model.getValue("biztime");
		// The business date falls back to today. The rate date and each row's deliver date reuse
		// this value.
		if (bizTime == null) {
			bizTime = TimeServiceHelper.today();
			model.setValue("biztime", bizTime);
		}

		// 单据状态
		model.setValue("billstatus", StatusEnum.SAVE.getValue());

		// 供货供应商，结算供应商，收款供应商。
		DynamicObject supplier = (DynamicObject) model.getValue("supplier");
		// Each missing counterpart supplier is derived from the ordering supplier's own setting
		// for that role.
		if (supplier != null) {
			if (model.getValue("providersupplier") == null) {
				model.setValue("providersupplier", SupplierHelper.getOtherSupplier(supplier, "deliversupplierid"));
			}
			if (model.getValue("invoicesupplier") == null) {
				model.setValue("invoicesupplier", SupplierHelper.getOtherSupplier(supplier, "invoicesupplierid"));
			}
			if (model.getValue("receivesupplier") == null) {
				model.setValue("receivesupplier", SupplierHelper.getOtherSupplier(supplier, "receivingsupplierid"));
			}
		}

		// 汇率，特殊逻辑
		Date exRateDate = (Date) model.getValue("exratedate");
		if (exRateDate == null) {
			exRateDate = bizTime;
			model.setValue("exratedate", exRateDate);
		}

		DynamicObject exRateTable = (DynamicObject) model.getValue("exratetable");
		DynamicObject currency = (DynamicObject) model.getValue("currency");
		DynamicObject settleCurrency = (DynamicObject) model.getValue("settlecurrency");
		BigDecimal exChangeRate = (BigDecimal) model.getValue("exchangerate");

		Long exRateTableId;
		Long currencyId;
		Long settleCurrencyId;
		// The exchange table and base currency come from the same per-org map from CurrencyHelper.
		// It is cached under two keys, "<org>-exRateMap" and "<org>-currencyMap", so the service
		// runs once per key.
		if (exRateTable == null) {
			exRateTableId = getCurrencyOrExRateTableFromCache((Long) org.getPkValue(), org.getPkValue() + "-exRateMap",
					"exchangeRateTableID");
			if (exRateTableId != null) {
				model.setValue("exratetable", exRateTableId);
			}
		} else {
			exRateTableId = (Long) exRateTable.getPkValue();
		}

		if (currency == null) {
			currencyId = getCurrencyOrExRateTableFromCache((Long) org.getPkValue(), org.getPkValue() + "-currencyMap",
					"baseCurrencyID");
			if (currencyId != null) {
				model.setValue("currency", currencyId);
			}
		} else {
			currencyId = (Long) currency.getPkValue();
		}

		// A missing settlement currency copies the base currency and sets rate 1 with the direct
		// exchange type. An imported settlement currency keeps the imported rate.
		if (settleCurrency == null) {
			settleCurrencyId = currencyId;
			model.setValue("settlecurrency", settleCurrencyId);

			// 结算币别为空，设置汇率为1
			exChangeRate = BigDecimal.ONE;
			model.setValue("exchangerate", exChangeRate);

			// 设置汇率类型为直接汇率
			String exchangeType = ExchangeTypeEnum.DIRECT.getValue();
			model.setValue("exchangetype", exchangeType);
		} else {
			settleCurrencyId = (Long) settleCurrency.getPkValue();
		}

		// The lookup runs in both cases. Its exchange type always overwrites the model, while its
		// rate is written only when BigDecimalUtil.isBlank accepts the current rate.
		Map<String, Object> exRateMap = CurrencyHelper.getExChangeRateMap(settleCurrencyId, currencyId, exRateTableId,
				exRateDate);
		BigDecimal exRate = (BigDecimal) exRateMap.get("exchangerate");
		String exchangeType = (String) exRateMap.get("exchangetype");
		model.setValue("exchangetype", exchangeType);

		if (BigDecimalUtil.isBlank(exChangeRate)) {
			model.setValue("exchangerate", exRate);
		}

		// 行类型
		DynamicObject defaultLineType = null;

		// Re-read because the default biz type may have just been set above.
		bizType = (DynamicObject) model.getValue("biztype");
		if (bizType != null) {
			defaultLineType = getDefaultLineType((Long) bizType.getPkValue());
		}

		// A null amount-input flag is treated as false and stored as false.
		Boolean inputAmount = (Boolean) model.getValue("inputamount");
		if (inputAmount == null) {
			inputAmount = false;
			model.setValue("inputamount", false);
		}

		DynamicObjectCollection billEntries = (DynamicObjectCollection) model.getValue("billentry");

		// When amounts are imported, prices must be derived from them. For rows not flagged
		// ispresent, a rate-type discount of exactly 100 blocks that division. So does a null or
		// zero quantity on any row. Every row is checked so each one gets its own message; for
		// example, zero qty on the second row adds a message at index 1. Then the import cancels.
		if (inputAmount && (isImport(billCreType) || isAPI(billCreType)) && billEntries != null) {
			for (int i = 0; i < billEntries.size(); i++) {
				DynamicObject billEntry = billEntries.get(i);
				String discountType = billEntry.getString("discounttype");
				BigDecimal discountRate = billEntry.getBigDecimal("discountrate");
				BigDecimal qty = billEntry.getBigDecimal("qty");
				Boolean isPresent = billEntry.getBoolean("ispresent");
				if (isPresent == null) {
					isPresent = false;
				}
				if (Boolean.TRUE.equals(!isPresent)) {
					if (DiscountTypeEnum.DISRATE.getValue().equals(discountType) && discountRate != null
							&& BigDecimalUtil.HUNDRED.compareTo(discountRate) == 0) {
						// 单位折扣(率)为100，无法反算价格，请修改。
						String msg = String.format(ResManager.loadKDString("单位折扣(率)为100，无法反算价格，请修改。",
								"SCTM-P-886566", "scmc-sctm"));
						e.setCancel(true);
						e.addCancelMessage(i, 0, msg);
					}
				}
				if (qty == null || qty.compareTo(BigDecimal.ZERO) == 0) {
					// 数量为0，无法反算价格，请修改。
					String msg = String.format(ResManager.loadKDString("数量为0，无法反算价格，请修改。", "SCTM-P-218226", "scmc-sctm"));
					e.setCancel(true);
					e.addCancelMessage(i, 0, msg);
				}
			}

			if (e.isCancel()) {
				return;
			}
		}

		Map<String, BigDecimal> totalAmountMap = null;

		if (billEntries != null) {

			for (DynamicObject row : billEntries) {

				// seq is 1-based; index addresses the same row in model.setValue.
				int index = row.getInt("seq") - 1;

				// 行类型
				DynamicObject lineType = row.getDynamicObject("linetype");
				if (lineType == null && defaultLineType != null) {
					row.set("linetype", defaultLineType);
				}

				// A VMI biz type gives every row supplier ownership and the header supplier as
				// owner. Otherwise the owner type is org, and only an empty owner is filled by
				// PoTplHelper.
				if (bizType != null) {
					if (BizCategoryHelper.isVMI((Long) bizType.getPkValue())) {
						model.setValue("ownertype", OwnerTypeEnum.OWNERTYPE_SUPPLIER.getValue(), index);
						model.setValue("owner", model.getValue("supplier"), index);
					} else {
						model.setValue("ownertype", OwnerTypeEnum.OWNERTYPE_ORG.getValue(), index);
						// 货主
						DynamicObject owner = row.getDynamicObject("owner");
						if (owner == null) {
							model.setValue("owner", PoTplHelper.getOrgOwner(getModel(), getView(), index), index);
						}
					}
				}

				// 交货日期
				if (row.get("deliverdate") == null) {
					row.set("deliverdate", bizTime);
				}

				DynamicObject material = row.getDynamicObject("material");
				// The remaining row defaults run only for rows whose material has a master record;
				// other rows keep their imported values.
				if (material != null && material.getDynamicObject("masterid") != null) {
					// 物料母版
					DynamicObject materialMasterID = material.getDynamicObject("masterid");
					model.setValue("materialmasterid", materialMasterID.getPkValue(), index);

					// 物料名称为空或非一次性物料时，取物料母版的名称
					boolean isDisposable = materialMasterID.getBoolean("isdisposable");
					if (StringUtils.isBlank(row.get("materialname")) || !isDisposable) {// 物料名称
						row.set("materialname", materialMasterID.getLocaleString("name").toString());
					}

					// The base unit always comes from the material master, replacing any imported
					// base unit.
					row.set("baseunit", material.getDynamicObject("masterid").getDynamicObject("baseunit"));
					DynamicObject unit = row.getDynamicObject("unit");
					DynamicObject baseUnit = row.getDynamicObject("baseunit");

					if (unit == null) {
						// A missing unit falls back to the material's purchase unit.
						unit = material.getDynamicObject("purchaseunit");
						row.set("unit", unit);
					}

					// Base qty equals qty when the units match; otherwise BillQuantityHelper
					// converts it using the master id. If either unit is missing, baseqty is left
					// untouched.
					if (unit != null && baseUnit != null) {
						if (unit.getPkValue().equals(baseUnit.getPkValue())) {
							row.set("baseqty", row.getBigDecimal("qty"));
						} else {
							row.set("baseqty",
									BillQuantityHelper.getDesQtyConv(
											(Long) material.getDynamicObject("masterid").getPkValue(), unit,
											row.getBigDecimal("qty"), baseUnit));
						}
					}

					// 折扣率（%）
					BigDecimal disCountRate = BigDecimalUtil.getNotNull(row.getBigDecimal("discountrate"));
					if (row.getString("discounttype").equals(DiscountTypeEnum.DISRATE.getValue())) {
						if (BigDecimalUtil.largeThan(disCountRate, BigDecimalUtil.HUNDRED)) {
							row.set("discountrate", BigDecimalUtil.HUNDRED);
						} else if (!BigDecimalUtil.largeZero(disCountRate)) {
							row.set("discountrate", BigDecimalUtil.ZERO);
						}
					}

					Object discountType = row.get("discounttype");
					// The no-discount type forces the rate to zero.
					if (discountType.equals(DiscountTypeEnum.NULL.getValue())) {
						row.set("discountrate", BigDecimalUtil.ZERO);
					}

					// 税率（%），从税率基础资料中获取
					DynamicObject taxRateId = row.getDynamicObject("taxrateid");
					// The tax rate is copied from the referenced tax-rate record; no record gives
					// zero.
					if (taxRateId == null) {
						row.set("taxrate", BigDecimalUtil.ZERO);
					} else {
						BigDecimal taxRate = taxRateId.getBigDecimal("taxrate");
						row.set("taxrate", taxRate);
					}

					initQtyUpDown(row);
				}
			}

			if (!inputAmount) {
				// Totals come from the whole bill only when amounts were not imported. Without an
				// entry collection, the map stays null and every total becomes zero.
				totalAmountMap = PoTplHelper.calBillAmount(model.getDataEntity(true));
			}
		}

		if (!inputAmount) {
			if (totalAmountMap == null) {
				model.setValue("totalamount", BigDecimalUtil.ZERO);
				model.setValue("totaltaxamount", BigDecimalUtil.ZERO);
				model.setValue("totalallamount", BigDecimalUtil.ZERO);
			} else {
				for (Map.Entry<String, BigDecimal> entry : totalAmountMap.entrySet()) {
					model.setValue(entry.getKey(), entry.getValue());
				}
			}
		} else {
			// With imported amounts, discount rates and prices are derived backwards from the
			// amounts, using the header istax flag.
			BackCalculationHelper.defBackDiscountRate(model.getDataEntity(true));
			BackCalculationHelper.backCalculationWholeBillIsTax(model.getDataEntity(true),
					(Boolean) this.getModel().getValue("istax"), model);
		}

		DynamicObject bill = model.getDataEntity(true);

		// 付款条件
		DynamicObject payCond = bill.getDynamicObject("paycondition");
		// An empty pay condition takes the supplier's, reloaded with orderbill and recpaydim. It
		// is assigned only when orderbill is true or recpaydim is set.
		if (payCond == null) {
			DynamicObject importSupplier = bill.getDynamicObject("supplier");
			if (importSupplier != null) {
				payCond = importSupplier.getDynamicObject("paycond");
				if (payCond != null) {
					payCond = BusinessDataServiceHelper.loadSingleFromCache(payCond.getPkValue(), "bd_paycondition",
							"id,orderbill,recpaydim");
					if (payCond != null
							&& (Boolean.TRUE.equals(payCond.getBoolean("orderbill")) || payCond.get("recpaydim") != null)) {
						bill.set("paycondition", payCond);
					}
				}
			}
		}

		// 付款维度(订单付款)
		if (payCond != null) {
			// An empty pay dimension is filled from the condition's recpaydim. containsProperty
			// guards conditions loaded without that field.
			if (bill.getDynamicObject("paydimension") == null) {
				if (payCond.containsProperty("recpaydim")) {
					bill.set("paydimension", payCond.get("recpaydim"));
				}
			}
		}

		// 初始化付款计划
		this.initPayEntry();
	}

	/*************************** 缓存 start *****************************/

	/**
	 * 根据业务类型获取默认的行类型
	 *
	 * @param bizTypeId
	 * @return
	 */
	private DynamicObject getDefaultLineType(Long bizTypeId) {
		// Returns null when the biz type has no default line type; otherwise the line type is
		// loaded through the platform cache.
		Long lineTypeId = BizTypeHelper.getDefaultLineType(bizTypeId);
		if (lineTypeId != null) {
			return BusinessDataServiceHelper.loadSingleFromCache(lineTypeId, "bd_linetype");
		}
		return null;
	}

	/**
	 * 获取默认的业务类型，先从缓存中获取，获取不到则查询并放入缓存
	 *
	 * @param billTypeId
	 * @return
	 */
	private Long getDefaultBizTypeFromCache(Long billTypeId) {
		// Key is "<billTypeId>-biztype"; for example, 42 gives "42-biztype". Null results are not
		// stored, so they are looked up again next time.
		Long bizTypeId = (Long) this.tempCache.get(billTypeId + "-" + "biztype");
		if (bizTypeId == null) {
			bizTypeId = BizTypeHelper.getDefaultBizType(this.getView().getEntityId(), billTypeId, "pm_billtypeparameter");
			if (bizTypeId != null) {
				this.tempCache.put(billTypeId + "-" + "biztype", bizTypeId);
			}
		}
		return bizTypeId;
	}

	/**
	 * 重置付款计划
	 */
	private void initPayEntry() {
		// With a pay dimension, the plan is rebuilt on the data entity from that dimension.
		// Otherwise a plan is generated through the view only when a pay condition exists and
		// billentry_pay has no rows, so imported plan rows are kept.
		IDataModel model = this.getModel();
		DynamicObject bill = model.getDataEntity(true);
		DynamicObject payDimension = (DynamicObject) model.getValue("paydimension");
		if (payDimension != null) {
			// 按维度生成计划
			CommonContext ctx = AmountPlanContextHelper.getContext(this.getView().getEntityId());
			AmountPlanHelper.changeAmountConditionForDynamicObject(ctx, bill);
		} else {
			// 按条件生成计划
			int payPlanRowCount = model.getEntryRowCount("billentry_pay");
			DynamicObject payCondition = (DynamicObject) model.getValue("paycondition");
			if (payCondition != null && payPlanRowCount == 0) {
				AmountPlanHelper.changeAmountConditionForView(
						PoTplHelper.getPayPlanCommonText(this.getView().getEntityId()), this.getView());
			}
		}
	}

	private void initQtyUpDown(DynamicObject row) {
		// A row with iscontrolqty explicitly false gets zero upper and lower receive rates before
		// PoTplHelper computes the limits. A null flag leaves the rates as imported.
		Boolean isControlQty = (Boolean) row.get("iscontrolqty");
		if (isControlQty != null && !isControlQty.booleanValue()) {
			row.set("receiverateup", BigDecimalUtil.ZERO);
			row.set("receiveratedown", BigDecimalUtil.ZERO);
		}
		PoTplHelper.calcReceiveQtyUpDown(row);
	}

	/**
	 * 根据当前业务员获取部门ID，先从缓存中获取部门ID，若获取不到，则调用接口获取，并更新缓存
	 *
	 * @param operator
	 * @return
	 */
	private Long getMainDeptByOperatorFromCache(DynamicObject operator) {
		// Cache key "operator&<id>&dept". An operator with no linked user returns null and caches
		// nothing.
		Long deptID = null;
		if (operator != null) {
			Long operatorID = (Long) operator.getPkValue();
			deptID = (Long) this.tempCache.get("operator" + "&" + operatorID + "&" + "dept");
			if (deptID == null) {
				operator = BusinessDataServiceHelper.loadSingleFromCache(operatorID, "bd_operator",
						"id,operatorid");
				Long userID = operator.get("operatorid") != null
						? (Long) ((DynamicObject) operator.get("operatorid")).getPkValue()
						: null;
				if (userID != null) {
					deptID = UserServiceHelper.getUserMainOrgId(userID);
					this.tempCache.put("operator" + "&" + operatorID + "&" + "dept", deptID);
				}
			}
		}
		return deptID;
	}

	/**
	 * 获取本位币或者汇率表，先从缓存中获取，若获取不到，则查询并放入缓存中。
	 * <p>
	 * 备注：由于本位币和汇率表的获取逻辑类似，在缓存中存放的初始值类型也相同，所以在同一个方法中同时处理两种情况
	 *
	 * @param orgId
	 * @param cacheKey    缓存key
	 * @param currencyKey 本位币或者汇率表Key
	 * @return
	 */
	private Long getCurrencyOrExRateTableFromCache(Long orgId, String cacheKey, String currencyKey) {
		// The whole map is cached, so any key read from it is served from memory afterwards; a
		// null map is not cached.
		Map<String, Long> exRateMap = (Map<String, Long>) this.tempCache.get(cacheKey);
		if (exRateMap == null) {
			exRateMap = CurrencyHelper.getCurrencyAndExRateTable(orgId);
			if (exRateMap != null) {
				this.tempCache.put(cacheKey, exRateMap);
			}
		}

		if (exRateMap != null) {
			return exRateMap.get(currencyKey);
		}
		return null;
	}

	/**
	 * 从缓存中获取sourceData指定的基础数据，若获取不到且导入属性不是id，则调用服务查询。 key:propName
	 *
	 * @param sourceData
	 * @param propName
	 * @param propEntityName
	 * @param select
	 * @param qFilters
	 * @return
	 */
	@SuppressWarnings("deprecation")
	private DynamicObject getBaseDataFromCache(Map<String, Object> sourceData, String propName,
			String propEntityName, String select, QFilter[] qFilters) {
		// Lookup order: tempCache under "<propName>_<value>", then, unless the import property is
		// "id", a single load. The load filters on that property, or on the caller's filters,
		// which replace it entirely. A null source map or an absent property gives null.
		if (sourceData == null) {
			return null;
		}
		Map<?, ?> propMap = BillCreTypeUtils.format4ImportAndApi(sourceData.get(propName));
		if (propMap != null) {
			String importProp = (String) propMap.get("importprop");
			DynamicObject value = (DynamicObject) this.tempCache.get(propName + "_" + propMap.get(importProp));
			if (value == null) {
				if (!"id".equals(importProp)) {
					// Without a select list, only id is loaded.
					if (select == null) {
						select = "id";
					}
					if (qFilters == null) {
						qFilters = new QFilter[] { new QFilter(importProp, "=", propMap.get(importProp)) };
					}
					value = BusinessDataServiceHelper.loadSingleFromCache(propEntityName, select, qFilters);
				}
			}
			return value;
		}
		return null;
	}

	/**
	 * 从缓存中获取符合使用组织的采购员分组过滤条件，若获取不到，则获取并放入缓存
	 *
	 * @param org
	 * @return
	 */
	private QFilter getOperatorGroupOrgFilter(DynamicObject org) {
		// Key is "<org>_operatorgroupOrgFilter"; for example, org 7 gives
		// "7_operatorgroupOrgFilter".
		QFilter baseDataOrgFilter = (QFilter) this.tempCache
				.get(org.getPkValue() + "_" + "operatorgroup" + "OrgFilter");
		if (baseDataOrgFilter == null) {
			baseDataOrgFilter = BaseDataServiceHelper.getBaseDataFilter("bd_operatorgroup", (Long) org.getPkValue());
			this.tempCache.put(org.getPkValue() + "_" + "operatorgroup" + "OrgFilter", baseDataOrgFilter);
		}
		return baseDataOrgFilter;
	}

	/**
	 * 获取当前用户在该单据上有权限的组织ID列表
	 *
	 * @param entityName
	 * @return
	 */
	private List<Long> getHasPermissionOrg(String entityName) {
		// Each map's "id" string goes through Long.valueOf, so a non-numeric id throws. A result
		// that CommonUtils.isNull rejects gives null, which beforeImportData treats as no
		// permitted org.
		List<Map<String, String>> hasPermissionOrgs = OrgViewServiceHelper.getAllPermissionOrgs(entityName, "02");
		if (CommonUtils.isNull(hasPermissionOrgs)) {
			return null;
		}
		List<Long> orgs = new ArrayList<>(hasPermissionOrgs.size());
		for (Map<String, String> tempOrg : hasPermissionOrgs) {
			Long tempOrgId = Long.valueOf(tempOrg.get("id"));
			orgs.add(tempOrgId);
		}
		return orgs;
	}

	/**
	 * Only creation type "2" skips the import hooks; null or any other value lets them run.
	 */
	private boolean isSkip(String billCreType) {
		if ("2".equals(billCreType)) {
			return true;
		}
		return false;
	}

	/**
	 * True only for "1", the value initImportData stores.
	 */
	public static boolean isImport(String billCreType) {
		if ("1".equals(billCreType)) {
			return true;
		}
		return false;
	}

	/**
	 * True only for "3"; together with isImport it gates the back-calculation checks in
	 * afterImportData.
	 */
	public static boolean isAPI(String billCreType) {
		if ("3".equals(billCreType)) {
			return true;
		}
		return false;
	}

	private List<Map<String, Object>> getSubEntry(Map<String, Object> rowMap) {
		// A missing or non-list billentry_sub gives an empty immutable list.
		Object subObj = rowMap.get("billentry_sub");
		if (subObj instanceof List) {
			return (List<Map<String, Object>>) subObj;
		} else {
			return Collections.emptyList();
		}
	}

	private DynamicObject getLineType(Map<String, Object> map) {
		// Row-level line type, loaded with id and serviceattribute.
		return this.getBaseDataFromCache(map, "linetype", "bd_linetype", "id,serviceattribute", null);
	}

	private DynamicObject getBillType(Map<String, Object> sourceData) {
		// Loads billformid, which beforeImportData compares with the open form id.
		return this.getBaseDataFromCache(sourceData, "billtype", "bos_billtype", "billformid", null);
	}

	private DynamicObject getDefaultLineType(Map<String, Object> sourceData, Long billTypeId) {
		// The imported biz type wins, else the bill type's cached default; that biz type's default
		// line type is returned.
		DynamicObject bizType = getBizType(sourceData);
		Long bizTypeId;
		if (bizType == null) {
			bizTypeId = getDefaultBizTypeFromCache(billTypeId);
		} else {
			bizTypeId = (Long) bizType.getPkValue();
		}

		return getDefaultLineType(bizTypeId);
	}

	private DynamicObject getBizType(Map<String, Object> sourceData) {
		return this.getBaseDataFromCache(sourceData, "biztype", "bd_biztype", null, null);
	}

	private DynamicObject getSupplier(Map<String, Object> dataMap, Map<?, ?> supplierMap, String key, DynamicObject org) {
		// The scope filter shares the "<org>_supplierOrgFilter" key with beforeImportData. The
		// lookup matches the imported value and the org scope together, so a supplier outside the
		// scope gives null. It loads enablevmi and bizfunction for the VMI and function checks.
		QFilter supplierOrgFilter = (QFilter) tempCache.get(org.getPkValue() + "_" + "supplierOrgFilter");
		if (supplierOrgFilter == null) {
			supplierOrgFilter = BaseDataServiceHelper.getBaseDataFilter("bd_supplier", (Long) org.getPkValue());
			tempCache.put(org.getPkValue() + "_" + "supplierOrgFilter", supplierOrgFilter);
		}

		return this.getBaseDataFromCache(dataMap, key, "bd_supplier", "id,enablevmi,bizfunction", new QFilter[] {
				new QFilter((String) supplierMap.get("importprop"), "=", supplierMap.get(supplierMap.get("importprop"))),
				supplierOrgFilter });
	}

	private boolean validSupplier(BeforeImportDataEventArgs e, String key, SupplierFunction function
			, DynamicObject org) {
		// The label for each function is used in both failure messages.
		String supplierPrefix;
		switch (function) {
			case PURCHASE:
				supplierPrefix = ResManager.loadKDString("订货供应商", "ScPoImportPlugin_15", "scmc-sctm");
				break;
			case DELIVER:
				supplierPrefix = ResManager.loadKDString("供货供应商", "ScPoImportPlugin_16", "scmc-sctm");
				break;
			case INVOICE:
				supplierPrefix = ResManager.loadKDString("结算供应商", "ScPoImportPlugin_17", "scmc-sctm");
				break;
			case RECEIVE:
				supplierPrefix = ResManager.loadKDString("收款供应商", "ScPoImportPlugin_18", "scmc-sctm");
				break;
			default:
				supplierPrefix = "";
		}

		Map<String, Object> data = e.getSourceData();
		Map<?, ?> supplierMap = BillCreTypeUtils.format4ImportAndApi(data.get(key));
		// An absent supplier key passes the check.
		if (supplierMap == null) {
			return true;
		}

		Object importValue = supplierMap.get(supplierMap.get("importprop"));
		DynamicObject supplier = getSupplier(data, supplierMap, key, org);
		// Outside the org scope: cancel at position (0,0) and report false.
		if (supplier == null) {
			cancel(e, String.format(
					ResManager.loadKDString("%1$s“%2$s”不在该采购组织的使用范围内。", "ScPoImportPlugin_13", "scmc-sctm"),
					supplierPrefix, importValue), 0, 0);
			return false;
		}

		// SupplierHelper decides whether the supplier carries the function; a failure also cancels
		// at (0,0).
		boolean validResult = SupplierHelper.validBizFunction(supplier, function);
		if (!validResult) {
			cancel(e, String.format(
					ResManager.loadKDString("%1$s“%2$s”没有%3$s职能，不允许导入。", "ScPoImportPlugin_14", "scmc-sctm"),
					supplierPrefix, importValue, function.getName()), 0, 0);
		}

		return validResult;
	}

	private void cancel(BeforeImportDataEventArgs e, String message, int entryRow, int subEntryRow) {
		// Shared cancel path: flag cancel, record the message at (entry row, sub-row) and stop
		// afterImportData.
		e.setCancel(true);
		e.addCancelMessage(entryRow, subEntryRow, message);
		e.setFireAfterImportData(false);
	}

	private boolean existSubEntry(Object subEntry) {
		// Only a non-empty list counts as present; null or any other type counts as empty.
		if (subEntry instanceof List && !((List) subEntry).isEmpty()) {
			return true;
		}
		return false;
	}

	private List<Map<String, Object>> getEntry(Map<String, Object> sourceData) {
		// A missing or non-list billentry yields an empty list, so header-only imports skip the
		// row checks.
		Object obj = sourceData.get("billentry");
		if (obj instanceof List) {
			return (List<Map<String, Object>>) obj;
		}
		return Collections.emptyList();
	}
}
