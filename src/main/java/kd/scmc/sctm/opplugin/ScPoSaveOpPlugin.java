/*
 * Adds a single validator, SrcBillSaveChangeStatusValidator, to the save operation and has no
 * other hooks.
 */
package kd.scmc.sctm.opplugin;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.mpscmm.msbd.changemodel.validator.SrcBillSaveChangeStatusValidator;

public class ScPoSaveOpPlugin extends AbstractOperationServicePlugIn {

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new SrcBillSaveChangeStatusValidator());
    }
}
