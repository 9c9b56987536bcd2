// Replacement for the shared module: business categories of business types.
package kd.mpscmm.mspur.business;

public class BizCategoryHelper {

    /** Whether the business type belongs to the VMI category. */
    public static boolean isVMI(Long bizTypeId) {
        throw new UnsupportedOperationException("not yet");
    }
}
