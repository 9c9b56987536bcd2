/*
 * Checks each bill's material rows against the settle orgs its org may use. The org ids are looked
 * up once per bill, cancelled rows are skipped, and each failing row adds one message numbered by
 * its grid position.
 */
package kd.scmc.sctm.validator;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.mpscmm.msbd.business.helper.OrgHelper;
import kd.mpscmm.msbd.common.enums.ChangeTypeEnum;

/**
 * 结算组织校验
 * Every row that is not cancelled needs a settle org the order's org may settle with, as the
 * settle-org picker of ScPoEditPlugin offers them: the orgs of its settlement relation plus its own
 * accounting org, or any accounting org when it has no such relation.
 */
public class ScPoSettleOrgValidator extends AbstractValidator {

    @Override
    public Set<String> preparePropertys() {
        Set<String> preparePropertys = super.preparePropertys();
        // Requests entrysettleorg so that validate can read it from the loaded bill.
        preparePropertys.add("entrysettleorg");
        return preparePropertys;
    }

    @Override
    public void validate() {
        for (ExtendedDataEntity data : dataEntities) {
            DynamicObject bill = data.getDataEntity();
            DynamicObject org = bill.getDynamicObject("org");
            // A bill without an org gets an empty list, which falls through to the accounting-org
            // check below.
            List<Long> settleOrgIds = org == null ? new ArrayList<>() : getSettleOrgIds((Long) org.getPkValue());
            DynamicObjectCollection entrys = bill.getDynamicObjectCollection("billentry");
            for (int i = 0; i < entrys.size(); i++) {
                DynamicObject entry = entrys.get(i);
                if (ChangeTypeEnum.isCancel(entry.getString("entrychangetype"))) {
                    continue;
                }
                DynamicObject settleOrg = entry.getDynamicObject("entrysettleorg");
                if (settleOrg == null) {
                    // i + 1 also counts cancelled rows, so the number matches the row shown in the
                    // grid.
                    addErrorMessage(data, String.format(ResManager.loadKDString("物料明细第%1$s行的“结算组织”不能为空。",
                            "ScPoSettleOrgValidator_0", "scmc-sctm"), i + 1));
                } else if (settleOrgIds.isEmpty() ? !settleOrg.getBoolean("fisaccounting")
                        : !settleOrgIds.contains(settleOrg.getPkValue())) {
                    addErrorMessage(data, String.format(ResManager.loadKDString(
                            "物料明细第%1$s行的“结算组织”不是订单组织可结算的组织，请修改。", "ScPoSettleOrgValidator_1",
                            "scmc-sctm"), i + 1));
                }
            }
        }
    }

    /** The orgs of the org's settlement relation plus its own accounting org; empty without a relation. */
    @SuppressWarnings("unchecked")
    private static List<Long> getSettleOrgIds(Long orgId) {
        // The relation arguments are passed as given; the related org ids come back under the key
        // orgId.
        Map<String, Object> orgRelation = OrgHelper.getOrgRelation(orgId, "02", "10", "toorg");
        List<Long> orgIds = orgRelation == null || orgRelation.get("orgId") == null ? new ArrayList<>()
                : (List<Long>) orgRelation.get("orgId");
        // The company is looked up only when a relation exists, so an empty list still means there
        // is no relation.
        Map<String, Object> company = orgIds.isEmpty() ? null : OrgHelper.getCompanyByOrg(orgId, false, true);
        if (company != null) {
            orgIds.add((Long) company.get("id"));
        }
        return orgIds;
    }
}
