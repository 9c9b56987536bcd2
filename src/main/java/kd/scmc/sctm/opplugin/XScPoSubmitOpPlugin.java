package kd.scmc.sctm.opplugin;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.scmc.sctm.validator.XPoJoinQtyAmountValidator;
import kd.scmc.sctm.validator.XScPoSubmitValidator;

/**
 * The submit operation loads bill number, quantity, entry change type and entry source id for its
 * validators.
 */
public class XScPoSubmitOpPlugin extends AbstractOperationServicePlugIn {

  @Override
  public void onPreparePropertys(PreparePropertysEventArgs e) {
    super.onPreparePropertys(e);
    e.getFieldKeys().add("billno");
    e.getFieldKeys().add("qty");
    e.getFieldKeys().add("entrychangetype");
    e.getFieldKeys().add("entrysrcid");
  }

  @Override
  public void onAddValidators(AddValidatorsEventArgs e) {
    // Adds the submit validator and the joined quantity and amount validator, without calling super.
    e.addValidator(new XScPoSubmitValidator());
    e.addValidator(new XPoJoinQtyAmountValidator());
  }

}
