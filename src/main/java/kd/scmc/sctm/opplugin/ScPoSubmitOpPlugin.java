/*
 * Sets up the submit operation: it loads the fields the checks need, registers five validators and
 * runs a profit center check inside the transaction. onPreparePropertys brings in bill number,
 * entries with change type and BOM, org, owner type, amounts, paid amount, the overpay flag and
 * both profit center fields so the validators and the transactional check can read them.
 */
package kd.scmc.sctm.opplugin;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.scmc.sctm.validator.BomValidator;
import kd.scmc.sctm.validator.ProfitCenterValidator;
import kd.scmc.sctm.validator.ScPoSettleOrgValidator;
import kd.scmc.sctm.validator.ScPoSubEntryValidator;
import kd.scmc.sctm.validator.TaxAmountValidator;
import kd.scmc.sctm.validator.XScPoPaidAmountValidator;

/**
 * ScPoSubmitOpPlugin
 * 委外订单 提交的插件
 *
 */
public class ScPoSubmitOpPlugin extends AbstractOperationServicePlugIn {
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        e.getFieldKeys().add("billno");
        e.getFieldKeys().add("billentry");
        e.getFieldKeys().add("entrychangetype");
        e.getFieldKeys().add("bom");
        e.getFieldKeys().add("subtype");
        e.getFieldKeys().add("org");
        e.getFieldKeys().add("ownertype");
        e.getFieldKeys().add("amountandtax");
        e.getFieldKeys().add("payamt");
        e.getFieldKeys().add("isallowoverpay");
        e.getFieldKeys().add("profitcenter");
        e.getFieldKeys().add("cprofitcenter");
    }

    //注册校验器
    @Override
    public void onAddValidators(AddValidatorsEventArgs e){
        e.addValidator(new ScPoSettleOrgValidator());
        e.addValidator(new BomValidator());
        e.addValidator(new TaxAmountValidator());
        // Added straight to the validator list instead of through addValidator, joining the same
        // list as the other four.
        e.getValidators().add(new XScPoPaidAmountValidator());
        e.addValidator(new ScPoSubEntryValidator());
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        // Runs inside the operation transaction on the bills the operation passes in, together
        // with this plugin's entity type.
        ProfitCenterValidator.checkProfit(e.getDataEntities(), billEntityType);
    }
}
