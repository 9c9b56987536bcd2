/*
 * Drives an order bill's edit form: material rows in billentry each own component rows in
 * billentry_sub, and this plugin keeps the two in step as the user edits, imports or expands a
 * BOM. Field edits arrive in propertyChanged and fan out to recalculation helpers in ScPoHelper.
 * Confirm dialogs pass their context (row index, previous value) through custom values that
 * confirmCallBack parses back. Code that writes model values from inside a handler wraps the
 * writes in stopChange/startChange, a page-cache flag that makes propertyChanged ignore the events
 * those writes raise. Operations such as expandbom and payaccordsetting run twice: the first pass
 * asks for confirmation and cancels, and the confirmed pass re-invokes with an option flag that
 * skips the checks.
 */
package kd.scmc.sctm.formplugin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.StringJoiner;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.FieldProp;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.mpscmm.msbd.business.helper.AmountPlanContextHelper;
import kd.mpscmm.msbd.business.helper.AmountPlanHelper;
import kd.mpscmm.msbd.business.helper.OrgHelper;
import kd.mpscmm.msbd.business.helper.OwnerHelper;
import kd.mpscmm.msbd.business.helper.SCMCBomHelper;
import kd.mpscmm.msbd.common.context.CommonContext;
import kd.mpscmm.msbd.common.enums.BillStatusEnum;
import kd.mpscmm.msbd.common.enums.ChangeTypeEnum;
import kd.mpscmm.msbd.common.enums.DiscountTypeEnum;
import kd.mpscmm.msbd.common.enums.EnableStatusEnum;
import kd.mpscmm.msbd.common.pojo.SCMCBomEntryData;
import kd.mpscmm.msbd.common.pojo.SCMCBomExpandData;
import kd.mpscmm.msbd.common.utils.BigDecimalUtil;
import kd.mpscmm.msbd.common.utils.CommonUtils;
import kd.mpscmm.mspur.business.PoTplHelper;
import kd.mpscmm.mspur.business.PurTplHelper;
import kd.scmc.sctm.business.ScPoHelper;
import kd.scmc.sctm.business.WBSHelper;
import kd.scmc.sctm.common.enums.SubType;

/**
 * Listens to F7 list opening (filters and preconditions) and to F7 selection on the material
 * field, on top of the usual bill form events.
 */
public class ScPoEditPlugin extends AbstractBillPlugIn implements BeforeF7SelectListener, AfterF7SelectListener {

	/**
	 * Callback id for the dialog that confirms a feed-type change when component rows exist;
	 * handled by confirmCallBackChangeSubType.
	 */
	private static final String SUB_TYPE_CONFIRM = "subtype_confirm";

	/**
	 * Callback id for the dialog shown when the BOM of a row with component rows changes; handled
	 * by callBackChangeBom.
	 */
	private static final String BOM_CONFIRM = "bom_confirm";

	/**
	 * Toolbar item key of the add-row button on the component grid, checked in beforeItemClick.
	 */
	private static final String SUB_ADD_ROW_BTN = "addrow_sub";

	/**
	 * Upper bound on selected material rows for one BOM expansion; 100 rows pass, 101 are rejected
	 * in beforeExpandBom.
	 */
	private static final int MAX_EXPANDBOM_COUNT = 100;

	/**
	 * Entity number passed to the BOM expansion helper as the BOM source entity.
	 */
	private static final String ENTITY_SCBOM = "bd_scbom";

	/**
	 * Memo of whether an org id counts as an inventory org, so repeated row events query
	 * ScPoHelper.isInvOrg once per org for the life of this plugin instance.
	 */
	private final Map<Long, Boolean> isInvOrgCache = new HashMap<>(32);
	/**
	 * Memo of default owner per org id; 0L marks an org whose lookup found no owner so the lookup
	 * is not repeated (see getDefaultOwnerFromCache).
	 */
	private final Map<Long, Long> orgOwnerCache = new HashMap<>(32);

	@Override
	public void registerListener(EventObject e) {
		// Registering this plugin on the component toolbar is what routes its clicks to
		// beforeItemClick, where the add-row guard lives.
		Toolbar subToolbar = this.getControl("toolbar_sub");
		if (subToolbar != null) {
			subToolbar.addItemClickListener(this);
		}
		// Each listed control gets the same beforeF7Select handler, which switches on the field
		// key; controls absent from the form are skipped.
		registerBeforeF7SelectListener("subunit", "subwarehouse", "subowner", "bom", "entrysettleorg");
		BasedataEdit payCondition = this.getControl("paycondition");
		if (payCondition != null) {
			payCondition.addBeforeF7SelectListener(this);
		}
		BasedataEdit payDimension = this.getControl("paydimension");
		if (payDimension != null) {
			payDimension.addBeforeF7SelectListener(this);
		}
		// Only material needs afterF7Select, to reset the feed type on every row filled by a
		// multi-select.
		BasedataEdit materialEdit = this.getControl("material");
		if (materialEdit != null) {
			materialEdit.addAfterF7SelectListener(this);
		}
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		// Imported bills get their defaults in afterImportData instead, so new-data initialisation
		// is skipped here.
		if (this.isImport()) {
			return;
		}

		IDataModel model = this.getModel();
		DynamicObjectCollection entry = model.getEntryEntity("billentry");
		if (entry == null || entry.isEmpty()) {
			return;
		}

		/*
		 * 设置物料编码行： 投料方式 = 费用项目 时，投料方式默认为不投料 设置子单据体行：发料组织、货主类型、货主
		 */
		// 费用项目默认投料方式为不投料
		this.initSubType(entry);

		// 自管和外售模式需要设置发料组织，货主类型、货主
		DynamicObject org = (DynamicObject) model.getValue("org");
		// Delivery org and owner defaults are only filled when the header org is an inventory org;
		// otherwise component rows keep whatever they already have.
		if (!this.isInvOrg(org)) {
			return;
		}
		// Delivery org is filled first because initAllSubOwner derives each owner from the org,
		// not from the row.
		for (DynamicObject row : entry) {
			this.initAllSubDeliverOrg(row);
		}
		this.initAllSubOwner(IntStream.range(0, entry.size()).toArray());
	}

	/**
	 * Narrows the list opened by an F7 field, or cancels it with a tip when a prerequisite field
	 * on the same row is still empty; component fields read the current row of billentry_sub.
	 */
	@Override
	public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
		IDataModel model = this.getModel();
		String fieldKey = beforeF7SelectEvent.getProperty().getName();
		ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
		int subRowIndex = model.getEntryCurrentRowIndex("billentry_sub");
		switch (fieldKey) {
		case "paydimension":
			// 付款维度只能是付款比例
			QFilter dimStatus = new QFilter("status", "=", "C");
			dimStatus.and(new QFilter("enable", "=", "1"));
			dimStatus.and(new QFilter("ispay", "=", true));
			showParameter.getListFilterParameter().getQFilters().add(dimStatus);
			break;
		case "paycondition":
			// 付款条件维度必须为付款比例维度，或者为按单（recpaydim=0）
			QFilter qFilter = new QFilter("status", "=", "C");
			qFilter.and(new QFilter("enable", "=", "1"));
			QFilter withDim = new QFilter("recpaydim.ispay", "=", true);
			QFilter noDim = new QFilter("recpaydim", "=", 0L).and(new QFilter("orderbill", "=", true));
			showParameter.getListFilterParameter().getQFilters().add(qFilter.and(withDim.or(noDim)));
			break;
		case "subunit":
			DynamicObject subMaterial = (DynamicObject) model.getValue("submaterial", subRowIndex);
			if (subMaterial == null) {
				showTipNotification(ResManager.loadKDString("请选择组件编码。", "ScPoEditPlugin_0", "scmc-sctm"));
				beforeF7SelectEvent.setCancel(true);
				break;
			}
			// Units are limited by the component material and its base unit through the shared
			// purchase helper.
			showParameter.getListFilterParameter().getQFilters()
					.add(PoTplHelper.getUnitF7QFilter((Long) subMaterial.getPkValue(),
							(DynamicObject) model.getValue("subbaseunit", subRowIndex)));
			break;
		case "subwarehouse":
			DynamicObject subDeliverOrg = (DynamicObject) model.getValue("subdeliverorg", subRowIndex);
			// The warehouse list needs a delivery org on the row; without one the list is
			// cancelled.
			if (subDeliverOrg == null) {
				showTipNotification(ResManager.loadKDString("请选择发料组织。", "ScPoEditPlugin_1", "scmc-sctm"));
				beforeF7SelectEvent.setCancel(true);
			}
			break;
		case "subowner":
			String subOwnerType = (String) model.getValue("subownertype", subRowIndex);
			DynamicObject ownerDeliverOrg = (DynamicObject) model.getValue("subdeliverorg", subRowIndex);
			// The owner filter depends on the row's owner type and delivery org, with the page
			// cache handed to the helper.
			showParameter.getListFilterParameter().getQFilters()
					.add(OwnerHelper.getOwnerF7QFilter(subOwnerType, ownerDeliverOrg, this.getPageCache()));
			break;
		case "bom":
			// 获取物料明细当前行
			int entryIndex = this.getModel().getEntryCurrentRowIndex("billentry");
			// 获取物料编码行信息
			DynamicObject material = (DynamicObject) this.getModel().getValue("material", entryIndex);
			// 物料编码为空时不能选BOM
			if (material == null) {
				showTipNotification(ResManager.loadKDString("请选择“物料编码”。", "ScPoEditPlugin_7", "scmc-sctm"));
				beforeF7SelectEvent.setCancel(true);
				return;
			}
			// 设置物料编码过滤
			DynamicObject masterid = material.getDynamicObject("masterid");
			// BOMs are matched on the material's master id, not the material row id.
			QFilter materialFilter = new QFilter("material.id", "=", masterid.getPkValue());
			showParameter.getListFilterParameter().getQFilters().add(materialFilter);
			// 设置合并行可用
			showParameter.setCustomParam("ismergerows", true);
			break;
		case "entrysettleorg":
			this.beforeF7EntryOrgRelation(showParameter,
					(DynamicObject) this.getModel().getValue("org"), this.getPageCache());
			break;
		}

	}

	/**
	 * Limits the settle-org list for entry rows to orgs related to the header org; when the
	 * relation lookup yields nothing, any accounting org is offered instead.
	 */
	private void beforeF7EntryOrgRelation(ListShowParameter showParameter, DynamicObject org, IPageCache pageCache) {
		if (org != null) {
			Long orgId = (Long) org.getPkValue();
			Map<String, Object> orgRelation = OrgHelper.getOrgRelation(orgId, "02", "10", "toorg");
			List<Long> orgIds = new ArrayList<>(16);
			if (orgRelation != null && orgRelation.get("orgId") != null) {
				orgIds = (List<Long>) orgRelation.get("orgId");
			}
			QFilter filter;
			if (orgIds == null || orgIds.isEmpty()) {
				filter = new QFilter("fisaccounting", "=", true);
			} else {
				// 需要包含归属财务组织
				Long accountOrg = this.getSettleOrg(pageCache, orgId);
				if (!orgIds.contains(accountOrg)) {
					orgIds.add(accountOrg);
				}
				filter = new QFilter("id", "in", orgIds);
			}
			showParameter.getListFilterParameter().getQFilters().add(filter);
			Map<String, Object> customParams = showParameter.getCustomParams();
			// The generic orgRelation parameter is dropped so only the filter built here restricts
			// the list.
			customParams.remove("orgRelation");
		}
	}

	/**
	 * 获取归属财务组织（没配置则返回null）
	 */
	private Long getSettleOrg(IPageCache pageCache, Long orgId) {
		if (orgId != null) {
			String cacheKey = orgId + "&settleorg";
			String settleOrgCache = pageCache.get(cacheKey);
			if (settleOrgCache != null) {
				// A present but blank entry is the cached "none" marker, distinct from a missing
				// entry.
				if (StringUtils.isNotBlank(settleOrgCache)) {
					return Long.valueOf(settleOrgCache);
				} else {
					return null;
				}
			}
			// 获取财务组织
			Map<String, Object> map = OrgHelper.getCompanyByOrg(orgId, false, true);
			if (map != null && map.get("id") != null) {
				Long settleOrgId = (Long) map.get("id");
				pageCache.put(cacheKey, settleOrgId.toString());
				return settleOrgId;
			} else {
				pageCache.put(cacheKey, "");
				return null;
			}

		}
		return null;
	}

	/**
	 * Each real change (old and new value differ per CommonUtils) in the change set is dispatched
	 * by field name; rowIndex is the billentry row for material fields and the billentry_sub row
	 * for component fields.
	 */
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		String name = e.getProperty().getName();
		ChangeData[] changeSet = e.getChangeSet();

		// Set by stopChange around programmatic writes; while "true" every change event is ignored
		// so those writes do not trigger this handler again.
		String stopChange = this.getPageCache().get("stopChange");
		if ("true".equals(stopChange)) {
			return;
		}

		for (ChangeData changeData : changeSet) {
			Object newValue = changeData.getNewValue();
			Object oldValue = changeData.getOldValue();
			int rowIndex = changeData.getRowIndex();
			if (!CommonUtils.isRealChanged(oldValue, newValue)) {
				continue;
			}
			switch (name) {
			case "paycondition":
				this.changePayCondition(newValue);
				break;
			case "qty":
				this.changeQty(rowIndex);
				break;
			case "unit":
				this.changeUnit(rowIndex);
				break;
			case "wbs":
				WBSHelper.changeProjectWithWBS(newValue, rowIndex, this.getView(), "project");
				break;
			case "project":
				if (WBSHelper.isWbsTriggeredProjectChange(this.getView())) {
					break;
				}
				WBSHelper.clearWBS(rowIndex, this.getView(), "wbs");
				break;
			case "subtype":
				this.changeSubType((String) oldValue, (String) newValue, rowIndex);
				break;
			case "submaterial":
				this.changeSubMaterial((DynamicObject) newValue, rowIndex);
				break;
			case "subqty":
				// Quantity tolerance bounds are recalculated from the new quantity before the base
				// quantity, then both sets of fields are refreshed on the row.
				this.batchUpdateView(ScPoHelper.updateSubQtyUpDown(this.getSubEntryRow(rowIndex), false), rowIndex);
				this.calcSubBaseQty(rowIndex);
				break;
			case "subunit":
				this.calcSubBaseQty(rowIndex);
				break;
			case "qtynumerator":
			case "qtydenominator":
			case "wasteformula":
			case "scraprate":
				// Any of the ratio, waste or scrap inputs changes the derived quantities of the
				// whole component row.
				this.calcSubEntryRow(rowIndex);
				break;
			case "iscontrolsubqty":
				this.clearSubRateUpDown((Boolean) newValue, rowIndex);
				break;
			case "subrateup":
				this.batchUpdateView(ScPoHelper.updateSubQtyUpDownByRate(this.getSubEntryRow(rowIndex), true), rowIndex);
				break;
			case "subratedown":
				this.batchUpdateView(ScPoHelper.updateSubQtyUpDownByRate(this.getSubEntryRow(rowIndex), false),
						rowIndex);
				break;
			case "subdeliverorg":
				this.initSubOwner((DynamicObject) newValue, rowIndex);
				break;
			case "material":
				// A new material resets the feed type to its line-type default and drops the BOM
				// and all component rows; the writes are silenced so changeSubType and changeBom
				// do not open their dialogs.
				String defValue = this.getDefaultSubType((DynamicObject) this.getModel().getValue("linetype", rowIndex));
				this.stopChange();
				this.getModel().setValue("subtype", defValue, rowIndex);
				this.getModel().setValue("bom", null, rowIndex);
				this.clearSubEntry(rowIndex);
				this.startChange();
				break;
			case "bom":
				this.changeBom(oldValue, newValue, rowIndex);
				break;
			case "istax":
				// Tax-amount editability follows the tax flag before any recalculation.
				this.setTaxAmountEnable();
				if (PurTplHelper.isBackCalculate(this.getModel())) {
					// Returning here ends processing of the remaining change-set entries as well,
					// not only this one.
					return;
				}
				// 获取最新一次切换后的值
				Boolean istax = (Boolean) newValue;
				if (this.checkDiscount(istax)) {
					PurTplHelper.setEnableByInputAmount(this.getView());
					PurTplHelper.calBillAllAmount(this.getView(), this.getModel().getDataEntity(true));
				}
				break;
			case "taxamount":
				// The ispresent page-cache flag suppresses tax-amount handling entirely and, like
				// istax, exits the whole loop.
				if ("true".equals(this.getPageCache().get("ispresent"))) {
					return;
				}
				DynamicObject bill = this.getModel().getDataEntity(true);
				if (oldValue == null) {
					oldValue = BigDecimal.ZERO;
				}
				// An out-of-range tax amount is reverted and reported inside checkChangeTaxAmount,
				// in which case no back-calculation happens.
				if (!this.checkChangeTaxAmount(oldValue, rowIndex)) {
					break;
				}
				ScPoHelper.backCalculationByTaxAmount(bill, new int[] { rowIndex });
				// The header total is adjusted by the difference only, not re-summed; see
				// calTotalTaxAmount.
				this.calTotalTaxAmount((BigDecimal) newValue, (BigDecimal) oldValue, bill);
				this.getView().updateView("billentry", rowIndex);
				this.getView().updateView("totalamount");
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Asks before a BOM change wipes existing component rows; the old BOM id and the row travel in
	 * the dialog's custom value so a "No" can restore the old BOM.
	 */
	private void changeBom(Object oldValue, Object newValue, int rowIndex) {
		// BOM变化时，若“发料组件且发料”有记录时，进行二次确认
		if (!this.existSubEntry(rowIndex) || (oldValue == null && newValue == null)) {
			return;
		}
		ConfirmCallBackListener listener = new ConfirmCallBackListener(BOM_CONFIRM, this);
		// 记录BOM变化时的前值和行
		Map<String, String> customParam = new HashMap<>(2);
		// The old value may arrive as a loaded object or as a bare id; an empty old BOM is
		// recorded as 0, which callBackChangeBom writes back on "No".
		Long oldValueId = oldValue == null ? Long.valueOf(0L)
				: oldValue instanceof DynamicObject ? (Long) ((DynamicObject) oldValue).getPkValue() : (Long) oldValue;
		customParam.put("bomoldvalue", String.valueOf(oldValueId));
		customParam.put("rowindex", String.valueOf(rowIndex));
		getView().showConfirm(
				ResManager.loadKDString("修改或删除BOM编码，将清除当前发料明细信息，是否确认操作？", "ScPoEditPlugin_8", "scmc-sctm"), "",
				MessageBoxOptions.YesNo, ConfirmTypes.Default, listener, null, SerializationUtils.toJsonString(customParam));
	}

	/**
	 * Guards the component add-row button: exactly one material row must be selected, and that row
	 * must not have the not-input feed type.
	 */
	@Override
	public void beforeItemClick(BeforeItemClickEvent evt) {
		String itemKey = evt.getItemKey();
		if (SUB_ADD_ROW_BTN.equals(itemKey)) {
			EntryGrid entryGrid = this.getControl("billentry");
			int[] selectRows = entryGrid.getSelectRows();
			if (selectRows == null || selectRows.length != 1) {
				showTipNotification(ResManager.loadKDString("请选择一行物料。", "ScPoEditPlugin_2", "scmc-sctm"));
				evt.setCancel(true);
			} else {
				if (this.isLockSubEntry(selectRows[0])) {
					showTipNotification(
							ResManager.loadKDString("投料方式为不投料，发料明细不能增行。", "ScPoEditPlugin_3", "scmc-sctm"));
					evt.setCancel(true);
				}
			}
		}
	}

	/**
	 * New component rows get delivery org and owner defaults; new material rows (which may already
	 * carry component rows) have those defaults filled on all their component rows, when the
	 * header org is an inventory org.
	 */
	@Override
	public void afterAddRow(AfterAddRowEventArgs e) {
		String entryName = e.getEntryProp().getName();
		RowDataEntity[] addRowEntities = e.getRowDataEntities();
		if ("billentry_sub".equals(entryName)) {
			// 初始化行信息
			this.initSubEntryRow(addRowEntities);
		} else if ("billentry".equals(entryName)) {
			// 子单据体发料组织、货主发生联动
			if (!this.isInvOrg((DynamicObject) this.getModel().getValue("org"))) {
				return;
			}
			// Row indexes are collected because initAllSubOwner works through the model by index
			// while delivery org is set directly on the row objects.
			int[] rowIndexes = new int[addRowEntities.length];
			for (int i = 0; i < addRowEntities.length; i++) {
				RowDataEntity rowEntity = addRowEntities[i];
				this.initAllSubDeliverOrg(rowEntity.getDataEntity());
				rowIndexes[i] = rowEntity.getRowIndex();
			}
			this.initAllSubOwner(rowIndexes);
		}
	}

	/**
	 * A multi-select on material fills consecutive rows starting at the current row, so the loop
	 * resets the feed type on rows currentRowIndex up to currentRowIndex plus the selection count
	 * minus one.
	 */
	@Override
	public void afterF7Select(AfterF7SelectEvent e) {
		IDataModel model = this.getModel();
		Control source = (Control) e.getSource();
		String key = source.getKey();
		if ("material".equals(key)) {
			// 投料方式重置为默认值
			int currentRowIndex = e.getCurrentRowIndex();
			ListSelectedRowCollection listSelectedRowCollection = e.getListSelectedRowCollection();

			// The default is taken once from the current row's line type and applied to every
			// filled row.
			String defValue = this
					.getDefaultSubType((DynamicObject) model.getValue("linetype", currentRowIndex));
			this.stopChange();
			for (int i = 0; i < listSelectedRowCollection.size(); i++) {
				model.setValue("subtype", defValue, i + currentRowIndex);
				// Component rows are cleared only when the default is not-input.
				if (SubType.isNotInput(defValue)) {
					this.clearSubEntry(i + currentRowIndex);
				}
			}
			this.startChange();
		}
	}

	/**
	 * Routes every confirm dialog result back by callback id; each branch handles both answers or
	 * only "Yes" as noted.
	 */
	@Override
	public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
		MessageBoxResult result = messageBoxClosedEvent.getResult();
		switch (messageBoxClosedEvent.getCallBackId()) {
		case SUB_TYPE_CONFIRM:
			this.confirmCallBackChangeSubType(messageBoxClosedEvent);
			break;
		case "callback_linetype":
			if (MessageBoxResult.Yes.equals(result)) {
				// The custom value is a JSON map whose linetype_rowindex entry names the material
				// row to reset.
				Map<String, String> params = SerializationUtils.fromJsonString(messageBoxClosedEvent.getCustomVaule(),
						Map.class);
				if (params == null || params.isEmpty()) {
					return;
				}
				int rowIndex = Integer.parseInt(params.get("linetype_rowindex"));
				IDataModel model = this.getModel();
				String defaultSubType = this
						.getDefaultSubType((DynamicObject) model.getValue("linetype", rowIndex));
				this.stopChange();
				model.setValue("subtype", defaultSubType, rowIndex);
				if (SubType.isNotInput(defaultSubType)) {
					this.clearSubEntry(rowIndex);
				}
				this.startChange();
			}
			break;
		case "payaccordsetting":
			if (messageBoxClosedEvent.getResult().equals(MessageBoxResult.Yes)) {
				// Re-invoking with payaccordsetting=true makes beforeChangePrePaySetting skip its
				// confirmation on the second pass.
				OperateOption option = OperateOption.create();
				option.setVariableValue("payaccordsetting", "true");
				this.getView().invokeOperation("payaccordsetting", option);
			}
			break;
		case "expandbom":
			if (messageBoxClosedEvent.getResult().equals(MessageBoxResult.Yes)) {
				int[] selectRows = ((EntryGrid) this.getControl("billentry")).getSelectRows();
				// 重新按BOM展开时，先清空行的发料明细，重新生成数据
				for (int i = 0; i < selectRows.length; i++) {
					this.clearSubEntry(selectRows[i]);
				}
				OperateOption option = OperateOption.create();
				// The expandbom=true option makes beforeExpandBom skip all its checks on the
				// re-invoked operation.
				option.setVariableValue("expandbom", "true");
				this.getView().invokeOperation("expandbom", option);
			}
			break;
		case BOM_CONFIRM:
			this.callBackChangeBom(messageBoxClosedEvent);
			break;
		default:
			break;
		}
	}

	/**
	 * Custom value format is "<old feed type>,<row index>"; splitting at the last comma means an
	 * empty old value such as ",2" yields "" and row 2.
	 */
	private void confirmCallBackChangeSubType(MessageBoxClosedEvent messageBoxClosedEvent) {
		MessageBoxResult result = messageBoxClosedEvent.getResult();
		String param = messageBoxClosedEvent.getCustomVaule();
		// 获取变更的物料明细行号及投料方式前值
		int splitIndex = param.lastIndexOf(',');
		int rowIndex = Integer.parseInt(param.substring(splitIndex + 1));
		String oldValue = param.substring(0, splitIndex);

		String subType = (String) this.getModel().getValue("subtype", rowIndex);
		DynamicObject bom = (DynamicObject) this.getModel().getValue("bom", rowIndex);
		// On "Yes" the BOM is set to the default or cleared to match the new type, then the
		// component rows are cleared; on "No" the feed type is put back silently.
		if (MessageBoxResult.Yes.equals(result)) {
			this.stopChange();
			if (SubType.BOM.getValue().equals(subType)) {
				this.setDefBom(rowIndex, subType);// 投料方式是按BOM的时候，需要设置默认BOM
			} else {
				this.getModel().setValue("bom", null, rowIndex);// 若投料方式修改为其他要清除BOM信息
			}
			this.startChange();
			// Clearing happens after startChange because it changes no field watched by
			// propertyChanged.
			this.clearSubEntry(rowIndex);
		} else {
			IDataModel model = this.getModel();
			this.stopChange();
			model.setValue("subtype", oldValue, rowIndex);
			this.startChange();
		}
	}

	/**
	 * Reads the bomoldvalue and rowindex entries written by changeBom; a missing, blank or
	 * incomplete custom value ends the callback without doing anything.
	 */
	private void callBackChangeBom(MessageBoxClosedEvent messageBoxClosedEvent) {
		String customVaule = messageBoxClosedEvent.getCustomVaule();
		if (customVaule == null || StringUtils.isBlank(customVaule)) {
			return;
		}
		Map<String, String> param = SerializationUtils.fromJsonString(customVaule, Map.class);
		if (param == null || param.isEmpty()) {
			return;
		}
		final String bomOldValueKey = "bomoldvalue";
		final String rowKey = "rowindex";
		Long bomoldvalue = param.get(bomOldValueKey) == null ? null : Long.parseLong(param.get(bomOldValueKey));
		Integer rowindex = param.get(rowKey) == null ? null : Integer.parseInt(param.get(rowKey));
		if (bomoldvalue == null || rowindex == null) {
			return;
		}
		// "Yes" keeps the new BOM and removes the component rows; otherwise the old BOM id is
		// written back silently so changeBom is not triggered again.
		if (messageBoxClosedEvent.getResult().compareTo(MessageBoxResult.Yes) == 0) {
			// 清空发料明细
			this.clearSubEntry(rowindex);
		} else {
			this.stopChange();
			// 修改前的Bom
			this.getModel().setValue("bom", bomoldvalue, rowindex);
			this.startChange();
		}
	}

	/**
	 * Pre-operation hooks: validation and confirmation for expandbom and payaccordsetting, and
	 * collection of selected row ids for the two push-style operations.
	 */
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		String key = ((AbstractOperate) args.getSource()).getOperateKey();
		switch (key) {
		case "showsublist":
			// 弹窗子项跟踪下推单据
			this.beforeShowSubList(args);
			break;
		case "subdeliver":
			// 下推委外领料的发料组织
			this.prepareSubListIds(args, false);
			break;
		case "payaccordsetting":
			this.beforeChangePrePaySetting(args);
			break;
		case "expandbom":
			this.beforeExpandBom(args);
			break;
		}
	}

	/**
	 * Validates an expansion request in order: order date present, at least one and at most 100
	 * selected rows, every selected row typed BOM with a BOM set; the first failure cancels with a
	 * tip.
	 */
	private void beforeExpandBom(BeforeDoOperationEventArgs args) {
		FormOperate operate = (FormOperate) args.getSource();
		// 获取操作参数
		OperateOption option = operate.getOption();
		// 提示确认展开后不做此校验
		if ("true".equals(option.getVariableValue("expandbom", ""))) {
			return;
		}
		// 展开时，“订单日期”如果为空，提示：请选择订单日期。，停止后续操作
		Date bizTime = (Date) this.getModel().getValue( "biztime");
		if (bizTime == null) {
			this.showTipNotification(ResManager.loadKDString("请选择订单日期。", "ScPoEditPlugin_9", "scmc-sctm"));
			args.setCancel(true);
			return;
		}
		// 按BOM展开时，若未选中数据，提示：请选择要执行的数据。停止后续操作
		int[] selectRows = ((EntryGrid) this.getControl("billentry")).getSelectRows();
		if (selectRows == null || selectRows.length == 0) {
			this.showTipNotification(
					ResManager.loadKDString("请选择要执行的数据。", "ScPoEditPlugin_10", "scmc-sctm"));
			args.setCancel(true);
			return;
		}
		// 按BOM展开时，若选中行数据超过100行，提示：最多支持100行物料明细行展开，请修改。
		if (selectRows.length > MAX_EXPANDBOM_COUNT) {
			this.showTipNotification(ResManager.loadKDString("最多支持100行物料明细行展开，请修改。", "ScPoEditPlugin_11", "scmc-sctm"));
			args.setCancel(true);
			return;
		}
		// 按BOM展开时，若选中行的投料方式不是BOM或者投料方式不存在，提示，停止后续操作；否则，进行BOM编码检查
		for (int i = 0; i < selectRows.length; i++) {
			String subType = (String) this.getModel().getValue("subtype", selectRows[i]);
			if (StringUtils.isBlank(subType) || !SubType.BOM.getValue().equals(subType)) {
				// Rows are reported one-based, so selected index 4 appears as row 5.
				this.showTipNotification(String.format(ResManager.loadKDString(
						"物料明细第%1$s行投料方式不是BOM，无法按BOM展开，请修改投料方式。", "ScPoEditPlugin_23", "scmc-sctm"), selectRows[i] + 1));
				args.setCancel(true);
				return;
			}
			// 检查BOM编码是否为空，为空时，提示：物料明细第%1$s行，请录入“BOM编码”。停止后续操作
			Object bom = this.getModel().getValue("bom", selectRows[i]);
			if (bom == null) {
				this.showTipNotification(String.format(
						ResManager.loadKDString("物料明细第%1$s行，请录入“BOM编码”。", "ScPoEditPlugin_12", "scmc-sctm"),
						selectRows[i] + 1));
				args.setCancel(true);
				return;
			}
		}
		// 选择行的发料明细若存在非空的数据行，按BOM展开时，弹框提示：按BOM展开将重新生成发料明细，是否确认操作？
		for (int i = 0; i < selectRows.length; i++) {
			if (this.existSubEntry(selectRows[i])) {
				ConfirmCallBackListener listener = new ConfirmCallBackListener("expandbom", this);
				this.getView().showConfirm(ResManager.loadKDString("按BOM展开将重新生成发料明细，是否确认操作？",
						"ScPoEditPlugin_13", "scmc-sctm"),
						MessageBoxOptions.YesNo, ConfirmTypes.Default, listener);
				args.setCancel(true);
				return;
			}
		}

	}

	/**
	 * Runs after a successful expandbom: expands each eligible selected row one level for the
	 * header org, filters the results by date and material validity, fills component rows, then
	 * reports errors or success.
	 */
	private void afterExpandBom() {
		int[] selectRows = ((EntryGrid) this.getControl("billentry")).getSelectRows();
		if (selectRows == null || selectRows.length == 0) {
			return;
		}
		DynamicObject org = (DynamicObject) this.getModel().getValue("org");
		if (org == null) {
			return;
		}
		Date bizTime = (Date) this.getModel().getValue("biztime");
		// 一级展开
		Map<String, Object> parameters = new HashMap<>();
		// One expansion level only, for the header org, with these three custom entry fields
		// requested so fillSubEntry can copy them into waste formula, aux property and scrap rate.
		parameters.put("expandLevel", 1);
		parameters.put("expandOrgId", (Long) org.getPkValue());
		// 组装展开接口需要的自定义字段
		ArrayList<String> keys = new ArrayList<>(10);
		Collections.addAll(keys, "auxpty", "lossformula", "varlossrate");
		parameters.put("customEntryFields", keys);
		List<String> errorMsgList = new ArrayList<>(10);
		Map<Integer, SCMCBomExpandData> bomExpandDataMap = new HashMap<>(selectRows.length);
		// 遍历每一行进行展开
		for (int rowIndex : selectRows) {
			// 投料方式为“BOM”且BOM编码字段值不为空的记录行，需展开
			String subType = (String) this.getModel().getValue("subtype", rowIndex);
			DynamicObject bom = (DynamicObject) this.getModel().getValue("bom", rowIndex);
			if (StringUtils.isNotBlank(subType) && SubType.BOM.getValue().equals(subType) && bom != null) {
				BigDecimal baseQty = (BigDecimal) this.getModel().getValue("baseqty", rowIndex);
				baseQty = baseQty == null ? BigDecimal.ZERO : baseQty;
				// The parameter map is shared across rows and only parentQty changes per row; a
				// missing base quantity is sent as zero.
				parameters.put("parentQty", baseQty);
				// 根据BOM编码和基本数量展开
				SCMCBomExpandData bomExpandData = SCMCBomHelper.expandSCMCBOM((Long) bom.getPkValue(), ENTITY_SCBOM,
						parameters);
				// Rows whose expansion fails or leaves no valid components contribute an error and
				// are left out of the map.
				String errorMsg = validateAndFilterExpandData(bomExpandData, rowIndex, bizTime);
				if (StringUtils.isNotBlank(errorMsg)) {
					errorMsgList.add(errorMsg);
					continue;
				}
				// 返回成功的数据
				bomExpandDataMap.put(rowIndex, bomExpandData);
			}
		}
		// 说明 所有选中行都没有展开成功
		if (bomExpandDataMap == null || bomExpandDataMap.isEmpty()) {
			// 弹出错误 展开错误信息
			this.showErrorMsg(errorMsgList);
			return;
		}
		// 校验物料可用（是否包含采购组织已审核的可用物料）
		errorMsgList.addAll(this.validateAndFilterMaterial(bomExpandDataMap, org));
		// 说明 所有选中行都没有展开成功
		if (bomExpandDataMap == null || bomExpandDataMap.isEmpty()) {
			this.showErrorMsg(errorMsgList);
			return;
		}
		// 填充发料明细
		this.fillSubEntry(bomExpandDataMap);
		// 错误信息提示
		if (!errorMsgList.isEmpty()) {
			this.showErrorMsg(errorMsgList);
		} else {
			this.getView()
					.showSuccessNotification(ResManager.loadKDString("操作成功。", "ScPoEditPlugin_14", "scmc-sctm"));
		}
	}

	/**
	 * All messages go into one failure dialog, one per line.
	 */
	private void showErrorMsg(List<String> errorMsgList) {
		String errorDateRowMsg = String.join("\n", errorMsgList);

		String title = ResManager.loadKDString("按BOM展开存在失败", "ScPoEditPlugin_15", "scmc-sctm");
		this.getView().showConfirm(title, errorDateRowMsg, MessageBoxOptions.OK, ConfirmTypes.Fail, null);
	}

	/**
	 * Drops components whose material is not audited, enabled and usable by the org, adding one
	 * message per dropped component and removing rows left with no components; mutates the map in
	 * place.
	 */
	private List<String> validateAndFilterMaterial(Map<Integer, SCMCBomExpandData> bomExpandDataMap, DynamicObject org) {
		List<String> errorMsgs = new ArrayList<>(10);
		// 物料明细按BOM展开后，需要将不在($用户所在组织$)中的物料过滤掉,将物料过滤掉后，需要弹提示信息：物料明细($BOM物料明细的序号$)行，展开失败，组件编码“$组件编码$”不是当前采购组织已审核可用的物料。
		Set<Long> materialIds = new HashSet<>(10);
		bomExpandDataMap.values().forEach(expandData -> {
			if (expandData != null) {
				List<SCMCBomEntryData> entryDataList = expandData.getEntryDataList();
				if (entryDataList != null && !entryDataList.isEmpty()) {
					entryDataList.forEach(entry -> {
						Long entryMaterialId = entry.getEntryMaterialId();
						if (entryMaterialId != null) {
							materialIds.add(entryMaterialId);
						}
					});
				}
			}
		});
		// With no component material ids there is nothing to check and no error.
		if (materialIds.isEmpty()) {
			return errorMsgs;
		}
		// 查询数据 物料是否存在 且可用
		QFilter idFilter = new QFilter("id", "in", materialIds);
		QFilter statusFilter = new QFilter("status", "=", BillStatusEnum.AUDIT.getValue());
		QFilter enableFilter = new QFilter("enable", "=", EnableStatusEnum.ENABLE.getValue());
		QFilter useOrgFilter = BaseDataServiceHelper.getBaseDataFilter("bd_material", (Long) org.getPkValue());
		Map<Object, DynamicObject> load = BusinessDataServiceHelper.loadFromCache("bd_material", "id",
				new QFilter[] { idFilter, statusFilter, enableFilter, useOrgFilter });
		// 能查出来的数据是 可用的物料
		if (load == null || load.isEmpty()) {
			errorMsgs.add(ResManager.loadKDString("物料明细按BOM展开失败，BOM维护的组件编码均不是当前采购组织已审核可用的物料。",
					"ScPoEditPlugin_17", "scmc-sctm"));
			bomExpandDataMap.clear();
			return errorMsgs;
		}
		// 可用的物料 从materialIds 去掉
		if (!load.keySet().isEmpty()) {
			// After this, materialIds holds only the unusable ids; if none remain, every component
			// is valid.
			materialIds.removeAll(load.keySet());
		}
		if (materialIds.isEmpty()) {
			return errorMsgs;
		}
		Iterator<Map.Entry<Integer, SCMCBomExpandData>> bomsiterator = bomExpandDataMap.entrySet().iterator();
		while (bomsiterator.hasNext()) {
			Map.Entry<Integer, SCMCBomExpandData> bomExpandData = bomsiterator.next();

			Integer index = bomExpandData.getKey();
			SCMCBomExpandData expandData = bomExpandData.getValue();
			List<SCMCBomEntryData> entryDataList = expandData.getEntryDataList();

			Iterator<SCMCBomEntryData> iterator = entryDataList.iterator();
			while (iterator.hasNext()) {
				SCMCBomEntryData entryData = iterator.next();
				Long entryMaterialId = entryData.getEntryMaterialId();
				String entryMaterialNumber = entryData.getEntryMaterialNumber();
				// 物料明细($BOM物料明细的序号$)行，展开失败，组件编码“$组件编码$”不是当前采购组织已审核可用的物料。
				if (entryMaterialId != null && materialIds.contains(entryMaterialId)) {
					errorMsgs.add(String.format(
							ResManager.loadKDString("物料明细第%1$s行，展开失败，组件编码“%2$s”不是当前采购组织已审核可用的物料。",
									"ScPoEditPlugin_16", "scmc-sctm"),
							index + 1, entryMaterialNumber));
					iterator.remove();
				}
			}
			// 清空之后没有组件了，移除这一行
			if (entryDataList.isEmpty()) {
				bomsiterator.remove();
			}
		}
		return errorMsgs;
	}

	/**
	 * Returns an error message for a row, or null when at least one usable component remains;
	 * trims the expansion result's component list in place.
	 */
	private String validateAndFilterExpandData(SCMCBomExpandData bomExpandData, int rowIndex, Date bizTime) {
		// 展开没有成功 返回错误结果
		if (!"SUCCESS".equals(bomExpandData.getResultStatus())) {
			return String.format(ResManager.loadKDString("物料明细第%1$s行，按BOM展开失败，%2$s", "ScPoEditPlugin_18", "scmc-sctm"), rowIndex + 1, bomExpandData.getResultMsg());
		}
		List<SCMCBomEntryData> entryDataList = bomExpandData.getEntryDataList();
		// 返回的数据集是空 记录 报错
		if (entryDataList == null || entryDataList.isEmpty()) {
			return String.format(
					ResManager.loadKDString("物料明细第%1$s行，按BOM展开失败，BOM维护异常。", "ScPoEditPlugin_19", "scmc-sctm"),
					rowIndex + 1);
		}
		Iterator<SCMCBomEntryData> iterator = entryDataList.iterator();
		while (iterator.hasNext()) {
			SCMCBomEntryData entryData = iterator.next();
			// 空的组件编码 过滤
			if (entryData == null) {
				iterator.remove();
				continue;
			}
			// 校验 订单日期在 有效期范围内 BOM有效截止时间>=订单日期>= BOM有效开始时间
			Date entryInvalidDate = entryData.getEntryInvalidDate();
			Date entryValidDate = entryData.getEntryValidDate();
			// Components without both validity dates are dropped silently.
			if (entryInvalidDate == null || entryValidDate == null) {
				iterator.remove();
				continue;
			}
			// The order date must lie within the validity range, both ends inclusive: valid from
			// the 1st to the 31st accepts both the 1st and the 31st.
			if (bizTime.compareTo(entryValidDate) < 0 || bizTime.compareTo(entryInvalidDate) > 0) {
				iterator.remove();
				continue;
			}
			Long entryMaterialId = entryData.getEntryMaterialId();
			// 如果组件编码为空，至少过滤掉，过滤掉后，返回的数据行没有组件编码，不产生错误提示
			if (entryMaterialId == null || entryMaterialId.compareTo(0L) == 0) {
				iterator.remove();
				continue;
			}
		}
		// An empty list at this point is reported as an order date outside the validity range,
		// even when components were dropped for other reasons.
		if (entryDataList.isEmpty()) {
			return String.format(
					ResManager.loadKDString("物料明细第%1$s行展开失败，“订单日期”不在BOM组件有效期范围内。", "ScPoEditPlugin_20", "scmc-sctm"),
					rowIndex + 1);
		}
		return null;
	}

	/**
	 * Adds one component row per expanded component directly to the data entity, then loads
	 * referenced objects and runs the row-level recalculations through ScPoHelper before
	 * refreshing the grid.
	 */
	private void fillSubEntry(Map<Integer, SCMCBomExpandData> bomExpandDataMap) {
		DynamicObject dataEntity = this.getModel().getDataEntity(true);
		DynamicObjectCollection billentrys = dataEntity.getDynamicObjectCollection("billentry");
		// 填充发料明细的默认值 货主类型 发料日期 发料组织 货主
		FieldProp ownertype = (FieldProp) this.getModel().getProperty("subownertype");
		Object ownertypeDefValue = ownertype.getDefValue();
		Date delDateDefValue = TimeServiceHelper.today();
		DynamicObject org = (DynamicObject) this.getModel().getValue("org");
		// Owner and delivery org default to id 0 unless the header org is an inventory org, in
		// which case the org itself and its cached default owner are used.
		Long defaultOwner = 0L;
		Long defaultDelOrg = 0L;
		if (this.isInvOrg(org)) {
			defaultOwner = getDefaultOwnerFromCache((Long) org.getPkValue());
			defaultDelOrg = (Long) org.getPkValue();
		}
		int currentRowIndex = 0;
		IDataEntityType subEntityType = null;
		// 记录展开成功的行 用于后续逻辑执行
		List<Integer> fillRowIndexs = new ArrayList<>(10);
		for (Map.Entry<Integer, SCMCBomExpandData> bomData : bomExpandDataMap.entrySet()) {
			Integer rowIndex = bomData.getKey();
			currentRowIndex = rowIndex;
			SCMCBomExpandData expandData = bomData.getValue();
			if (expandData == null) {
				continue;
			}
			List<SCMCBomEntryData> entryDataList = expandData.getEntryDataList();
			if (entryDataList == null || entryDataList.isEmpty()) {
				continue;
			}
			// 子单据体添加行数据
			DynamicObject matEntry = billentrys.get(rowIndex);
			if (subEntityType == null) {
				subEntityType = matEntry.getDataEntityType();
			}
			DynamicObjectCollection subEntrys = matEntry.getDynamicObjectCollection("billentry_sub");
			for (int i = 0; i < entryDataList.size(); i++) {
				SCMCBomEntryData bomEntryData = entryDataList.get(i);
				if (bomEntryData == null) {
					continue;
				}
				Long entryMaterialId = bomEntryData.getEntryMaterialId();
				Long entryUnitId = bomEntryData.getEntryUnitId();
				BigDecimal qty = bomEntryData.getQty();
				BigDecimal entryQtyDenominator = bomEntryData.getEntryQtyDenominator();
				BigDecimal entryQtyNumerator = bomEntryData.getEntryQtyNumerator();
				String entryQtyType = bomEntryData.getEntryQtyType();
				DynamicObject newSubEntry = subEntrys.addNew();
				// Sequence numbers restart at 1 per material row, following the component order
				// returned by the expansion.
				newSubEntry.set("seq", i + 1);
				newSubEntry.set("submaterial_id", entryMaterialId);
				newSubEntry.set("subbaseunit_id", entryUnitId);
				// Entry unit is used as both base and issue unit; conversions happen later in
				// updateAllSubEntry.
				newSubEntry.set("subunit_id", entryUnitId);
				newSubEntry.set("qtynumerator", entryQtyNumerator);
				newSubEntry.set("qtydenominator", entryQtyDenominator);
				newSubEntry.set("qtytype", entryQtyType);
				newSubEntry.set("subownertype", ownertypeDefValue);
				newSubEntry.set("subdeliverdate", delDateDefValue);
				newSubEntry.set("subdeliverorg_id", defaultDelOrg);
				newSubEntry.set("subowner_id", defaultOwner);
				// 填充BOM展开返回的自定义字段
				Map<String, Object> custParam = bomEntryData.getCustParam();
				if (custParam != null) {
					newSubEntry.set("wasteformula", custParam.get("lossformula"));
					newSubEntry.set("subauxpty", custParam.get("auxpty"));
					newSubEntry.set("scraprate", custParam.get("varlossrate"));
				}
				// 记录成功填充行数据
				fillRowIndexs.add(rowIndex);
			}
		}
		// 触发基础资料 描述等字段ID转对象
		BusinessDataServiceHelper.loadRefence(new Object[] { this.getModel().getDataEntity(true) },
				this.getModel().getDataEntityType());
		// 触发字段值 联动逻辑
		for (int i = 0; i < fillRowIndexs.size(); i++) {
			Integer rowIndex = fillRowIndexs.get(i);
			DynamicObject matEntry = billentrys.get(rowIndex);
			ScPoHelper.updateAllSubEntry(matEntry);
			// 刷新发料分组数量
			this.updateSubDelGroupQty(matEntry, rowIndex);
		}
		getView().updateView("billentry_sub");
	}

	/**
	 * Requires a saved, unmodified bill; on the first pass shows a message that depends on the
	 * current overpay flag and cancels, leaving the real run to the confirmed re-invocation.
	 */
	private void beforeChangePrePaySetting(BeforeDoOperationEventArgs e) {
		FormOperate operate = (FormOperate) e.getSource();
		// 获取操作参数
		OperateOption option = operate.getOption();
		// 判断单据是否已保存
		DynamicObject bill = this.getModel().getDataEntity();
		Object pkValue = bill.getPkValue();
		boolean isFromDataBase = bill.getDataEntityState().getFromDatabase();
		boolean dataChanged = this.getModel().getDataChanged();
		// A null or 0 primary key, a bill not loaded from the database, or unsaved edits all block
		// the operation.
		if (pkValue == null || pkValue.equals(0L) || !isFromDataBase || dataChanged) {
			e.setCancel(true);
			this.getView().showTipNotification(ResManager.loadKDString("请保存或刷新单据。", "ScPoEditPlugin_24", "scmc-sctm"));
			return;
		}
		// 如果“付款协议信息”参数值不为true，就提示信息
		if (!"true".equals(option.getVariableValue("payaccordsetting", ""))) {
			boolean isOverPay = (boolean) this.getModel().getValue("isallowoverpay");
			String billNo = (String) this.getModel().getValue("billno");
			String msg;
			if (isOverPay) {
				msg = String.format(ResManager.loadKDString(
						"单据（编号：%1$s）的“允许超额付款”由“是”更改为“否”后，将严格控制付款金额不允许超过单据价税合计，是否继续？", "ScPoEditPlugin_5",
						"scmc-sctm"), billNo);
			} else {
				msg = String.format(ResManager.loadKDString(
						"单据（编号：%1$s）的“允许超额付款”由“否”更改为“是”后，将允许付款金额超过单据价税合计，是否继续？", "ScPoEditPlugin_6",
						"scmc-sctm"), billNo);
			}
			ConfirmCallBackListener listener = new ConfirmCallBackListener("payaccordsetting", this);
			this.getView().showConfirm(msg, MessageBoxOptions.YesNo, ConfirmTypes.Default, listener);
			// 取消原操作
			e.setCancel(true);
		}
	}

	/**
	 * Post-operation handling: refresh entries after a failed submit, open result forms for the
	 * push-style operations, run the BOM expansion, and reload after the payment setting changes.
	 */
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		String key = ((AbstractOperate) args.getSource()).getOperateKey();
		OperationResult operationResult = args.getOperationResult();
		switch (key) {
		case "submit":
			boolean isSuccess = operationResult.isSuccess();
			if (!isSuccess) {
				this.getView().updateView("billentry");
			}
			break;
		case "showsublist":
			if (operationResult.isSuccess()) {
				// The show parameter may be null, in which case no form opens.
				Optional.ofNullable(ScPoHelper.getSubTrackDownShowParameter(args))
						.ifPresent(showParameter -> this.getView().showForm(showParameter));
			}
			break;
		case "subdeliver":
			if (operationResult.isSuccess()) {
				Optional.ofNullable(ScPoHelper.getImOutShowParameter(args))
						.ifPresent(showParameter -> this.getView().showForm(showParameter));
			}
			break;
		case "expandbom":
			if (operationResult.isSuccess()) {
				// The expansion is wrapped in a trace span named for this plugin and operation.
				try (TraceSpan span = Tracer.create("ScPoEditPlugin", "expandbom")) {
					this.afterExpandBom();
				}
			}
			break;
		case "payaccordsetting":
			this.getView().invokeOperation("refresh");
			break;
		}
	}

	@Override
	public void beforeImportData(BeforeImportDataEventArgs e) {
	}

	/**
	 * Applies defaults to imported material rows: rows without a feed type get the default and
	 * lose their components if that default is not-input; rows with one get delivery org, unit,
	 * owner and derived quantities on their component rows.
	 */
	@Override
	public void afterImportData(ImportDataEventArgs e) {
		IDataModel model = this.getModel();
		DynamicObjectCollection entry = model.getEntryEntity("billentry");
		if (entry == null) {
			return;
		}
		boolean isInvOrg = this.isInvOrg((DynamicObject) model.getValue("org"));
		for (int i = 0; i < entry.size(); i++) {
			DynamicObject row = entry.get(i);

			String subType = row.getString("subtype");
			if (subType == null) {
				subType = this.getDefaultSubType(row.getDynamicObject("linetype"));
				if (SubType.isNotInput(subType)) {
					row.set("billentry_sub", null);
				}
			} else {
				DynamicObjectCollection subEntry = row.getDynamicObjectCollection("billentry_sub");
				if (subEntry == null) {
					continue;
				}
				// Delivery org is filled before the owner loop, which needs it to pick each row's
				// owner.
				if (isInvOrg) {
					this.initAllSubDeliverOrg(row);
				}
				for (int j = 0; j < subEntry.size(); j++) {
					DynamicObject subRow = subEntry.get(j);
					ScPoHelper.updateSubUnit(subRow);
					DynamicObject subDeliverOrg = subRow.getDynamicObject("subdeliverorg");
					// Only empty owners are filled, from the default owner of that row's own
					// delivery org.
					if (subRow.getDynamicObject("subowner") == null && subDeliverOrg != null) {
						this.setSubOwner(getDefaultOwnerFromCache((Long) subDeliverOrg.getPkValue()), j, i);
					}
				}

				// Full recalculation runs once per material row after all its component rows are
				// prepared.
				ScPoHelper.updateAllSubEntry(row);
			}
		}
	}

	/**
	 * Expense-item line types always default to not-input; any other line type uses the field's
	 * configured default.
	 */
	private String getDefaultSubType(DynamicObject lineType) {
		if (ScPoHelper.isExpenseItemLineType(lineType)) {
			return SubType.NOT_INPUT.getValue();
		}
		return (String) this.getDefaultValue("subtype");
	}

	/**
	 * The sub-list view needs an audited bill and at least one selected (or, with none selected,
	 * any) material row that is not not-input.
	 */
	private void beforeShowSubList(BeforeDoOperationEventArgs args) {
		if (!BillStatusEnum.AUDIT.getValue().equals(this.getModel().getValue("billstatus"))) {
			this.showTipNotification(ScPoHelper.getNoPushedMessage());
			args.setCancel(true);
			return;
		}

		if (!this.prepareSubListIds(args, true)) {
			this.showTipNotification(ScPoHelper.getNoPushedMessage());
			args.setCancel(true);
		}
	}

	/**
	 * Joins the primary keys of the selected material rows, or all rows when none are selected,
	 * into a comma list stored as custom parameter sctm_scposublist; returns false when the list
	 * is empty.
	 */
	private boolean prepareSubListIds(BeforeDoOperationEventArgs args, boolean filterSubType) {
		IDataModel model = this.getModel();
		StringJoiner idJoiner = new StringJoiner(",", "", "");
		int[] selectedRowIndexes = ScPoHelper.getSelectedRow(this.getControl("billentry"));
		if (selectedRowIndexes == null || selectedRowIndexes.length == 0) {
			Optional.ofNullable(model.getEntryEntity("billentry")).ifPresent(
					entry -> entry.forEach(row -> this.addSubListId(idJoiner, row, filterSubType)));
		} else {
			for (int index : selectedRowIndexes) {
				this.addSubListId(idJoiner,
						model.getEntryRowEntity("billentry", index), filterSubType);
			}
		}
		ScPoHelper.setCustomParam(args, "sctm_scposublist", idJoiner.toString());
		return idJoiner.length() > 0;
	}

	/**
	 * With filterSubType set, not-input rows are left out of the id list.
	 */
	private void addSubListId(StringJoiner idJoiner, DynamicObject row, boolean filterSubType) {
		// 需要过滤时跳过不投料的行
		if (filterSubType && ScPoHelper.isNotInput(row)) {
			return;
		}
		idJoiner.add(row.getPkValue().toString());
	}

	private void showTipNotification(String message) {
		getView().showTipNotification(message);
	}

	/**
	 * A quantity change on a material row recalculates every component row from the new quantity
	 * and base quantity, unless the row is not-input or has no component collection.
	 */
	private void changeQty(int rowIndex) {
		DynamicObject entryRow = this.getEntryRow(rowIndex);
		if (ScPoHelper.isNotInput(entryRow)) {
			return;
		}
		BigDecimal qty = BigDecimalUtil.getNotNull(entryRow.getBigDecimal("qty"));
		BigDecimal baseQty = BigDecimalUtil.getNotNull(entryRow.getBigDecimal("baseqty"));
		DynamicObjectCollection subEntry = entryRow.getDynamicObjectCollection("billentry_sub");
		if (subEntry == null) {
			return;
		}
		for (int i = 0; i < subEntry.size(); i++) {
			DynamicObject subEntryRow = subEntry.get(i);
			// Each component row is refreshed by its own index inside this material row.
			this.batchUpdateView(ScPoHelper.updateSubEntryRow(subEntryRow, qty, baseQty), i, rowIndex);
		}
		this.updateSubDelGroupQty(entryRow, rowIndex);
	}

	/**
	 * A unit change only affects the ratio-based component fields, which depend on base quantity.
	 */
	private void changeUnit(int rowIndex) {
		DynamicObject entryRow = this.getEntryRow(rowIndex);
		if (ScPoHelper.isNotInput(entryRow)) {
			return;
		}
		BigDecimal baseQty = BigDecimalUtil.getNotNull(entryRow.getBigDecimal("baseqty"));
		DynamicObjectCollection subEntry = entryRow.getDynamicObjectCollection("billentry_sub");
		if (subEntry == null) {
			return;
		}
		for (int i = 0; i < subEntry.size(); i++) {
			DynamicObject subEntryRow = subEntry.get(i);
			this.batchUpdateView(ScPoHelper.updateSubQtyRatio(subEntryRow, baseQty), i, rowIndex);
		}
		this.updateSubDelGroupQty(entryRow, rowIndex);
	}

	/**
	 * Recalculates one component row from its parent's quantity and base quantity; the group
	 * quantities are then refreshed on the first selected material row, or row 0 when none is
	 * selected.
	 */
	private void calcSubEntryRow(int subRowIndex) {
		DynamicObject subEntryRow = this.getModel().getEntryRowEntity("billentry_sub", subRowIndex);
		DynamicObject parent = (DynamicObject) subEntryRow.getParent();
		this.batchUpdateView(
				ScPoHelper.updateSubEntryRow(subEntryRow, parent.getBigDecimal("qty"), parent.getBigDecimal("baseqty")),
				subRowIndex);
		int[] selectedRows = ScPoHelper.getSelectedRow(this.getControl("billentry"));
		this.updateSubDelGroupQty(parent, selectedRows.length == 0 ? 0 : selectedRows[0]);
	}

	/**
	 * Same pattern as calcSubEntryRow, limited to the component's base quantity.
	 */
	private void calcSubBaseQty(int subRowIndex) {
		DynamicObject subEntryRow = this.getModel().getEntryRowEntity("billentry_sub", subRowIndex);
		DynamicObject parent = (DynamicObject) subEntryRow.getParent();
		this.batchUpdateView(ScPoHelper.updateSubBaseQty(subEntryRow, parent.getBigDecimal("baseqty")), subRowIndex);
		int[] selectedRows = ScPoHelper.getSelectedRow(this.getControl("billentry"));
		this.updateSubDelGroupQty(parent, selectedRows.length == 0 ? 0 : selectedRows[0]);
	}

	/**
	 * 按行索引刷新字段
	 */
	private void batchUpdateView(Set<String> keys, int rowIndex) {
		IFormView view = this.getView();
		for (String key : keys) {
			view.updateView(key, rowIndex);
		}
	}

	/**
	 * 按子单据体行索引和物料明细行索引刷新字段
	 */
	private void batchUpdateView(Set<String> keys, int subRowIndex, int rowIndex) {
		IFormView view = this.getView();
		for (String key : keys) {
			view.updateView(key, subRowIndex, rowIndex);
		}
	}

	/**
	 * Resets the ratio, waste, scrap and control fields to their configured defaults and sets
	 * units from the new component material, all silently, then recalculates the row with events
	 * back on.
	 */
	private void changeSubMaterial(DynamicObject newValue, int rowIndex) {
		IDataModel model = this.getModel();
		this.stopChange();
		Object defaultQtyNumerator = this.getDefaultValue("qtynumerator");
		if (defaultQtyNumerator != null) {
			model.setValue("qtynumerator", defaultQtyNumerator, rowIndex);
		}
		Object defaultQtyDenominator = this.getDefaultValue("qtydenominator");
		if (defaultQtyDenominator != null) {
			model.setValue("qtydenominator", defaultQtyDenominator, rowIndex);
		}
		Object defaultWasteFormula = this.getDefaultValue("wasteformula");
		if (defaultWasteFormula != null) {
			model.setValue("wasteformula", defaultWasteFormula, rowIndex);
		}
		Object defaultScrapRate = this.getDefaultValue("scraprate");
		if (defaultScrapRate != null) {
			model.setValue("scraprate", defaultScrapRate, rowIndex);
		}
		Object defaultIsControlSubQty = this.getDefaultValue("iscontrolsubqty");
		if (defaultIsControlSubQty != null) {
			model.setValue("iscontrolsubqty", defaultIsControlSubQty, rowIndex);
		}
		// Passing false always clears the tolerance rates because the control flag is reset to its
		// default above.
		this.clearSubRateUpDown(false, rowIndex);
		this.initSubUnit(newValue, rowIndex);
		this.startChange();
		this.calcSubEntryRow(rowIndex);
	}

	/**
	 * Decides whether a feed-type change needs confirmation: with counted component rows a dialog
	 * is shown; without them the BOM is defaulted for the BOM type or cleared otherwise.
	 */
	private void changeSubType(String oldValue, String newValue, int rowIndex) {
		if (StringUtils.isBlank(newValue)) {
			return;
		}
		// 投料方式若被修改为非BOM，需清空BOM信息
		DynamicObject bom = (DynamicObject) this.getModel().getValue("bom", rowIndex);
		if (this.existSubEntry(rowIndex)) {
			// The old value and row go into the custom value as "<old>,<row>" for
			// confirmCallBackChangeSubType.
			ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(SUB_TYPE_CONFIRM, "");
			String subTypeName = SubType.INPUT.getValue().equals(newValue) ? SubType.INPUT.getName()
					: (SubType.NOT_INPUT.getValue().equals(newValue) ? SubType.NOT_INPUT.getName()
							: SubType.BOM.getName());
			String confirmMsg = String.format(
					ResManager.loadKDString("修改投料方式为“%s”，将清除当前发料明细信息，是否确认修改？", "ScPoEditPlugin_22", "scmc-sctm"),
					subTypeName);
			if (bom == null) {
				// 无BOM时修改投料方式，确认是否清除发料明细
				getView().showConfirm(confirmMsg, null, MessageBoxOptions.YesNo, ConfirmTypes.Default,
						confirmCallBacks, null, Optional.ofNullable(oldValue).orElse("") + "," + rowIndex);
			} else {
				// 有bom修改了type 需要二次确认
				if ((SubType.isNotInput(newValue) || SubType.INPUT.getValue().equals(newValue)) && bom != null) {
					getView()
							.showConfirm(
									ResManager.loadKDString("修改投料方式，将清除BOM编码和发料明细信息，是否确认修改？", "ScPoEditPlugin_21",
											"scmc-sctm"),
									null, MessageBoxOptions.YesNo, ConfirmTypes.Default, confirmCallBacks, null,
									Optional.ofNullable(oldValue).orElse("") + "," + rowIndex);
				}
			}

		} else {
			// 不存在发料明细时，按BOM投料则设置默认BOM，否则清空BOM
			if (SubType.BOM.getValue().equals(newValue)) {
				this.setDefBom(rowIndex, newValue);
			} else {
				if (bom != null) {
					this.stopChange();
					this.getModel().setValue("bom", null, rowIndex);
					this.startChange();
				}
			}
		}
	}

	/**
	 * Looks up the default BOM for the row's material master and the header org and writes it
	 * silently; a missing material, master, org or default BOM leaves the field as is.
	 */
	private void setDefBom(int rowIndex, String subType) {
		// 投料方式为BOM时，按物料和组织设置默认BOM
		DynamicObject material = (DynamicObject) getModel().getValue("material", rowIndex);
		if (material == null || !SubType.BOM.getValue().equals(subType)) {
			return;
		}
		DynamicObject masterid = material.getDynamicObject("masterid");
		DynamicObject org = (DynamicObject) this.getModel().getValue("org");
		if (masterid == null || org == null) {
			return;
		}
		Long defaultBom = ScPoHelper.getDefaultBom((Long) masterid.getPkValue(), (Long) org.getPkValue());
		if (defaultBom != null) {
			this.stopChange();
			this.getModel().setValue("bom", defaultBom, rowIndex);
			this.startChange();
		}
	}

	/**
	 * On the sctm_scpo entity any component row counts; on any other entity using this plugin only
	 * rows whose change type is UPDATE or ADDNEW count, so unchanged and cancelled rows do not
	 * trigger confirmations.
	 */
	private boolean existSubEntry(int entryRowIndex) {
		DynamicObjectCollection subEntry = this.getSubEntry(entryRowIndex);
		String entityNo = getModel().getDataEntityType().getName();
		if ("sctm_scpo".equals(entityNo)) {
			return subEntry != null && !subEntry.isEmpty();
		} else {
			if (subEntry != null && !subEntry.isEmpty()) {
				Iterator<DynamicObject> subIterator = subEntry.iterator();
				while (subIterator.hasNext()) {
					DynamicObject subRow = subIterator.next();
					String changeType = subRow.getString("subentrychangetype");
					if (changeType != null && (ChangeTypeEnum.UPDATE.getValue().equals(changeType)
							|| ChangeTypeEnum.ADDNEW.getValue().equals(changeType)))
						return true;
				}
			} else {
				return false;
			}
			return false;
		}
	}

	/**
	 * On sctm_scpo the whole component collection is dropped; otherwise UPDATE rows are marked
	 * CANCEL, ADDNEW rows are removed, and rows with any other change type are kept.
	 */
	private void clearSubEntry(int entryRow) {
		DynamicObject row = this.getEntryRow(entryRow);
		String entityNo = getModel().getDataEntityType().getName();
		if ("sctm_scpo".equals(entityNo)) {
			row.set("billentry_sub", null);
		} else {
			DynamicObjectCollection subEntrys = row.getDynamicObjectCollection("billentry_sub");
			if (subEntrys == null || subEntrys.isEmpty()) {
				return;
			}
			Iterator<DynamicObject> subIterator = subEntrys.iterator();
			while (subIterator.hasNext()) {
				DynamicObject subEntry = subIterator.next();
				if (ChangeTypeEnum.UPDATE.getValue().equals(subEntry.getString("subentrychangetype"))) {
					subEntry.set("subentrychangetype", ChangeTypeEnum.CANCEL.getValue());
				} else if (ChangeTypeEnum.ADDNEW.getValue().equals(subEntry.getString("subentrychangetype"))) {
					subIterator.remove();
				}
			}
		}

		this.getView().updateView("billentry_sub");
	}

	private DynamicObjectCollection getSubEntry(int entryRowIndex) {
		DynamicObject row = this.getEntryRow(entryRowIndex);
		return row.getDynamicObjectCollection("billentry_sub");
	}

	private DynamicObject getEntryRow(int entryRowIndex) {
		return this.getModel().getEntryRowEntity("billentry", entryRowIndex);
	}

	private DynamicObject getSubEntryRow(int subEntryRowIndex) {
		return this.getModel().getEntryRowEntity("billentry_sub", subEntryRowIndex);
	}

	/**
	 * Works on the row objects directly, without change events, so it is usable during new-data
	 * creation.
	 */
	private void initSubType(DynamicObjectCollection entry) {
		for (DynamicObject row : entry) {
			if (ScPoHelper.isExpenseItemLineType(row.getDynamicObject("linetype"))) {
				row.set("subtype", SubType.NOT_INPUT.getValue());
			}
		}
	}

	/**
	 * The default unit of the component material becomes both base and issue unit.
	 */
	private void initSubUnit(DynamicObject subMaterial, int subRowIndex) {
		IDataModel model = this.getModel();
		DynamicObject subBaseUnit = ScPoHelper.getDefaultUnit(subMaterial);
		model.setValue("subbaseunit", subBaseUnit, subRowIndex);
		model.setValue("subunit", subBaseUnit, subRowIndex);
	}

	/**
	 * For new component rows under an inventory org, fills empty delivery org and owner, then
	 * recalculates each row.
	 */
	private void initSubEntryRow(RowDataEntity[] rowDataEntities) {
		IDataModel model = this.getModel();
		DynamicObject org = (DynamicObject) model.getValue("org");
		if (!this.isInvOrg(org)) {
			return;
		}
		Long defaultOwner = getDefaultOwnerFromCache((Long) org.getPkValue());
		// 初始化新增子单据体行的发料组织和货主
		for (RowDataEntity dataEntity : rowDataEntities) {

			int index = dataEntity.getRowIndex();
			if (model.getValue("subdeliverorg", index) == null) {
				model.setValue("subdeliverorg", org, index);
			}
			if (null != defaultOwner) {
				if (model.getValue("subowner", index) == null) {
					this.setSubOwner(defaultOwner, index);
				}
			}
			this.calcSubEntryRow(index);
		}
	}

	/**
	 * Only empty delivery orgs are filled; existing values are kept.
	 */
	private void initAllSubDeliverOrg(DynamicObject row) {
		DynamicObjectCollection subEntry = row.getDynamicObjectCollection("billentry_sub");
		if (subEntry == null || subEntry.isEmpty()) {
			return;
		}
		IDataModel model = this.getModel();
		DynamicObject org = (DynamicObject) model.getValue("org");
		if (org == null) {
			return;
		}
		for (DynamicObject subRow : subEntry) {
			if (subRow.getDynamicObject("subdeliverorg") == null) {
				subRow.set("subdeliverorg", org);
			}
		}
	}

	/**
	 * Overwrites the owner on every component row of the given material rows with the header org's
	 * default owner, subject to canUpdateSubOwner per row.
	 */
	private void initAllSubOwner(int... rowIndexes) {
		IDataModel model = this.getModel();
		DynamicObject org = (DynamicObject) model.getValue("org");
		if (org == null) {
			return;
		}

		for (int rowIndex : rowIndexes) {
			DynamicObjectCollection subEntry = this.getSubEntry(rowIndex);
			if (subEntry == null || subEntry.isEmpty()) {
				continue;
			}
			// The default depends only on the header org, so when it is absent no row can get one
			// and the method stops for all remaining rows.
			Long defaultOwner = getDefaultOwnerFromCache((Long) org.getPkValue());
			if (defaultOwner == null) {
				return;
			}
			for (int i = 0; i < subEntry.size(); i++) {
				this.setSubOwner(defaultOwner, i, rowIndex);
			}
		}
	}

	/**
	 * A cleared delivery org passes null so the owner is cleared too, subject to the owner-type
	 * check.
	 */
	private void initSubOwner(DynamicObject org, int subRowIndex) {
		Long defaultOwner;
		if (org == null) {
			defaultOwner = null;
		} else {
			defaultOwner = getDefaultOwnerFromCache((Long) org.getPkValue());
		}
		this.setSubOwner(defaultOwner, subRowIndex);
	}

	/**
	 * Writes the owner on a component row of the current material row, only when the row's owner
	 * type allows it.
	 */
	private void setSubOwner(Long defaultOwner, int subRowIndex) {
		if (!ScPoHelper.canUpdateSubOwner((String) this.getModel().getValue("subownertype", subRowIndex))) {
			return;
		}
		this.getModel().setValue("subowner", defaultOwner, subRowIndex);
	}

	/**
	 * Same as the two-index overload but addresses component row subRowIndex inside material row
	 * rowIndex.
	 */
	private void setSubOwner(Long defaultOwner, int subRowIndex, int rowIndex) {
		if (!ScPoHelper.canUpdateSubOwner((String) this.getModel().getValue("subownertype", subRowIndex, rowIndex))) {
			return;
		}
		this.getModel().setValue("subowner", defaultOwner, subRowIndex, rowIndex);
	}

	/**
	 * A null org is never an inventory org; other answers are memoised per org id in
	 * isInvOrgCache.
	 */
	private boolean isInvOrg(DynamicObject org) {
		if (org == null) {
			return false;
		}
		Long orgId = (Long) org.getPkValue();
		Boolean isInvOrg = isInvOrgCache.get(orgId);
		if (isInvOrg == null) {
			isInvOrg = ScPoHelper.isInvOrg((Long) org.getPkValue());
			isInvOrgCache.put(orgId, isInvOrg);
		}
		return isInvOrg;
	}

	/**
	 * Rows of the not-input type may not receive component rows.
	 */
	private boolean isLockSubEntry(int entryRowIndex) {
		return SubType.isNotInput((String) this.getModel().getValue("subtype", entryRowIndex));
	}

	/**
	 * Tolerance rates are cleared when control is off or unknown (null); a true flag leaves them
	 * as they are.
	 */
	private void clearSubRateUpDown(Boolean isControlSubQty, int rowIndex) {
		if (isControlSubQty == null || !isControlSubQty) {
			IDataModel model = this.getModel();
			model.setValue("subrateup", null, rowIndex);
			model.setValue("subratedown", null, rowIndex);
		}
	}

	/**
	 * Null controls are skipped; every listed control is assumed to be a base data edit.
	 */
	private void registerBeforeF7SelectListener(String... controlNames) {
		for (String name : controlNames) {
			Optional.ofNullable(this.getControl(name))
					.ifPresent(control -> ((BasedataEdit) control).addBeforeF7SelectListener(this));
		}
	}

	/**
	 * Writers must pair this with startChange, otherwise every later edit on the form is ignored
	 * by propertyChanged.
	 */
	private void stopChange() {
		this.getPageCache().put("stopChange", "true");
	}

	private void startChange() {
		this.getPageCache().put("stopChange", "false");
	}

	private void updateSubDelGroupQty(DynamicObject row, int rowIndex) {
		this.batchUpdateView(ScPoHelper.updateSubDelGroupQty(row), rowIndex);
	}

	/**
	 * A null org id yields null; the 0L marker in the cache is turned back into null for callers.
	 */
	private Long getDefaultOwnerFromCache(Long orgId) {
		if (orgId == null) {
			return null;
		}
		Long ownerId = orgOwnerCache.get(orgId);
		if (ownerId == null) {
			ownerId = OwnerHelper.getDefaultOwner(orgId);
			orgOwnerCache.put(orgId, ownerId == null ? 0L : ownerId);
		} else if (ownerId == 0L) {
			ownerId = null;
		}
		return ownerId;
	}

	/**
	 * Returns null when the property is not on the form, which callers use to skip setting a
	 * default.
	 */
	private Object getDefaultValue(String propertyName) {
		FieldProp prop = (FieldProp) this.getModel().getProperty(propertyName);
		if (prop == null) {
			return null;
		}
		return prop.getDefValue();
	}

	/**
	 * 不含税时校验单位折扣(率)不大于单价
	 */
	private boolean checkDiscount(Boolean isTax) {
		Boolean checkResult = Boolean.TRUE;
		if (!isTax) {
			DynamicObjectCollection entrys = this.getModel().getDataEntity(true)
					.getDynamicObjectCollection("billentry");
			List<String> errorMsgList = new ArrayList<>(8);
			for (DynamicObject entry : entrys) {
				String discountType = entry.getString("discounttype");
				if (DiscountTypeEnum.UNITDIS.getValue().equals(discountType)
						|| DiscountTypeEnum.FIXEDDIS.getValue().equals(discountType)) {
					BigDecimal discountRate = entry.getBigDecimal("discountrate");
					BigDecimal price = entry.getBigDecimal("price");
					// Example: price 10 and discount rate 12 fails; 10 and 10 passes.
					if (discountRate.compareTo(price) > 0) {
						checkResult = Boolean.FALSE;
						errorMsgList.add(entry.getString("seq"));
					}
				}
			}
			if (!checkResult && errorMsgList.size() > 0) {
				String errorRows = errorMsgList.stream().map(String::valueOf).collect(Collectors.joining("、"));
				this.getView().showTipNotification(String.format(ResManager.loadKDString(
						"“含税”切换为“否”时，物料明细第%1$s行“单位折扣(率)”不能大于“单价”，请修改。", "ScPoEditPlugin_25", "scmc-sctm"), errorRows));
			}
		}
		return checkResult;
	}

	/**
	 * 含税勾选后，可输入实际税额
	 */
	private void setTaxAmountEnable() {
		boolean isTax = (boolean) this.getModel().getValue("istax");
		if (isTax) {
			this.getView().setEnable(true, -1, new String[] { "taxamount" });
		} else {
			this.getView().setEnable(false, -1, new String[] { "taxamount" });
		}
	}

	/**
	 * Adds the change of one row's tax amount to the header total. Example: total 100, row changed
	 * from 10 to 13 gives a balance of 3 and a total of 103.
	 */
	private void calTotalTaxAmount(BigDecimal newValue, BigDecimal oldValue, DynamicObject bill) {
		// 实际税额（包括税金），修改后的值 - 修改前的值
		BigDecimal balance = newValue.subtract(oldValue);
		// 实际税额（包括税金），取单据上的合计税金 + 修改后的值 - 修改前的值
		this.getModel().setValue("totaltaxamount",
				bill.getBigDecimal("totaltaxamount").add(balance));
	}

	/**
	 * Requires 0 <= tax amount <= amount with tax while tax is on; otherwise the old value is
	 * written back with the stopChange flag set around it and false is returned. Example: amount
	 * with tax 113 and tax 120 is reverted.
	 */
	private boolean checkChangeTaxAmount(Object oldValue, int rowIndex) {
		boolean passFlag = true;
		IDataModel model = this.getModel();
		boolean isTax = (boolean) model.getValue("istax");
		BigDecimal amountAndTax = (BigDecimal) model.getValue("amountandtax", rowIndex);
		BigDecimal taxAmount = (BigDecimal) model.getValue("taxamount", rowIndex);
		// 修改完成后，添加一个界面提示：税额应大于等于0且小于等于价税合计。
		boolean taxAmountCheck = isTax && (taxAmount.compareTo(amountAndTax) > 0
				|| taxAmount.compareTo(BigDecimal.ZERO) < 0);
		if (taxAmountCheck) {
			// The flag is set directly so the revert does not re-enter the taxamount branch.
			this.getPageCache().put("stopChange", "true");
			model.setValue("taxamount", oldValue, rowIndex);
			this.getPageCache().put("stopChange", "false");
			this.getView().showTipNotification(ResManager.loadKDString("税额应大于等于0且小于等于价税合计。", "SCTM-E-808218", "scmc-sctm"));
			passFlag = false;
		}
		return passFlag;
	}

	/**
	 * The page-cache value "1" under billcretype marks a bill created by import.
	 */
	private boolean isImport() {
		IPageCache pageCache = this.getPageCache();
		return pageCache != null && "1".equals(pageCache.get("billcretype"));
	}

	/**
	 * 绑定数据后按含税设置税额是否可编辑
	 */
	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		this.setTaxAmountEnable();
	}

	/**
	 * 付款条件切换时带出付款维度并同步金额计划
	 */
	private void changePayCondition(Object newValue) {
		if (newValue == null) {
			return;
		}
		Object payDim = this.getModel().getValue("paydimension");
		if (payDim == null) {
			DynamicObject recPayDim = ((DynamicObject) newValue).getDynamicObject("recpaydim");
			// The dimension is written in init mode, so the view is refreshed explicitly
			// afterwards.
			this.getModel().beginInit();
			this.getModel().setValue("paydimension", recPayDim);
			this.getModel().endInit();
			this.getView().updateView("paydimension");
		}

		// 同步金额计划列的可见性
		AmountPlanContextHelper.syncPlanColVisibility(this.getView(), this.getModel().getDataEntity());
		CommonContext ctx = AmountPlanContextHelper.getContext(this.getView().getEntityId());
		// Amount conditions are recalculated only when the entity has an amount plan context.
		if (ctx != null) {
			AmountPlanHelper.changeAmountConditionForView(ctx, this.getView());
		}
	}
}
