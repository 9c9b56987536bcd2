/*
 * Recalculates prices from amounts typed into a bill's entry grid while back-calculation mode is
 * on, and keeps quantities, discounts and totals consistent. The operation hooks block operations
 * that clash with this mode and open a modal dialog for a whole-bill discount. closedCallBack then
 * spreads the returned discount over the eligible rows. propertyChanged dispatches each change by
 * field to row-level helpers and BackCalculationHelper, then refreshes the touched cells and the
 * header totals. Two page-cache entries are shared state: stopChange, set to true around
 * programmatic reverts so propertyChanged ignores them, and the time of the last inputamount
 * toggle, which is used to undo price or amount edits that arrive right after it.
 */
package kd.scmc.sctm.formplugin;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.FormOperate;
import kd.mpscmm.msbd.business.helper.BillQuantityHelper;
import kd.mpscmm.msbd.common.enums.DiscountTypeEnum;
import kd.mpscmm.msbd.common.enums.UnitConvertDirEnum;
import kd.mpscmm.msbd.common.utils.CommonUtils;
import kd.mpscmm.mspur.business.PurTplHelper;
import kd.scmc.sctm.business.BackCalculationHelper;

/**
 * @Description 录入金额反算价格
 */
public class BackCalculationPlugin extends AbstractBillPlugIn implements RowClickEventListener, EntryGridBindDataListener {
    /**
     * Upper limit checked in changeDiscountInfo for the rate discount type; compareTo is used, so
     * the scale of the entered rate does not matter.
     */
    private static final BigDecimal ONE_HUNDRED = new BigDecimal(100);
    /**pagecache录入金额缓存*/
    private static final String CHANGE_INPUTAMOUNT_CACHE = "changeinputamountcache";
    /**切换录入金额后恢复原值的时间范围(毫秒)*/
    private static final long CHANGETIME = 500;

    /**
     * Hooks this plugin to row clicks and data binding on the billentry grid and to item clicks on
     * the tbmainentry toolbar; each control is skipped when it is absent from the form.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // 监听行切换
        EntryGrid entry = this.getControl("billentry");
        if(entry != null){
            entry.addRowClickListener(this);
            entry.addDataBindListener(this);
        }
        Toolbar toolbar = this.getView().getControl("tbmainentry");
        if(toolbar != null){
            toolbar.addItemClickListener(this);
        }
    }

    /**
     * Runs PurTplHelper.setEnableByInputAmount after every data bind, the same call made when the
     * inputamount switch changes, so loaded bills follow the switch too.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // 控制控件
        PurTplHelper.setEnableByInputAmount(this.getView());
    }

    /**
     * Vetoes form operations that conflict with back-calculation mode; when the mode is off, every
     * operation passes through untouched.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        IDataModel model = this.getModel();
        if (!PurTplHelper.isBackCalculate(model)) {
            return;
        }
        if (args.getSource() instanceof FormOperate) {
            // Only operations raised by a FormOperate carry an operate key; other sources are
            // ignored.
            FormOperate operate = (FormOperate) args.getSource();
            String key = operate.getOperateKey();
            switch (key) {
                // afterDoOperation opens the discount dialog and reads the settlement currency, so
                // two preconditions are checked here: a currency must be set, and at least one row
                // must be a non-gift row with a positive amountandtax.
                case "discountamount":
                    // 结算币
                    DynamicObject settleCurrency = (DynamicObject) model.getValue("settlecurrency");
                    if (settleCurrency == null) {
                        this.getView().showTipNotification(ResManager.loadKDString("请选择结算币。", "SCTM-P-583608",
                                "scmc-sctm"));
                        args.setCancel(true);
                        return;
                    }
                    // 不含赠品行：价税合计>0的行
                    int rowCount = model.getEntryRowCount("billentry");
                    // The scan stops at the first qualifying row; with zero rows, or only gift or
                    // zero-amount rows, the flag stays false and the operation is cancelled.
                    // ispresent is unboxed, so each row must hold a non-null value.
                    boolean isHasRow = Boolean.FALSE;
                    for (int i = 0; i < rowCount; i++) {
                        BigDecimal amountAndTax = (BigDecimal) model.getValue("amountandtax", i);
                        Boolean isPresent = (Boolean) model.getValue("ispresent", i);
                        if (!isPresent && amountAndTax.compareTo(BigDecimal.ZERO) > 0) {
                            isHasRow = Boolean.TRUE;
                            break;
                        }
                    }
                    if (!isHasRow) {
                        this.getView().showTipNotification(ResManager.loadKDString("“价税合计”为0时，不允许录入总折扣额。",
                                "SCTM-P-030632", "scmc-sctm"));
                        args.setCancel(true);
                    }
                    break;
                // Fetching prices is always refused while back-calculation mode is on.
                case "gainprice":
                    this.getView()
                            .showTipNotification(ResManager.loadKDString("“录入金额”开关为“是”时不支持获取价格，请把“录入金额”开关置为“否”，再进行获取价格。",
                                    "SCTM-P-235655", "scmc-sctm"));
                    args.setCancel(true);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Opens the mspur_discountamount dialog after the discountamount operation. settleCurrency is
     * dereferenced without a null test, relying on beforeDoOperation to cancel the operation when
     * no currency is set.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        String key = e.getOperateKey();
        switch (key) {
            case "discountamount":
                // 录入总折扣额
                if (!PurTplHelper.isBackCalculate(this.getModel())) {
                    return;
                }
                FormShowParameter formShowParameter = new FormShowParameter();
                formShowParameter.setFormId("mspur_discountamount");
                Map<String, Object> customParams = new HashMap<>(8);
                formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
                DynamicObject settleCurrency = (DynamicObject) getModel().getValue("settlecurrency");
                // The dialog receives the settlement currency's primary key under the custom
                // parameter key currency.
                customParams.put("currency", settleCurrency.getPkValue());
                formShowParameter.setCustomParams(customParams);
                // 设置返回事件
                formShowParameter.setCloseCallBack(new CloseCallBack(this, "mspur_discountamount"));
                this.getView().showForm(formShowParameter);
                break;
            default:
                break;
        }
    }

    /**
     * Distributes the total discount returned by the dialog over the non-gift rows with positive
     * amountandtax, in proportion to each row's amountandtax. Each qualifying row first has its
     * discounttype reset, then receives the fixed discount type and its share as discountamount.
     * These writes use setValue without the stopChange flag, so propertyChanged's discounttype and
     * discountamount branches are not suppressed for them.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        String actionId = e.getActionId();
        Object returnData = e.getReturnData();
        if (!"mspur_discountamount".equals(actionId)) {
            return;
        }
        // A dialog closed without return data leaves the bill unchanged.
        if (returnData == null) {
            return;
        }
        // 录入总折扣额
        @SuppressWarnings("unchecked")
        Map<String, Object> discountMap = (Map<String, Object>) returnData;
        if (discountMap == null || discountMap.isEmpty() || discountMap.get("discountamount") == null) {
            return;// 关闭处理
        }
        // Two equal copies are kept: the total drives the proportional shares, and the remainder
        // shrinks as shares are assigned so the last row can absorb rounding. The value is parsed
        // from its string form.
        BigDecimal totalDiscountAmount = new BigDecimal(discountMap.get("discountamount").toString());
        BigDecimal remainDiscountAmount = new BigDecimal(discountMap.get("discountamount").toString());
        DynamicObject settleCurrency = (DynamicObject) getModel().getValue("settlecurrency");
        // Shares are rounded to the settlement currency's amount precision; without a currency,
        // BackCalculationHelper.PRECISION is used.
        int settleAmtPrecision = settleCurrency == null ? BackCalculationHelper.PRECISION : settleCurrency.getInt("amtprecision");
        // 校验总折扣额必须为正数
        if (totalDiscountAmount.compareTo(BigDecimal.ZERO) <= 0) {
            // Zero and negative totals are rejected before any row is touched.
            this.getView().showTipNotification(ResManager.loadKDString("总折扣额必须为正数。", "SCTM-P-025602", "scmc-sctm"));
            return;
        }
        // Rows are reread here with the same eligibility rule as beforeDoOperation; ispresent and
        // amountandtax are unboxed and compared, so neither may be null.
        int rowCount = getModel().getEntryRowCount("billentry");
        // 清空不含赠品行的折扣方式
        for (int i = 0; i < rowCount; i++) {
            Boolean isPresent = (Boolean) getModel().getValue("ispresent", i);
            BigDecimal amountAndTax = (BigDecimal) getModel().getValue("amountandtax", i);
            if (!isPresent && amountAndTax.compareTo(BigDecimal.ZERO) > 0) {
                // 不含赠品行：价税合计>0的行
                getModel().setValue("discounttype", DiscountTypeEnum.NULL.getValue(), i);
            }
        }
        // 按照不含赠品行上价税合计金额的比例拆分总折扣额
        BigDecimal allAmountAndTax = BigDecimal.ZERO;
        // Collects the eligible row indexes in grid order and sums their amountandtax; the last
        // index in this list is the row that takes the rounding remainder.
        List<Integer> allDistRows = new ArrayList<>(16);
        for (int i = 0; i < rowCount; i++) {
            BigDecimal amountAndTax = (BigDecimal) getModel().getValue("amountandtax", i);
            Boolean isPresent = (Boolean) getModel().getValue("ispresent", i);
            if (!isPresent && amountAndTax.compareTo(BigDecimal.ZERO) > 0) {
                // 不含赠品行：价税合计>0的行
                allAmountAndTax = allAmountAndTax.add(amountAndTax);
                allDistRows.add(i);
            }
        }
        // With no eligible rows the sum stays zero, no discount type was cleared above, and the
        // division below is never attempted.
        if (allAmountAndTax.compareTo(BigDecimal.ZERO) <= 0) {
            this.getView().showTipNotification(ResManager.loadKDString("“价税合计”为0时，不允许录入总折扣额。",
                    "SCTM-P-030632", "scmc-sctm"));
            return;
        }
        // Worked example with total 10, precision 2 and three rows of amountandtax 1 each: the
        // first two rows get 10×1/3 = 3.33 each and the last gets the remaining 3.34, so the
        // shares always add up exactly to the total. With total 100 and rows of 300 and 700, the
        // split is 30.00 and 70.
        for (int i = 0; i < allDistRows.size(); i++) {
            int rowIndex = allDistRows.get(i);
            BigDecimal amountAndTax = (BigDecimal) getModel().getValue("amountandtax", rowIndex);
            BigDecimal rowDistAmount; // 行拆分折扣额
            // With a single eligible row this branch is taken at once, and that row receives the
            // whole discount.
            if (i == allDistRows.size() - 1) {
                // 最后一行，使用剩余折扣额自动补差
                rowDistAmount = remainDiscountAmount;
            } else {
                // 非最后一行，总折扣金额X行价税合计/全单价税合计
                // 保留小数位：结算币金额精度，默认保留10位
                rowDistAmount = totalDiscountAmount.multiply(amountAndTax).divide(allAmountAndTax, settleAmtPrecision, RoundingMode.HALF_UP);
            }
            // After the last row is assigned, the remainder is zero.
            remainDiscountAmount = remainDiscountAmount.subtract(rowDistAmount);
            // 设置折扣方式
            getModel().setValue("discounttype", DiscountTypeEnum.FIXEDDIS.getValue(), rowIndex);
            // 设置折扣金额
            getModel().setValue("discountamount", rowDistAmount, rowIndex);
        }
    }

    /**
     * Central field-change dispatcher. It acts only for manually created bills and ignores changes
     * made while stopChange is true. In back-calculation mode, a price or priceandtax edit
     * arriving within CHANGETIME of an inputamount toggle is undone. Outside the mode, amount and
     * amountandtax get the same treatment, and every field other than inputamount is left alone.
     * Each handled branch recalculates the changed rows, pushes the affected cells to the view and
     * refreshes the header totals.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // billcretype is read from the page cache; when the entry is absent, isManual treats the
        // bill as manual.
        String billcretype = getPageCache().get("billcretype");
        if (!isManual(billcretype)) {
            return;
        }
        // Set to true around programmatic reverts and resets in this class so that those writes
        // are not processed again as user edits.
        String stopChange = getPageCache().get("stopChange");
        if ("true".equals(stopChange)) {
            return;
        }
        ChangeData[] valueSet = e.getChangeSet();
        String propName = e.getProperty().getName();
        if (!"inputamount".equals(propName)) {
            if (PurTplHelper.isBackCalculate(getModel())) {
                // A true result means the edit was undone and nothing more happens; on false the
                // switch below still runs, and it has no branch for these two price fields.
                List<String> fields = this.getFieldList(new String[]{"price", "priceandtax"});
                boolean isReturnOld = this.isReturnOld(propName, fields, valueSet);
                if (isReturnOld) {
                    return;
                }
            } else {
                // The result is not needed: outside back-calculation mode, this plugin handles no
                // field except inputamount.
                List<String> fields = this.getFieldList(new String[]{"amount", "amountandtax"});
                this.isReturnOld(propName, fields, valueSet);
                return;
            }
        }
        DynamicObject bill;
        switch (propName) {
            // Toggling the switch reapplies field state, refreshes the whole grid, then records
            // the toggle time that isReturnOld compares against.
            case "inputamount":// 录入金额开关
                PurTplHelper.setEnableByInputAmount(getView());
                this.doRefresh(null);
                // Milliseconds since the epoch, stored as a string because the page cache holds
                // string values.
                getPageCache().put(CHANGE_INPUTAMOUNT_CACHE,
                        String.valueOf(System.currentTimeMillis()));
                break;
            // taxrate is copied from the selected tax-rate object before validation, so the
            // back-calculation reads the new rate; a cleared tax rate yields 0.
            case "taxrateid":// 税率
                bill = getModel().getDataEntity(true);
                for (ChangeData changeData : valueSet) {
                    if (CommonUtils.isRealChanged(changeData)) {
                        int rowIndex = changeData.getRowIndex();
                        // 税率
                        this.changeTaxRateID((DynamicObject)changeData.getNewValue(), rowIndex);
                        // check值是否合法，设置值成功，返回true，不成功 返回false
                        if(this.isCheckDiscountRate(rowIndex, propName, changeData)) {
                            // 反算含税单价，除税单价，金额，税额，价税合计
                            BackCalculationHelper.backCalculationTaxRate(bill, new int[]{rowIndex}, getModel());
                        }
                    }
                }
                this.doRefresh(valueSet);
                this.doRefreshHeadAmount();
                break;
            // changeQty updates the derived quantities only after the discount-rate check passes;
            // if the check fails, the old quantity is restored and nothing is recalculated.
            case "qty":// 数量
                bill = getModel().getDataEntity(true);
                for (ChangeData changeData : valueSet) {
                    Object newValue = changeData.getNewValue();
                    if (CommonUtils.isRealChanged(changeData)) {
                        int rowIndex = changeData.getRowIndex();
                        // check值是否合法，设置值成功，返回true，不成功 返回false
                        if(this.isCheckDiscountRate(rowIndex, propName, changeData)){
                            // 数量
                            this.changeQty(newValue, rowIndex);
                            // 反算含税单价，除税单价，金额，税额，价税合计
                            BackCalculationHelper.backCalculationPrice(bill, new int[]{rowIndex});
                        }
                    }
                }
                // 刷新一行
                this.doRefresh(valueSet);
                this.doRefreshHeadAmount();
                break;
            // Same pattern as qty, with changeAuxQty deriving baseqty and qty from the auxiliary
            // quantity.
            case "auxqty":// 辅计数量
                bill = getModel().getDataEntity(true);
                for (ChangeData data : valueSet) {
                    if (CommonUtils.isRealChanged(data)) {
                        int rowIndex = data.getRowIndex();
                        if(this.isCheckDiscountRate(rowIndex, propName, data)){
                            Object newValue = data.getNewValue();
                            // 辅计量
                            this.changeAuxQty(newValue, rowIndex);
                            // 反算含税单价，除税单价，金额，税额，价税合计
                            BackCalculationHelper.backCalculationPrice(bill, new int[]{rowIndex});
                        }
                    }
                }
                this.doRefresh(valueSet);
                this.doRefreshHeadAmount();
                break;
            // changeUnit rescales qty to the new unit's precision and recomputes baseqty and
            // auxqty before prices are back-calculated.
            case "unit":// 单位
                bill = getModel().getDataEntity(true);
                for (ChangeData data : valueSet) {
                    if (CommonUtils.isRealChanged(data)) {
                        int rowIndex = data.getRowIndex();
                        if(this.isCheckDiscountRate(rowIndex, propName, data)){
                            Object newValue = data.getNewValue();
                            // 单位
                            this.changeUnit(newValue, rowIndex);
                            // 反算含税单价，除税单价，金额，税额，价税合计
                            BackCalculationHelper.backCalculationPrice(bill, new int[]{rowIndex});
                        }
                    }
                }
                this.doRefresh(valueSet);
                this.doRefreshHeadAmount();
                break;
            // Both discount fields share one handler. changeDiscountInfo returns false when the
            // row's discount type and rate do not permit a recalculation, and then the row is
            // skipped.
            case "discounttype":// 折扣方式
            case "discountrate":// 折扣率
                // While the page cache holds ispresent as true, the change is skipped entirely;
                // the flag is removed after each processed change.
                if ("true".equals(getPageCache().get("ispresent"))) {
                    return;
                }
                bill = getModel().getDataEntity(true);
                for (ChangeData changeData : valueSet) {
                    int rowIndex = changeData.getRowIndex();
                    // Unlike the quantity branches, there is no isRealChanged test here, so
                    // setting the same value again is still validated and recalculated.
                    boolean ischeck = this.changeDiscountInfo(changeData, rowIndex, propName);
                    if(ischeck){
                        if(this.isCheckDiscountRate(rowIndex, propName, changeData)) {
                            // 反算折扣率，含税单价，除税单价，金额，税额，价税合计
                            BackCalculationHelper.backCalculationPrice(bill, new int[]{rowIndex});
                        }
                    }
                }
                getPageCache().remove("ispresent");
                this.doRefresh(valueSet);
                this.doRefreshHeadAmount();
                break;
            // Same flow as the discount type and rate branch, except that Boolean.TRUE is passed
            // to backCalculationPrice as a third argument.
            case "discountamount":// 折扣金额
                if ("true".equals(getPageCache().get("ispresent"))) {
                    return;
                }
                bill = getModel().getDataEntity(true);
                for (ChangeData changeData : valueSet) {
                    int rowIndex = changeData.getRowIndex();
                    boolean ischeck = this.changeDiscountInfo(changeData, rowIndex, propName);
                    if(ischeck){
                        if(this.isCheckDiscountRate(rowIndex, propName, changeData)) {
                            // 反算折扣率，含税单价，除税单价，金额，税额，价税合计
                            BackCalculationHelper.backCalculationPrice(bill, new int[]{rowIndex}, Boolean.TRUE);
                        }
                    }
                }
                getPageCache().remove("ispresent");
                this.doRefresh(valueSet);
                this.doRefreshHeadAmount();
                break;
            // Validates each row: negative values and rows failing the discount-rate check are
            // reverted with a message. Valid rows are back-calculated, and the header total for
            // the edited field is adjusted by the difference.
            case "amount":
            case "amountandtax":// 金额、价税合计
                if ("true".equals(getPageCache().get("ispresent"))) {
                    return;
                }
                bill = getModel().getDataEntity(true);
                for (ChangeData changeData : valueSet) {
                    if (CommonUtils.isRealChanged(changeData)) {
                        int rowIndex = changeData.getRowIndex();
                        // A previously empty cell counts as zero, so a first entry adds its whole
                        // value to the header total.
                        BigDecimal oldValue = (BigDecimal) changeData.getOldValue();
                        if (oldValue == null) {
                            oldValue = BigDecimal.ZERO;
                        }
                        BigDecimal newValue = (BigDecimal) changeData.getNewValue();
                        // The message shows a one-based row number, so row index 2 appears as row
                        // 3. After the revert, break leaves the loop, and later rows in the same
                        // change set are not processed.
                        if (newValue.compareTo(BigDecimal.ZERO) < 0) {
                            if (propName.equals("amount")) {
                                this.getView()
                                        .showTipNotification(String.format(ResManager.loadKDString("物料分录第%s行的金额不能小于0。", "SCTM-P-341666",
                                                "scmc-sctm"), rowIndex + 1));
                            } else {
                                this.getView()
                                        .showTipNotification(String.format(ResManager.loadKDString("物料分录第%s行的价税合计不能小于0。",
                                                "SCTM-P-104227", "scmc-sctm"), rowIndex + 1));
                            }
                            revertEntryValue(changeData, rowIndex, propName);
                            break;
                        }
                        // Here any result other than TRUE, including null, is treated as failure
                        // and reverts the row.
                        Boolean isCheckDiscountRate = BackCalculationHelper.checkDiscountRateToOther(new int[]{rowIndex}, getModel());
                        if (!Boolean.TRUE.equals(isCheckDiscountRate)) {
                            revertEntryValue(changeData, rowIndex, propName);
                            this.showErrMsg();
                            break;
                        }
                        BackCalculationHelper.backCalculation(bill, new int[]{rowIndex}, propName, getModel());
                        // The header total is adjusted incrementally: changing amountandtax from
                        // 50 to 80 adds 30 to totalallamount instead of summing all rows again.
                        BigDecimal balance = newValue.subtract(oldValue); // 变动额
                        if ("amountandtax".equals(propName)) {
                            getModel().setValue("totalallamount", bill.getBigDecimal("totalallamount").add(balance));
                        } else {
                            getModel().setValue("totalamount", bill.getBigDecimal("totalamount").add(balance));
                        }
                    }
                }
                getPageCache().remove("ispresent");
                // billentry_pay is refreshed only here and in the settlecurrency branch.
                getView().updateView("billentry_pay");
                this.doRefresh(valueSet);
                this.doRefreshHeadAmount();
                break;
            // istax is a header field, so only the first change is read. The switch is accepted
            // only if the whole bill passes checkDiscountRateToEntry; otherwise the old value is
            // restored under stopChange and the message is shown.
            case "istax":// 是否含税
                bill = getModel().getDataEntity(true);
                Boolean isCheckDiscountRate = BackCalculationHelper.checkDiscountRateToEntry(bill);
                if (Boolean.TRUE.equals(isCheckDiscountRate)) {
                    PurTplHelper.setEnableByInputAmount(getView());
                    // The whole bill is back-calculated with the new tax flag.
                    Boolean newIsTax = (Boolean) valueSet[0].getNewValue();
                    BackCalculationHelper.backCalculationWholeBillIsTax(bill, newIsTax, getModel());
                } else {
                    getPageCache().put("stopChange", "true");
                    getModel().setValue(propName, valueSet[0].getOldValue());
                    getPageCache().put("stopChange", "false");
                    this.showErrMsg();
                }
                // 刷新整行
                this.doRefresh(null);
                this.doRefreshHeadAmount();
                break;
            // A header rate change triggers a whole-bill recalculation and a full grid refresh; an
            // unchanged value returns early.
            case "exchangerate":// 汇率
            case "exchangetype":// 汇率类型
                if (!CommonUtils.isRealChanged(valueSet[0])) {
                    return;
                }
                bill = getModel().getDataEntity(true);
                BackCalculationHelper.backCalculationWholeBillExchangeRate(bill);
                this.doRefresh(null);
                this.doRefreshHeadAmount();
                break;
            // Amounts are recomputed from amountandtax when prices include tax and from amount
            // otherwise. If the bill fails the discount-rate check, the old currency is restored
            // instead.
            case "settlecurrency": // 结算币更新精度时， 校验精度
                if (!CommonUtils.isRealChanged(valueSet[0])) {
                    return;
                }
                bill = getModel().getDataEntity(true);
                if (Boolean.TRUE.equals(BackCalculationHelper.checkDiscountRateToEntry(bill))) {
                    if (Boolean.TRUE.equals(getModel().getValue("istax"))) {
                        BackCalculationHelper.backCalculsettlecurrency(bill, "amountandtax", getModel());
                    } else {
                        BackCalculationHelper.backCalculsettlecurrency(bill, "amount", getModel());
                    }
                } else {
                    getPageCache().put("stopChange", "true");
                    getModel().setValue(propName, valueSet[0].getOldValue());
                    getPageCache().put("stopChange", "false");
                    this.showErrMsg();
                }
                getView().updateView("billentry_pay");
                this.doRefresh(null);
                this.doRefreshHeadAmount();
                break;
            default:
                break;
        }
    }

    /**
     * 折扣改变
     */
    private boolean changeDiscountInfo(ChangeData changeData, int rowIndex, String propName) {
        // Returns whether the row may be back-calculated after a discount change. An empty
        // discount type resets discountrate to zero under stopChange and returns true. The rate
        // type returns true unless the rate exceeds 100, in which case the edited field is
        // reverted and false is returned. Unit and fixed discount types return true only while
        // inputamount is on; any other type returns false. inputamount is unboxed in that branch,
        // so it must not be null there.
        String discountType = (String) getModel().getValue("discounttype", rowIndex);
        Boolean inputAmount = (Boolean) getModel().getValue("inputamount");
        if (DiscountTypeEnum.NULL.getValue().equals(discountType)) {
            getPageCache().put("stopChange", "true");
            getModel().setValue("discountrate", BigDecimal.ZERO, rowIndex);
            getPageCache().put("stopChange", "false");
            return true;
        } else if (DiscountTypeEnum.DISRATE.getValue().equals(discountType)) {
            BigDecimal discountRate = (BigDecimal) getModel().getValue("discountrate", rowIndex);
            // 折扣方式为“折扣率(%)”时，单位折扣(率)不能大于100
            if (discountRate != null && discountRate.compareTo(ONE_HUNDRED) > 0) {
                // Reverts whichever field raised the change: discounttype, discountrate or
                // discountamount.
                this.revertEntryValue(changeData, rowIndex, propName);
                this.getView().showTipNotification(
                    ResManager.loadKDString("折扣方式为“折扣率(%)”时，单位折扣(率)范围为：0≤单位折扣(率)<100。", "SCTM-P-582334",
                            "scmc-sctm"));
                return false;
            }
            return true;
        } else if ((DiscountTypeEnum.UNITDIS.getValue().equals(discountType)
                || DiscountTypeEnum.FIXEDDIS.getValue().equals(discountType)) && inputAmount) {
            return true;
        }
        return false;
    }

    /**
     * 数量改变，计算基本数量和辅计数量
     */
    private void changeQty(Object newValue, int rowIndex) {
        // Converts the new quantity into baseqty and, when the material allows it, into auxqty; a
        // non-numeric value, a missing material or a missing unit leaves the row unchanged.
        if (!(newValue instanceof BigDecimal)) {
            return;
        }
        IDataModel model = this.getModel();
        BigDecimal qty = (BigDecimal) newValue;

        // 物料
        DynamicObject material = (DynamicObject) model.getValue("material", rowIndex);
        // 单位
        DynamicObject unit = (DynamicObject) model.getValue("unit", rowIndex);
        if (material == null || unit == null) {
            return;
        }
        // 取物料主数据
        DynamicObject master = material.getDynamicObject("masterid");

        // 基本单位
        DynamicObject baseUnit = (DynamicObject) model.getValue("baseunit", rowIndex);
        // 辅计量单位
        DynamicObject auxUnit = (DynamicObject) model.getValue("auxunit", rowIndex);

        // Writes up to endInit are bracketed by beginInit and endInit, and the changed cells are
        // then pushed to the client explicitly with updateView.
        model.beginInit();

        // 基本单位
        if (baseUnit == null && master != null) {
            // A missing base unit is filled from the material master data so the conversion below
            // has a target.
            baseUnit = master.getDynamicObject("baseunit");
            if (baseUnit != null) {
                model.setValue("baseunit", baseUnit.getPkValue(), rowIndex);
            }
        }
        // baseqty is the new qty converted from the row unit to the base unit, keyed by the master
        // record's primary key.
        if (baseUnit != null && master != null) {
            // 基本数量
            Long masterId = (Long) master.getPkValue();
            BigDecimal baseQty = BillQuantityHelper.getDesQtyConv(masterId, unit, qty, baseUnit);
            model.setValue("baseqty", baseQty, rowIndex);

            // 辅计数量
            if (auxUnit != null) {
                // auxqty is derived from baseqty only when unitconvertdir is UINV_U2ND or
                // UINVANDU2ND; otherwise it keeps its current value.
                String unitConvertDir = master.getString("unitconvertdir");
                if (UnitConvertDirEnum.UINV_U2ND.getValue().equals(unitConvertDir)
                        || UnitConvertDirEnum.UINVANDU2ND.getValue().equals(unitConvertDir)) {
                    BigDecimal auxQty = BillQuantityHelper.getDesQtyConv(masterId, baseUnit, baseQty, auxUnit);
                    model.setValue("auxqty", auxQty, rowIndex);
                }
            }
        }
        model.endInit();
        this.getView().updateView("baseunit", rowIndex);
        this.getView().updateView("baseqty", rowIndex);
        this.getView().updateView("auxqty", rowIndex);
    }

    /**
     * 辅计量改变，反算数量
     */
    private void changeAuxQty(Object newValue, int rowIndex) {
        // Converts the new auxiliary quantity back to baseqty and then to qty; a non-numeric
        // value, a missing material or a missing auxiliary unit leaves the row unchanged.
        if (!(newValue instanceof BigDecimal)) {
            return;
        }
        IDataModel model = this.getModel();
        BigDecimal auxQty = (BigDecimal) newValue;
        // 物料
        DynamicObject material = (DynamicObject) model.getValue("material", rowIndex);
        // 辅计量单位
        DynamicObject auxUnit = (DynamicObject) model.getValue("auxunit", rowIndex);
        if (material == null || auxUnit == null) {
            return;
        }
        // 取物料主数据
        DynamicObject master = material.getDynamicObject("masterid");
        // 基本单位
        DynamicObject baseUnit = (DynamicObject) model.getValue("baseunit", rowIndex);
        // 单位
        DynamicObject unit = (DynamicObject) model.getValue("unit", rowIndex);

        // Unlike in changeQty, this baseunit default is written outside an init bracket.
        if (baseUnit == null && master != null) {
            baseUnit = master.getDynamicObject("baseunit");
            if (baseUnit != null) {
                model.setValue("baseunit", baseUnit.getPkValue(), rowIndex);
            }
        }

        // 基本单位与单位可能任一为空
        if (baseUnit != null && unit != null && master != null) {
            // baseqty is computed first and then converted into the row unit, so qty always passes
            // through the base unit.
            Long masterId = (Long) master.getPkValue();

            // The reverse conversion runs only when unitconvertdir is U2ND_UINV or UINVANDU2ND, so
            // with UINVANDU2ND the quantity and the auxiliary quantity each drive the other.
            String unitConvertDir = master.getString("unitconvertdir");
            if (UnitConvertDirEnum.U2ND_UINV.getValue().equals(unitConvertDir)
                    || UnitConvertDirEnum.UINVANDU2ND.getValue().equals(unitConvertDir)) {
                // 基本数量
                BigDecimal baseQty = BillQuantityHelper.getDesQtyConv(masterId, auxUnit, auxQty, baseUnit);
                // 数量
                BigDecimal qty = BillQuantityHelper.getDesQtyConv(masterId, baseUnit, baseQty, unit);
                model.beginInit();
                model.setValue("baseqty", baseQty, rowIndex);
                model.setValue("qty", qty, rowIndex);
                model.endInit();

                this.getView().updateView("baseqty", rowIndex);
                this.getView().updateView("qty", rowIndex);
            }
        }
    }

    /**
     * 单位改变，按单位精度校准数量并计算基本数量和辅计数量
     */
    private void changeUnit(Object newValue, int rowIndex) {
        // Rescales qty to the new unit's precision and rounding mode, then recomputes baseqty and
        // auxqty as changeQty does; a value that is not a unit object leaves the row unchanged.
        if (!(newValue instanceof DynamicObject)) {
            return;
        }
        DynamicObject unit = (DynamicObject) newValue;
        IDataModel model = this.getModel();
        // 物料
        DynamicObject material = (DynamicObject) model.getValue("material", rowIndex);
        // 数量
        BigDecimal qty = (BigDecimal) model.getValue("qty", rowIndex);
        // 根据单位精度校准数量
        int precision = BillQuantityHelper.getPrecision(unit);
        // The rounding mode comes back as an int accepted by setScale; for example, a qty of
        // 1.2345 in a unit with precision 2 and half-up rounding becomes 1.23.
        int precisionaccount = BillQuantityHelper.getPrecisionType(unit);
        qty = qty.setScale(precision, precisionaccount);

        model.beginInit();
        model.setValue("qty", qty, rowIndex);
        model.endInit();
        // A missing material, or a qty that is zero after rounding, stops here, so the derived
        // quantities keep their values.
        if (material == null || qty == null || qty.compareTo(BigDecimal.ZERO) == 0) {
            return;
        }
        // 取物料主数据
        DynamicObject master = material.getDynamicObject("masterid");
        // 基本单位
        DynamicObject baseUnit = (DynamicObject) model.getValue("baseunit", rowIndex);
        // 辅计量单位
        DynamicObject auxUnit = (DynamicObject) model.getValue("auxunit", rowIndex);

        if (baseUnit == null && master != null) {
            baseUnit = master.getDynamicObject("baseunit");
            if (baseUnit != null) {
                model.setValue("baseunit", baseUnit.getPkValue(), rowIndex);
            }
        }
        // Conversion starts from the rescaled qty, so baseqty and auxqty match the value now shown
        // in the qty cell.
        model.beginInit();
        // 基本单位
        if (baseUnit != null && master != null) {
            // 基本数量
            Long masterId = (Long) master.getPkValue();
            BigDecimal baseQty = BillQuantityHelper.getDesQtyConv(masterId, unit, qty, baseUnit);
            model.setValue("baseqty", baseQty, rowIndex);

            // 辅计数量
            if (auxUnit != null) {
                String unitConvertDir = master.getString("unitconvertdir");
                if (UnitConvertDirEnum.UINV_U2ND.getValue().equals(unitConvertDir)
                        || UnitConvertDirEnum.UINVANDU2ND.getValue().equals(unitConvertDir)) {
                    BigDecimal auxQty = BillQuantityHelper.getDesQtyConv(masterId, baseUnit, baseQty, auxUnit);
                    model.setValue("auxqty", auxQty, rowIndex);
                }
            }
        }
        model.endInit();
        this.getView().updateView("baseunit", rowIndex);
        this.getView().updateView("baseqty", rowIndex);
        this.getView().updateView("auxqty", rowIndex);
        this.getView().updateView("qty", rowIndex);
    }

    /**
     * 税率改变，设置税率值
     * @param taxRateID 税率
     * @param rowIndex 行号
     * @return 总是返回true
     */
    private boolean changeTaxRateID(DynamicObject taxRateID, int rowIndex) {
        // The caller in the taxrateid branch does not read the return value.
        IDataModel model = this.getModel();
        if (taxRateID != null) {
            // 税率
            model.setValue("taxrate", taxRateID.get("taxrate"), rowIndex);
        }else {
            model.setValue("taxrate", 0, rowIndex);
        }
        return true;
    }

    /**
     * check值是否合法
     * @param rowIndex 行号
     * @param propName 属性名称
     * @param changeData 变动数据
     * @return 合法返回true，否则恢复原值并返回false
     */
    private boolean isCheckDiscountRate(int rowIndex, String propName, ChangeData changeData) {
        // Only an explicit FALSE from checkDiscountRateToOther reverts the edited field and shows
        // the message, so a null result counts as valid here.
        Boolean result = Boolean.TRUE;
        Boolean isCheckDiscountRate = BackCalculationHelper.checkDiscountRateToOther(new int[]{rowIndex}, getModel());
        if (Boolean.FALSE.equals(isCheckDiscountRate)) {
            this.revertEntryValue(changeData, rowIndex, propName);
            this.showErrMsg();
            result = Boolean.FALSE;
        }
        return result;
    }

    /**
     * 提示信息
     */
    private void showErrMsg(){
        // One message is shared by every failed discount-rate check in this class.
        this.getView()
            .showTipNotification(ResManager.loadKDString("折扣方式为“折扣率(%)”时，单位折扣(率)为100，无法反算价格，请修改。",
                    "SCTM-P-728876", "scmc-sctm"));
    }

    /**
     * 恢复原来的值
     */
    private void revertEntryValue(ChangeData changeData, int rowIndex, String propName) {
        // stopChange brackets the write so that propertyChanged ignores the change caused by the
        // revert itself.
        getPageCache().put("stopChange", "true");
        getModel().setValue(propName, changeData.getOldValue(), rowIndex);
        getPageCache().put("stopChange", "false");
    }

    /**
     * 刷新表体****整行刷新耗时
     */
    private void doRefresh(ChangeData[] valueSet) {
        // 刷新整行
        boolean batchRefresh = false;
        // A null change set comes from header or whole-bill changes, so the whole grid is
        // refreshed.
        if(valueSet == null){
            getView().updateView("billentry");
        }else{
            // More than ten changes refresh the whole grid once; ten or fewer refresh ten fields
            // per row, so 10 changes push 100 cells while 11 trigger a single billentry refresh.
            if (valueSet.length > BigDecimal.TEN.intValue()) {
                batchRefresh = true;
            }
            if (batchRefresh) {
                getView().updateView("billentry");
            } else {
                for (ChangeData changeData : valueSet) {
                    int rowIndex = changeData.getRowIndex();
                    this.updateEntryAmountField(rowIndex);
                }
            }
        }
    }
    /**
     * 刷新单行数据
     * @param rowIndex 行号
     */
    private void updateEntryAmountField(int rowIndex) {
        // Pushes the seven price, discount and amount fields, plus the three cur-prefixed amount
        // fields, of one row to the client.
        IFormView view = getView();
        view.updateView("price", rowIndex);
        view.updateView("priceandtax", rowIndex);
        view.updateView("amount", rowIndex);
        view.updateView("taxamount", rowIndex);
        view.updateView("discountrate", rowIndex);
        view.updateView("discountamount", rowIndex);
        view.updateView("amountandtax", rowIndex);

        view.updateView("curamount", rowIndex);
        view.updateView("curtaxamount", rowIndex);
        view.updateView("curamountandtax", rowIndex);
    }


    /**
     * 单据头合计
     */
    private void doRefreshHeadAmount() {
        // Called after every recalculating branch so the three header totals shown match the
        // model.
        this.getView().updateView("totalallamount");
        this.getView().updateView("totaltaxamount");
        this.getView().updateView("totalamount");
    }

    /**
     * 切换录入金额后短时间内的字段变动恢复为原值
     *
     * @param propName 属性名称
     * @param fields 需恢复的字段
     * @param valueSet 变动数据
     * @return 已恢复返回true
     */
    private boolean isReturnOld(String propName, List<String> fields, ChangeData[] valueSet) {
        // Undoes an edit to one of the given fields when it arrives less than CHANGETIME after the
        // last inputamount toggle. The timestamp is removed on the first check of a listed field,
        // so at most one change set is undone per toggle: an edit 200 ms after the toggle is
        // reverted, one 600 ms after is kept, and the timestamp is dropped in both cases.
        if (fields != null && fields.contains(propName)) {
            String startTimeStr = getPageCache().get(CHANGE_INPUTAMOUNT_CACHE);
            if (startTimeStr != null && Long.valueOf(startTimeStr) != null) {
                getPageCache().remove(CHANGE_INPUTAMOUNT_CACHE);
                long startTime = Long.parseLong(startTimeStr);
                long endTime = System.currentTimeMillis();
                if (endTime - startTime < CHANGETIME) {
                    for (ChangeData changeData : valueSet) {
                        if (CommonUtils.isRealChanged(changeData)) {
                            int rowIndex = changeData.getRowIndex();
                            Object oldValue = changeData.getOldValue();
                            // The revert is written without stopChange, so it reaches
                            // propertyChanged again; by then the timestamp is gone, so the nested
                            // call does not revert again.
                            getModel().setValue(propName, oldValue, rowIndex);
                        }
                    }
                    return Boolean.TRUE;
                }
            }
        }
        return Boolean.FALSE;
    }

    /**
     * Returns a mutable list of the given names, or null for a null array; isReturnOld treats null
     * as matching no field.
     */
    private List<String> getFieldList(String[] strings) {
        List<String> fields = null;
        if (strings != null) {
            fields = new ArrayList<>(strings.length);
            Collections.addAll(fields, strings);
        }
        return fields;
    }

    /**
     * 是否手工录入的单据
     */
    private boolean isManual(String billCreType) {
        // Any value other than 1, 2 or 3, including a missing cache entry, counts as manual.
        if (!"1".equals(billCreType) && !"2".equals(billCreType) && !"3".equals(billCreType)) {
            return true;
        }
        return false;
    }
}
