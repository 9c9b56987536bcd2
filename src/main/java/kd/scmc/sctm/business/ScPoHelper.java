/*
 * Helpers for the order (sctm_scpo) and its material rows. They recalculate issue rows
 * (billentry_sub), refresh delivered set counts, back-calculate amounts after a typed tax amount,
 * fill unit and BOM defaults, and build the show parameters and messages of its operations.
 * Recalculation flows downward: updateAllSubEntry runs updateSubEntryRow for each issue row, then
 * refreshes the row's set count. updateSubEntryRow sets subqty, its limits, the base qty converted
 * from it, the base limits and qtyratio. Each update writes a field only when its value changes
 * and returns the keys it wrote. Operation plugins store ids on the operation's option before the
 * operation runs and read them back under the same key afterwards.
 */
package kd.scmc.sctm.business;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.mpscmm.msbd.business.helper.BillQuantityHelper;
import kd.mpscmm.msbd.business.helper.CurrencyHelper;
import kd.mpscmm.msbd.business.helper.SCMCBomHelper;
import kd.mpscmm.msbd.common.enums.BillStatusEnum;
import kd.mpscmm.msbd.common.enums.ChangeTypeEnum;
import kd.mpscmm.msbd.common.enums.EnableStatusEnum;
import kd.mpscmm.msbd.common.enums.ExchangeTypeEnum;
import kd.mpscmm.msbd.common.enums.OwnerTypeEnum;
import kd.mpscmm.msbd.common.utils.BigDecimalUtil;
import kd.scmc.sctm.common.enums.SubType;

/**
 * 委外订单工具
 * 
 */
public class ScPoHelper {

    /**
     * 操作前把值放入操作的自定义参数
     * @param args
     * @param key
     * @param value
     */
    public static void setCustomParam(BeforeDoOperationEventArgs args, String key, String value) {
        ((AbstractOperate) args.getSource()).getOption().setVariableValue(key, value);
    }

    /**
     * 打开子项跟踪（下推单据）的参数；没有时返回 null
     * @param args
     * @return
     */
    public static FormShowParameter getSubTrackDownShowParameter(AfterDoOperationEventArgs args) {
        // The value is the comma-joined entry ids that collection2Str builds, stored under the
        // list's form id; a blank value means the operation left nothing to show.
        String entryIds = ((AbstractOperate) args.getSource()).getOption().getVariableValue("sctm_scposublist", "");
        if (StringUtils.isBlank(entryIds)) {
            return null;
        }
        List<Long> ids = new ArrayList<>();
        // Each piece is trimmed before parsing, so "1, 2" gives 1 and 2; a piece that is not a
        // number makes Long.valueOf throw NumberFormatException.
        for (String id : entryIds.split(",")) {
            ids.add(Long.valueOf(id.trim()));
        }
        ListShowParameter parameter = new ListShowParameter("sctm_scposublist");
        // The list opens filtered to the sub-list rows of those order entries only.
        parameter.getListFilterParameter().getQFilters().add(new QFilter("scpoentryid", "in", ids));
        return parameter;
    }

    /**
     * 打开委外领料下推结果的参数；没有时返回 null
     * @param args
     * @return
     */
    public static FormShowParameter getImOutShowParameter(AfterDoOperationEventArgs args) {
        return getBillShowParameter(args, "im_osmaterialreqoutbill");
    }

    /**
     * Shows the bill of the form whose id the operation's option holds under the form id, with
     * custom param "pkid"; null when the option holds none.
     */
    static FormShowParameter getBillShowParameter(AfterDoOperationEventArgs args, String formId) {
        // The form id doubles as the option key, so each pushed bill type keeps its own id slot.
        String billId = ((AbstractOperate) args.getSource()).getOption().getVariableValue(formId, "");
        if (StringUtils.isBlank(billId)) {
            return null;
        }
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);
        // The id is passed as a Long under pkid; a non-numeric id makes Long.valueOf throw before
        // any form is built.
        parameter.setCustomParam("pkid", Long.valueOf(billId));
        return parameter;
    }

    /**
     * 没有可下推的数据时的提示
     * @return
     */
    public static String getNoPushedMessage() {
        // loadKDString returns the text for resource key ScPoHelper_0 in project scmc-sctm, with
        // the Chinese text as its default.
        return ResManager.loadKDString("没有可查看的订单子表：订单须已审核，且有投料方式不为“不投料”的物料明细。", "ScPoHelper_0",
                "scmc-sctm");
    }

    /**
     * 选择的单据超过最大查询数量时的提示
     * @return
     */
    public static String getQueryMaxMessage() {
        return ResManager.loadKDString("最多支持选择1000张订单查看订单子表，请修改。", "ScPoHelper_1", "scmc-sctm");
    }

    /**
     * 主键以逗号连接成字符串
     * @param ids
     * @return
     */
    public static String collection2Str(Collection<Long> ids) {
        // An empty collection gives an empty string, which the show-parameter builders treat as
        // nothing to show; a single id gives no comma.
        return ids.stream().map(String::valueOf).collect(Collectors.joining(","));
    }

    /**
     * 更新物料行的已领套数，返回改动的字段
     * @param billEntryRow 物料分录行
     * @return
     */
    public static Set<String> updateSubDelGroupQty(DynamicObject billEntryRow) {
        // An issue row that is not cancelled covers as many whole sets as its delivered base qty
        // holds its base qty per set (subbaseqty / the row's baseqty); the row has the sets of its
        // scarcest issue row, 0 without one.
        BigDecimal groupQty = null;
        for (DynamicObject subRow : billEntryRow.getDynamicObjectCollection("billentry_sub")) {
            BigDecimal subBaseQty = subRow.getBigDecimal("subbaseqty");
            // Cancelled rows are left out, and a zero per-set base qty is skipped so the division
            // below never gets a zero divisor.
            if (ChangeTypeEnum.isCancel(subRow.getString("subentrychangetype"))
                    || subBaseQty.signum() == 0) {
                continue;
            }
            // Example: row baseqty 10, subbaseqty 20 (2 per set), delivered 7 gives 7 × 10 / 20 =
            // 3.5, cut down to 3 whole sets. Multiplying before dividing keeps the per-set ratio
            // from being rounded first.
            BigDecimal sets = subRow.getBigDecimal("subdelbaseqty").multiply(billEntryRow.getBigDecimal("baseqty"))
                    .divide(subBaseQty, 0, RoundingMode.DOWN);
            // Keeps the smallest count seen, because a set needs every component.
            groupQty = groupQty == null || sets.compareTo(groupQty) < 0 ? sets : groupQty;
        }
        groupQty = groupQty == null ? BigDecimal.ZERO : groupQty;
        // An unchanged count returns no keys and leaves the row untouched.
        if (groupQty.compareTo(billEntryRow.getBigDecimal("subdelgroupqty")) == 0) {
            return Collections.emptySet();
        }
        billEntryRow.set("subdelgroupqty", groupQty);
        return Collections.singleton("subdelgroupqty");
    }

    /**
     * 是否费用项目行类型；null 不是
     * @param lineType 行类型
     * @return
     */
    public static boolean isExpenseItemLineType(DynamicObject lineType) {
        return lineType != null && EXPENSE_ITEM.equals(lineType.getString("serviceattribute"));
    }

    /** bd_linetype.serviceattribute of an expense item (费用项目) line. */
    private static final String EXPENSE_ITEM = "2";

    /**
     * 按子项数量和上下限比例更新子项数量上下限，返回改动的字段；只更新数量的上下限，不更新基本数量的上下限
     * @param subEntryRow 子项分录行
     * @param recalcBaseQty 不使用（调用方的签名，均传 false）
     * @return
     */
    public static Set<String> updateSubQtyUpDown(DynamicObject subEntryRow, boolean recalcBaseQty) {
        Set<String> keys = new LinkedHashSet<>();
        // Only the issue-unit limits are touched here (base false); the base-unit limits are
        // recalculated by updateSubBaseQty after the base qty itself.
        limitUpdate(subEntryRow, true, false, keys);
        limitUpdate(subEntryRow, false, false, keys);
        return keys;
    }

    /**
     * Sets the up (or down) limit of the issue qty (or of the issue base qty) from its rate in %,
     * rounded as the unit says: 10 with up rate 20 and down rate 30 gives 12 and 7; no rate gives
     * the qty itself; the down limit is never below 0.
     */
    private static void limitUpdate(DynamicObject subEntryRow, boolean isUp, boolean base, Set<String> keys) {
        String qtyKey = base ? "subbaseqty" : "subqty";
        // Rates are percentages, so 20 becomes 0.2; a missing rate counts as 0 and leaves the
        // limit equal to the qty.
        BigDecimal rate = BigDecimalUtil.getNotNull(subEntryRow.getBigDecimal(isUp ? "subrateup" : "subratedown"))
                .divide(BigDecimalUtil.HUNDRED);
        // The down factor is clamped at 0, so a down rate above 100 gives a limit of 0 rather than
        // a negative one: 150 % gives 1 − 1.5, which becomes 0.
        BigDecimal factor = isUp ? BigDecimal.ONE.add(rate) : BigDecimal.ONE.subtract(rate).max(BigDecimal.ZERO);
        BigDecimal limit = BigDecimalUtil.getNotNull(subEntryRow.getBigDecimal(qtyKey)).multiply(factor);
        // The target key is built from the qty key (subqtyup, subqtydown, subbaseqtyup or
        // subbaseqtydown), and each limit is rounded by the unit that matches its qty.
        qtySet(subEntryRow, qtyKey + (isUp ? "up" : "down"),
                qtyRound(limit, subEntryRow.getDynamicObject(base ? "subbaseunit" : "subunit")), keys);
    }

    /** A quantity rounded to the unit's precision and rounding; as it is without a unit. */
    private static BigDecimal qtyRound(BigDecimal qty, DynamicObject unit) {
        // setScale applies the unit's decimals and rounding type, so with 0 decimals 2.5 becomes 2
        // or 3 depending on the unit.
        return unit == null ? qty
                : qty.setScale(BillQuantityHelper.getPrecision(unit), BillQuantityHelper.getPrecisionType(unit));
    }

    /** Writes the value when it differs from the row's and records the key as changed. */
    private static void qtySet(DynamicObject row, String key, BigDecimal value, Set<String> keys) {
        BigDecimal old = row.getBigDecimal(key);
        // compareTo ignores scale, so 22 and 22.00 count as equal and the key is not reported; a
        // null old value is always written.
        if (old == null || old.compareTo(value) != 0) {
            row.set(key, value);
            keys.add(key);
        }
    }

    /**
     * 按上限或下限比例更新子项数量上限或下限，返回改动的字段
     * @param subEntryRow 子项分录行
     * @param isUp true 上限，false 下限
     * @return
     */
    public static Set<String> updateSubQtyUpDownByRate(DynamicObject subEntryRow, boolean isUp) {
        Set<String> keys = new LinkedHashSet<>();
        // When only one side's rate changes, both the issue-qty limit and the base-qty limit of
        // that side are recalculated together.
        limitUpdate(subEntryRow, isUp, false, keys);
        limitUpdate(subEntryRow, isUp, true, keys);
        return keys;
    }

    /**
     * 手工修改税额后反算行金额
     * @param bill
     * @param rowIndexes 物料分录行号
     */
    public static void backCalculationByTaxAmount(DynamicObject bill, int[] rowIndexes) {
        // The tax-inclusive total stays; the net amount takes the rest, e.g. 113 with tax 15 gives 98,
        // and the header total moves by the row's difference. The net price keeps its share of the
        // tax-inclusive price (priceandtax × amount / amountandtax).
        int precision = BackCalculationHelper.getPrecision(bill);
        // Local-currency amounts use the local currency precision, while row amounts use the
        // bill's amount precision.
        int curPrecision = BackCalculationHelper.getCurrencyPrecision(bill);
        BigDecimal exchangeRate = bill.getBigDecimal("exchangerate");
        boolean isIndirectRate = ExchangeTypeEnum.isIndirectRate(bill.getString("exchangetype"));
        DynamicObjectCollection rows = bill.getDynamicObjectCollection("billentry");
        for (int rowIndex : rowIndexes) {
            DynamicObject row = rows.get(rowIndex);
            BigDecimal amountAndTax = row.getBigDecimal("amountandtax");
            BigDecimal taxAmount = row.getBigDecimal("taxamount");
            // Rounded half-up to the bill's amount precision before it feeds the header total and
            // the price.
            BigDecimal amount = amountAndTax.subtract(taxAmount).setScale(precision, RoundingMode.HALF_UP);
            // The header total moves by the new amount minus the old one, so this must run before
            // row.set("amount") below overwrites the old value. For example, old 100 and new 98
            // lower totalamount by 2.
            bill.set("totalamount", bill.getBigDecimal("totalamount").add(amount.subtract(row.getBigDecimal("amount"))));
            // A zero tax-inclusive amount leaves the price as it is, so no division by zero
            // happens.
            if (amountAndTax.signum() != 0) {
                row.set("price", row.getBigDecimal("priceandtax").multiply(amount).divide(amountAndTax,
                        BackCalculationHelper.PRECISION, RoundingMode.HALF_UP));
            }
            // Converted with the bill's exchange rate, treated as direct or indirect per
            // exchangetype, and rounded to the local currency precision.
            BigDecimal curTaxAmount = CurrencyHelper.convert(taxAmount, exchangeRate, isIndirectRate, curPrecision,
                    RoundingMode.HALF_UP);
            row.set("amount", amount);
            row.set("curtaxamount", curTaxAmount);
            // The local net amount is local total minus local tax, so the three local fields stay
            // consistent even when conversion rounding differs.
            row.set("curamount", row.getBigDecimal("curamountandtax").subtract(curTaxAmount));
        }
    }

    /**
     * 重算物料行下的全部子项
     * @param billEntryRow 物料分录行
     */
    public static void updateAllSubEntry(DynamicObject billEntryRow) {
        for (DynamicObject subEntryRow : billEntryRow.getDynamicObjectCollection("billentry_sub")) {
            // Both values come from the material row: qty only gates fixed usage, while baseqty
            // scales all other usage and the ratio.
            updateSubEntryRow(subEntryRow, billEntryRow.getBigDecimal("qty"), billEntryRow.getBigDecimal("baseqty"));
        }
        // Runs last because it reads the subbaseqty values just recalculated; the keys it returns
        // are dropped.
        updateSubDelGroupQty(billEntryRow);
    }

    /**
     * 按组件设置子项单位
     * @param subEntryRow 子项分录行
     */
    public static void updateSubUnit(DynamicObject subEntryRow) {
        DynamicObject baseUnit = getDefaultUnit(subEntryRow.getDynamicObject("submaterial"));
        // The base unit always follows the component, but the issue unit is filled only when
        // empty, so a chosen issue unit survives a change of component.
        subEntryRow.set("subbaseunit", baseUnit);
        if (subEntryRow.getDynamicObject("subunit") == null) {
            subEntryRow.set("subunit", baseUnit);
        }
    }

    /**
     * 物料分录选中的行号
     * @param grid 物料分录表格
     * @return
     */
    public static int[] getSelectedRow(EntryGrid grid) {
        int[] rows = grid == null ? null : grid.getSelectRows();
        // Callers always get an array to loop over: no grid or no selection gives an empty one.
        return rows == null ? new int[0] : rows;
    }

    /**
     * 物料行是否不投料
     * @param billEntryRow 物料分录行
     * @return
     */
    public static boolean isNotInput(DynamicObject billEntryRow) {
        // Delegates to SubType, so a null subtype does not count as not-input.
        return SubType.isNotInput(billEntryRow.getString("subtype"));
    }

    /**
     * 按物料行数量重算子项，返回改动的字段
     * @param subEntryRow 子项分录行
     * @param qty 物料行数量（固定用量只在物料行有数量时投料）
     * @param baseQty 物料行基本数量
     * @return
     */
    public static Set<String> updateSubEntryRow(DynamicObject subEntryRow, BigDecimal qty, BigDecimal baseQty) {
        // Standard usage = numerator / denominator issue units per base unit of the material row
        // (qtytype "2": per row, only when the row has a qty); the scrap rate adds the waste, e.g.
        // 2/1 for base qty 10 with 10 % gives 22, or 22.22 with waste formula "B".
        Set<String> keys = new LinkedHashSet<>();
        BigDecimal denominator = BigDecimalUtil.getNotNull(subEntryRow.getBigDecimal("qtydenominator"));
        // A zero or missing denominator gives zero usage instead of a division error. The quotient
        // keeps BackCalculationHelper.PRECISION decimals so rounding to the unit happens only
        // once, at the end.
        BigDecimal usage = denominator.signum() == 0 ? BigDecimal.ZERO
                : BigDecimalUtil.getNotNull(subEntryRow.getBigDecimal("qtynumerator")).divide(denominator,
                        BackCalculationHelper.PRECISION, RoundingMode.HALF_UP);
        BigDecimal need;
        if (SCMCBomHelper.QTY_TYPE_FIXED.equals(subEntryRow.getString("qtytype"))) {
            // Fixed usage ignores the row's size: with qty 10 and baseqty 120, a usage of 5 stays
            // 5, and it drops to 0 when largeZero rejects the qty.
            need = BigDecimalUtil.largeZero(qty) ? usage : BigDecimal.ZERO;
        } else {
            // Variable usage scales with the base qty; a missing base qty counts as 0.
            need = usage.multiply(BigDecimalUtil.getNotNull(baseQty));
        }
        // The scrap rate is a percentage, so 10 becomes 0.1 before the waste formula applies it.
        BigDecimal scrapRate = BigDecimalUtil.getNotNull(subEntryRow.getBigDecimal("scraprate"))
                .divide(BigDecimalUtil.HUNDRED);
        if (WASTE_FORMULA_DIVIDE.equals(subEntryRow.getString("wasteformula"))) {
            need = need.divide(BigDecimal.ONE.subtract(scrapRate), BackCalculationHelper.PRECISION, RoundingMode.HALF_UP);
        } else {
            need = need.multiply(BigDecimal.ONE.add(scrapRate));
        }
        // Order matters: subqty comes first, then its limits, then the base qty converted from the
        // new subqty, whose limits and ratio follow inside updateSubBaseQty.
        qtySet(subEntryRow, "subqty", qtyRound(need, subEntryRow.getDynamicObject("subunit")), keys);
        keys.addAll(updateSubQtyUpDown(subEntryRow, false));
        keys.addAll(updateSubBaseQty(subEntryRow, baseQty));
        return keys;
    }

    /** wasteformula that divides by (1 - scrap rate); any other multiplies by (1 + scrap rate). */
    private static final String WASTE_FORMULA_DIVIDE = "B";

    /**
     * 物料行单位改变后重算子项用量，返回改动的字段
     * @param subEntryRow 子项分录行
     * @param baseQty 物料行基本数量
     * @return
     */
    public static Set<String> updateSubQtyRatio(DynamicObject subEntryRow, BigDecimal baseQty) {
        // qtyratio = issue base qty per base unit of the material row
        Set<String> keys = new LinkedHashSet<>();
        // Example: subbaseqty 75 against base qty 30 gives 2.5; when largeZero rejects the base
        // qty, for example 0, the ratio is 0.
        BigDecimal ratio = BigDecimalUtil.largeZero(baseQty)
                ? BigDecimalUtil.getNotNull(subEntryRow.getBigDecimal("subbaseqty")).divide(baseQty,
                        BackCalculationHelper.PRECISION, RoundingMode.HALF_UP)
                : BigDecimal.ZERO;
        qtySet(subEntryRow, "qtyratio", ratio, keys);
        return keys;
    }

    /**
     * 重算子项基本数量，返回改动的字段
     * @param subEntryRow 子项分录行
     * @param baseQty 物料行基本数量
     * @return
     */
    public static Set<String> updateSubBaseQty(DynamicObject subEntryRow, BigDecimal baseQty) {
        Set<String> keys = new LinkedHashSet<>();
        DynamicObject subMaterial = subEntryRow.getDynamicObject("submaterial");
        // Converts subqty from the issue unit to the base unit through the material master. The
        // tests show 3 bags becoming 75 kg, and a missing conversion throwing KDBizException.
        BigDecimal subBaseQty = BillQuantityHelper.getDesQtyConv(
                subMaterial == null ? null : (Long) materialMaster(subMaterial).getPkValue(),
                subEntryRow.getDynamicObject("subunit"), BigDecimalUtil.getNotNull(subEntryRow.getBigDecimal("subqty")),
                subEntryRow.getDynamicObject("subbaseunit"));
        qtySet(subEntryRow, "subbaseqty", subBaseQty, keys);
        // The base limits are computed after subbaseqty is stored, because limitUpdate reads that
        // value from the row.
        limitUpdate(subEntryRow, true, true, keys);
        limitUpdate(subEntryRow, false, true, keys);
        // The ratio comes last because it divides the new subbaseqty.
        keys.addAll(updateSubQtyRatio(subEntryRow, baseQty));
        return keys;
    }

    /** The material's master (bd_material.masterid); a material without one is its own master. */
    private static DynamicObject materialMaster(DynamicObject material) {
        DynamicObject master = material.getDynamicObject("masterid");
        return master == null ? material : master;
    }

    /**
     * 物料的默认委外BOM；没有时返回 null
     * @param materialMasterId 物料主档
     * @param orgId 组织
     * @return
     */
    public static Long getDefaultBom(Long materialMasterId, Long orgId) {
        // Only an audited, enabled BOM that is marked as default for the material master
        // qualifies.
        QFilter filter = new QFilter("material", "=", materialMasterId);
        filter.and(new QFilter("status", "=", BillStatusEnum.AUDIT.getValue()))
                .and(new QFilter("enable", "=", EnableStatusEnum.ENABLE.getValue()))
                .and(new QFilter("isdefault", "=", true));
        // The org's base-data filter limits the search to BOMs that org may use. Only the id is
        // loaded, and no match gives null.
        DynamicObject bom = BusinessDataServiceHelper.loadSingleFromCache("bd_scbom", "id",
                new QFilter[] { filter, BaseDataServiceHelper.getBaseDataFilter("bd_scbom", orgId) });
        return bom == null ? null : (Long) bom.getPkValue();
    }

    /**
     * 组件的默认单位（基本单位）
     * @param subMaterial 组件，可为 null
     * @return
     */
    public static DynamicObject getDefaultUnit(DynamicObject subMaterial) {
        // The base unit is read from the master, so every copy of a material that points to the
        // same master shares it.
        return subMaterial == null ? null : materialMaster(subMaterial).getDynamicObject("baseunit");
    }

    /**
     * 该货主类型下是否可以更新子项货主
     * @param subOwnerType 货主类型
     * @return
     */
    public static boolean canUpdateSubOwner(String subOwnerType) {
        // Default owners are orgs, so only an org-typed owner is (re)defaulted.
        return OwnerTypeEnum.OWNERTYPE_ORG.getValue().equals(subOwnerType);
    }

    /**
     * 组织是否库存组织
     * @param orgId
     * @return
     */
    public static boolean isInvOrg(Long orgId) {
        // A null id skips the load; an org that is missing or lacks the fisinventory flag gives
        // false.
        DynamicObject org = orgId == null ? null : BusinessDataServiceHelper.loadSingleFromCache(orgId, "bos_org");
        return org != null && org.getBoolean("fisinventory");
    }
}
