package kd.scmc.sctm.business;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;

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
        throw new UnsupportedOperationException("not yet");
    }

    /**
     * 打开子项跟踪（下推单据）的参数；没有时返回 null
     * @param args
     * @return
     */
    public static FormShowParameter getSubTrackDownShowParameter(AfterDoOperationEventArgs args) {
        throw new UnsupportedOperationException("not yet");
    }

    /**
     * 打开委外领料下推结果的参数；没有时返回 null
     * @param args
     * @return
     */
    public static FormShowParameter getImOutShowParameter(AfterDoOperationEventArgs args) {
        throw new UnsupportedOperationException("not yet");
    }

    /**
     * 没有可下推的数据时的提示
     * @return
     */
    public static String getNoPushedMessage() {
        throw new UnsupportedOperationException("not yet");
    }

    /**
     * 选择的单据超过最大查询数量时的提示
     * @return
     */
    public static String getQueryMaxMessage() {
        throw new UnsupportedOperationException("not yet");
    }

    /**
     * 主键以逗号连接成字符串
     * @param ids
     * @return
     */
    public static String collection2Str(Collection<Long> ids) {
        throw new UnsupportedOperationException("not yet");
    }

    /**
     * 更新物料行的已领套数，返回改动的字段
     * @param billEntryRow 物料分录行
     * @return
     */
    public static Set<String> updateSubDelGroupQty(DynamicObject billEntryRow) {
        throw new UnsupportedOperationException("not yet");
    }

    /**
     * 是否费用项目行类型；null 不是
     * @param lineType 行类型
     * @return
     */
    public static boolean isExpenseItemLineType(DynamicObject lineType) {
        throw new UnsupportedOperationException("not yet");
    }

    /**
     * 按子项数量和上下限比例更新子项数量上下限，返回改动的字段
     * @param subEntryRow 子项分录行
     * @param recalcBaseQty 是否同时重算基本数量（调用方自己重算时传 false）
     * @return
     */
    public static Set<String> updateSubQtyUpDown(DynamicObject subEntryRow, boolean recalcBaseQty) {
        throw new UnsupportedOperationException("not yet");
    }

    /**
     * 按上限或下限比例更新子项数量上限或下限，返回改动的字段
     * @param subEntryRow 子项分录行
     * @param isUp true 上限，false 下限
     * @return
     */
    public static Set<String> updateSubQtyUpDownByRate(DynamicObject subEntryRow, boolean isUp) {
        throw new UnsupportedOperationException("not yet");
    }

    /**
     * 手工修改税额后反算行金额
     * @param bill
     * @param rowIndexes 物料分录行号
     */
    public static void backCalculationByTaxAmount(DynamicObject bill, int[] rowIndexes) {
        throw new UnsupportedOperationException("not yet");
    }

    /**
     * 重算物料行下的全部子项
     * @param billEntryRow 物料分录行
     */
    public static void updateAllSubEntry(DynamicObject billEntryRow) {
        throw new UnsupportedOperationException("not yet");
    }

    /**
     * 按组件设置子项单位
     * @param subEntryRow 子项分录行
     */
    public static void updateSubUnit(DynamicObject subEntryRow) {
        throw new UnsupportedOperationException("not yet");
    }

    /**
     * 物料分录选中的行号
     * @param grid 物料分录表格
     * @return
     */
    public static int[] getSelectedRow(EntryGrid grid) {
        throw new UnsupportedOperationException("not yet");
    }

    /**
     * 物料行是否不投料
     * @param billEntryRow 物料分录行
     * @return
     */
    public static boolean isNotInput(DynamicObject billEntryRow) {
        throw new UnsupportedOperationException("not yet");
    }

    /**
     * 按物料行数量重算子项，返回改动的字段
     * @param subEntryRow 子项分录行
     * @param qty 物料行数量
     * @param baseQty 物料行基本数量
     * @return
     */
    public static Set<String> updateSubEntryRow(DynamicObject subEntryRow, BigDecimal qty, BigDecimal baseQty) {
        throw new UnsupportedOperationException("not yet");
    }

    /**
     * 物料行单位改变后重算子项用量，返回改动的字段
     * @param subEntryRow 子项分录行
     * @param baseQty 物料行基本数量
     * @return
     */
    public static Set<String> updateSubQtyRatio(DynamicObject subEntryRow, BigDecimal baseQty) {
        throw new UnsupportedOperationException("not yet");
    }

    /**
     * 重算子项基本数量，返回改动的字段
     * @param subEntryRow 子项分录行
     * @param baseQty 物料行基本数量
     * @return
     */
    public static Set<String> updateSubBaseQty(DynamicObject subEntryRow, BigDecimal baseQty) {
        throw new UnsupportedOperationException("not yet");
    }

    /**
     * 物料的默认委外BOM；没有时返回 null
     * @param materialMasterId 物料主档
     * @param orgId 组织
     * @return
     */
    public static Long getDefaultBom(Long materialMasterId, Long orgId) {
        throw new UnsupportedOperationException("not yet");
    }

    /**
     * 组件的默认单位（基本单位）
     * @param subMaterial 组件，可为 null
     * @return
     */
    public static DynamicObject getDefaultUnit(DynamicObject subMaterial) {
        throw new UnsupportedOperationException("not yet");
    }

    /**
     * 该货主类型下是否可以更新子项货主
     * @param subOwnerType 货主类型
     * @return
     */
    public static boolean canUpdateSubOwner(String subOwnerType) {
        throw new UnsupportedOperationException("not yet");
    }

    /**
     * 组织是否库存组织
     * @param orgId
     * @return
     */
    public static boolean isInvOrg(Long orgId) {
        throw new UnsupportedOperationException("not yet");
    }
}
