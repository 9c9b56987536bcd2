/*
 * Checks that profit-center fields are filled in on every bill whose main organization has profit
 * centers enabled. Unlike the other validators, it is a static call that raises one KDBizException
 * listing all the problems, and it adds no per-entity messages. It returns early unless
 * profitcenter is an entry-level field and the entity type has a main-org key. A first pass
 * collects the distinct org ids for a single batch call to the bd ProfitCenterService, which
 * returns a map from org id to its enabled flag. A second pass then flags rows whose profit center
 * is missing (for org-owned rows) or whose counterparty profit center is missing, and stops after
 * 100 flagged rows.
 */
package kd.scmc.sctm.validator;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.util.StringUtils;
import kd.mpscmm.msbd.common.enums.OwnerTypeEnum;

public class ProfitCenterValidator {

    /**
     * 启用利润中心时，利润中心、对方利润中心字段校验。
     * @param dataEntities 数据实体集合
     * @param billEntityType 实体类型
     */
    public static void checkProfit(DynamicObject[] dataEntities, MainEntityType billEntityType) {

        // Empty input or a missing entity type means nothing is checked and no exception is
        // thrown.
        if (dataEntities == null || dataEntities.length < 1 || billEntityType == null) {
            return;
        }
        IDataEntityProperty profitCenter = billEntityType.findProperty("profitcenter");
        // A missing profitcenter field, or one that sits on the header instead of an entry, skips
        // the whole check.
        boolean isNotEntryField = profitCenter == null || !(profitCenter.getParent() instanceof EntryType);
        String mainOrgKey = billEntityType.getMainOrg();
        if (isNotEntryField || StringUtils.isEmpty(mainOrgKey)) {
            return;
        }
        // 数据实体的主业务组织
        Set<Long> orgIds = new HashSet<>(16);
        DynamicObject org;
        // Org ids are gathered in a set first, so duplicates across bills lead to a single service
        // call.
        for (DynamicObject dataEntity : dataEntities) {
            org = dataEntity.getDynamicObject(mainOrgKey);
            if (org == null || org.get("id") == null) {
                continue;
            }
            orgIds.add((Long) org.get("id"));
        }
        //key-组织id，value-组织利润中心参数设置值
        Map<Long, Boolean> orgEnableProMap = (Map<Long, Boolean>) DispatchServiceHelper.invokeBizService("bd",
                "bd","ProfitCenterService","batchEnableProfitCenter", new Object[]{new ArrayList<>(orgIds)});
        StringBuilder msgSb = new StringBuilder();

        // totalRow counts flagged rows across all bills together, not per bill.
        int totalRow = 0;
        String profitMulMsg = ResManager.loadKDString("启用利润中心，利润中心、对方利润中心字段为必录，请检查配置。", "SCTM-E-771461",
                "scmc-sctm");
        String profitMsg = ResManager.loadKDString("第%1$s行物料启用利润中心，利润中心不允许为空。", "SCTM-W-270314", "scmc-sctm");
        String cProfitMsg = ResManager.loadKDString("第%1$s行物料启用利润中心，对方利润中心不允许为空。", "SCTM-W-188432",
                "scmc-sctm");
        // 最多提示100行
        for (DynamicObject dataEntity : dataEntities) {
            // The outer loop stops too once the limit is passed, so no more bills are read.
            if (totalRow > 100) {
                break;
            }
            org = dataEntity.getDynamicObject(mainOrgKey);
            if (org == null || org.get("id") == null) {
                continue;
            }
            // Bills whose org is missing from the returned map, or mapped to false, are not
            // checked.
            Boolean curEnablePro = orgEnableProMap.get(org.get("id"));
            if (curEnablePro == null || !curEnablePro) {
                continue;
            }
            DynamicObjectCollection billEntrys = dataEntity.getDynamicObjectCollection("billentry");
            if (billEntrys == null || billEntrys.isEmpty()) {
                continue;
            }
            int size = billEntrys.size();
            DynamicObject entry;
            for (int i = 0; i < size; i++) {
                if (totalRow > 100) {
                    break;
                }
                entry = billEntrys.get(i);
                // 物料所属
                String ownerType = (String) entry.get("ownertype");
                // The profit center is required only when the owner type is an organization, while
                // the counterparty profit center is required on every row of an enabled org.
                boolean isProfitCenterNull = OwnerTypeEnum.OWNERTYPE_ORG.getValue().equals(ownerType)
                        && entry.get("profitcenter") == null;
                boolean isCProfitCenterNull = entry.get("cprofitcenter") == null;
                if (isProfitCenterNull || isCProfitCenterNull) {
                    // The count goes up before the message is added, so the 101st flagged row is
                    // counted but not written. For example, 150 bad rows give 100 lines, totalRow
                    // stops at 101, and "..." is appended.
                    totalRow += 1;
                    if (totalRow > 100) {
                        break;
                    }
                    String billNo = dataEntity.getString("billno");
                    String errorMsg = "";
                    if (isProfitCenterNull && isCProfitCenterNull) {
                        errorMsg = String.format(profitMulMsg, i + 1);
                    } else if (isProfitCenterNull) {
                        errorMsg = String.format(profitMsg, i + 1);
                    } else if (isCProfitCenterNull) {
                        errorMsg = String.format(cProfitMsg, i + 1);
                    }
                    // Each line starts with the bill number and ends with CRLF, so rows from
                    // different bills stay apart in one text.
                    msgSb.append(billNo).append("：").append(errorMsg).append("\r\n");
                }
            }
        }
        if (msgSb.length() > 0) {
            if (totalRow > 100) {
                msgSb.append("...");
            }
            // A single exception carries the messages for the whole batch.
            throw new KDBizException(msgSb.toString());
        }
    }

}
