// Replacement for the shared module: default business and line types.
package kd.mpscmm.msbd.business.helper;

public class BizTypeHelper {

    /** The default line type of the business type, or null. */
    public static Long getDefaultLineType(Long bizTypeId) {
        throw new UnsupportedOperationException("not yet");
    }

    /** The default business type set in the bill type's parameter, or null. */
    public static Long getDefaultBizType(String entityId, Long billTypeId, String paramEntity) {
        throw new UnsupportedOperationException("not yet");
    }
}
