// Replacement for the shared module: unit conversion of quantities and unit precision.
package kd.mpscmm.msbd.business.helper;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;

public class BillQuantityHelper {

    /** The quantity in fromUnit converted to toUnit through the material's conversion data. */
    public static BigDecimal getDesQtyConv(Long materialMasterId, DynamicObject fromUnit, BigDecimal qty,
            DynamicObject toUnit) {
        throw new UnsupportedOperationException("not yet");
    }

    /** The number of decimals of the unit. */
    public static int getPrecision(DynamicObject unit) {
        throw new UnsupportedOperationException("not yet");
    }

    /** The rounding mode of the unit, as the int of BigDecimal.setScale(int, int). */
    public static int getPrecisionType(DynamicObject unit) {
        throw new UnsupportedOperationException("not yet");
    }
}
