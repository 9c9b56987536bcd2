/*
 * Checks change bills on submit so that material rows keep a quantity and, outside row-cancel
 * mode, not every row is cancelled. validate learns from ChangeModelHelper whether the entity uses
 * row cancellation. It then fills srcEntryQtyMap with one query against sctm_scpo before checking
 * each bill, so the map must be loaded before checkEntry runs. Errors name the row by a one-based
 * number.
 */
package kd.scmc.sctm.validator;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mpscmm.msbd.changemodel.business.helper.ChangeModelHelper;
import kd.mpscmm.msbd.common.enums.ChangeTypeEnum;
import kd.mpscmm.msbd.common.utils.BigDecimalUtil;

/**
 * 变更单提交校验
 */
public class XScPoSubmitValidator extends AbstractValidator implements Serializable {
    private static final long serialVersionUID = -8338610661685945189L;
    /**
     * Key matched against billentry.id of sctm_scpo when reading source quantities.
     */
    private static final String SRC_ENTRY_ID = "entrysrcid";
    /**
     * 源单明细行数量 <源单明细行ID，源单数量>
     */
    private Map<Long, BigDecimal> srcEntryQtyMap = new HashMap<>(16);

    @Override
    public void validate() {
        // The mode decides both whether source quantities are fetched and which rules checkEntry
        // applies; the map is replaced on every call.
        Boolean rowCancel = ChangeModelHelper.isRowCancel(this.getEntityKey());
        this.srcEntryQtyMap = querySrcEntryQtyMap(rowCancel);
        for (ExtendedDataEntity data : dataEntities) {
            this.checkEntry(data, rowCancel);
        }
    }

    /**
     * 校验表体行
     */
    private void checkEntry(ExtendedDataEntity extendedData, Boolean rowCancel) {
        DynamicObject bill = extendedData.getDataEntity();
        DynamicObjectCollection entry = bill.getDynamicObjectCollection("billentry");
        if (entry == null) {
            return;
        }
        // An empty collection leaves isAllCancel true, so it fails the same as all-cancelled rows.
        if (!rowCancel) {
            boolean isAllCancel = true;
            for (int i = 0; i < entry.size(); i++) {
                DynamicObject billEntry = entry.get(i);
                if (!ChangeTypeEnum.CANCEL.getValue().equals(billEntry.getString("entrychangetype"))) {
                    isAllCancel = false;
                    break;
                }
            }
            if (isAllCancel) {
                // 物料明细不允许全部取消。
                addErrorMessage(extendedData, ResManager.loadKDString("物料明细不允许全部取消。","XPoJoinQtyAmountValidator_5", "scmc-sctm"));
            }
        }
        for (int i = 0; i < entry.size(); i++) {
            DynamicObject row = entry.get(i);
            String entryChangeType = row.getString("entrychangetype");
            // A null quantity is read as zero, so a blank quantity fails just like an explicit 0.
            BigDecimal qty = BigDecimalUtil.getNotNull(row.getBigDecimal("qty"));
            // In row-cancel mode, cancelled rows and rows with a nonzero quantity pass. An updated
            // row fails only when its source quantity is above zero: 0 against a source of 10
            // fails, while a source of 0 or a missing one passes. New rows at 0 always fail, and
            // other change types pass.
            if (rowCancel) {
                if (ChangeTypeEnum.isCancel(entryChangeType)) {continue;}
                if (!BigDecimalUtil.isZero(qty)) {continue;}
                if (ChangeTypeEnum.isUpdate(entryChangeType)) {
                    BigDecimal srcQty = this.srcEntryQtyMap.get(row.getLong(SRC_ENTRY_ID));
                    if (srcQty != null && BigDecimalUtil.largeZero(srcQty)) {
                        // 请填写“物料明细”第%1$s行的“数量”。
                        addErrorMessage(extendedData, ResManager.loadKDString("请填写“物料明细”第%1$s行的“数量”。", "XScPoSubmitValidator_1", "scmc-sctm", new Object[]{i + 1}));
                    }
                } else if (ChangeTypeEnum.ADDNEW.getValue().equals(entryChangeType)) {
                    // 请填写“物料明细”第%1$s行的“数量”。
                    addErrorMessage(extendedData, ResManager.loadKDString("请填写“物料明细”第%1$s行的“数量”。", "XScPoSubmitValidator_1", "scmc-sctm", new Object[]{i + 1}));
                }
                // Keeps row-cancel rows out of the plain zero check below.
                continue;
            }
            // Without row cancellation, every zero-quantity row fails, cancelled rows included.
            if (BigDecimalUtil.isZero(qty)) {
                // 请填写“物料明细”第%1$s行的“数量”。
                addErrorMessage(extendedData, ResManager.loadKDString("请填写“物料明细”第%1$s行的“数量”。", "XScPoSubmitValidator_1", "scmc-sctm", new Object[]{i + 1}));
            }
        }
    }

    /**
     * 查询数量为0的变更行所对应源单明细行的数量。
     * <p>返回 <源单明细行ID:源单数量></p>
     *
     * @param rowCancel 是否行取消
     * @return 源单明细行ID与源单数量的对应关系
     */
    private Map<Long, BigDecimal> querySrcEntryQtyMap(Boolean rowCancel) {
        Map<Long, BigDecimal> result = new HashMap<>(16);
        // Outside row-cancel mode, or when the mode is null, no query runs and the map stays
        // empty.
        if (rowCancel == null || !rowCancel) {
            return result;
        }
        Set<Long> srcEntryIds = new HashSet<>(16);
        for (ExtendedDataEntity data : this.dataEntities) {
            DynamicObject bill = data.getDataEntity();
            if (bill == null) {
                continue;
            }
            DynamicObjectCollection entry = bill.getDynamicObjectCollection("billentry");
            if (entry == null || entry.isEmpty()) {
                continue;
            }

            for (int i = 0; i < entry.size(); i++) {
                DynamicObject row = entry.get(i);
                if (row == null) {
                    continue;
                }
                String entryChangeType = row.getString("entrychangetype");
                BigDecimal qty = BigDecimalUtil.getNotNull(row.getBigDecimal("qty"));
                if (!BigDecimalUtil.isZero(qty)) {
                    continue;
                }
                // Collects only zero-quantity updated rows, which are the same rows checkEntry
                // looks up. A zero source id links to no row and is skipped.
                if (ChangeTypeEnum.isUpdate(entryChangeType)) {
                    long srcId = row.getLong(SRC_ENTRY_ID);
                    if (srcId != 0) {
                        srcEntryIds.add(srcId);
                    }
                }
            }
        }
        if (srcEntryIds.isEmpty()) {
            return result;
        }
        // The filter is on entry ids, so rows from different orders all go into one map keyed by
        // entry id.
        try (DataSet queryDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "sctm_scpo", "id,billentry.id as entryid,billentry.qty as qty",
                new QFilter[]{new QFilter("billentry.id", "in", srcEntryIds)}, null)) {
            while (queryDataSet != null && queryDataSet.hasNext()) {
                Row srcRow = queryDataSet.next();
                // A null source qty is stored as null, and checkEntry then raises no error for
                // that row.
                result.put(srcRow.getLong("entryid"), srcRow.getBigDecimal("qty"));
            }
        }
        return result;
    }
}
