package kd.scmc.sctm.validator;

import kd.bos.entity.validate.AbstractValidator;

/**
 * 结算组织校验
 * 
 */
public class ScPoSettleOrgValidator extends AbstractValidator {

    @Override
    public void validate() {
        throw new UnsupportedOperationException("not yet");
    }
}
