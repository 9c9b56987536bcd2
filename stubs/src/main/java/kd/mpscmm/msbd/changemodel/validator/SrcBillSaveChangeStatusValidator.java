// Replacement for the shared module: refuses to save a source bill whose change is in progress.
package kd.mpscmm.msbd.changemodel.validator;

import kd.bos.entity.validate.AbstractValidator;

public class SrcBillSaveChangeStatusValidator extends AbstractValidator {

    @Override
    public void validate() {
        throw new UnsupportedOperationException("not yet");
    }
}
