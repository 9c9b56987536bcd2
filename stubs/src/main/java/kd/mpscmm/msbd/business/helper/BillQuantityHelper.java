// Replacement for the shared module: unit conversion of quantities and unit precision.
package kd.mpscmm.msbd.business.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class BillQuantityHelper {

    /** The quantity in fromUnit converted to toUnit through the material's conversion data. */
    public static BigDecimal getDesQtyConv(Long materialMasterId, DynamicObject fromUnit, BigDecimal qty,
            DynamicObject toUnit) {
        // qty × (base units per fromUnit) ÷ (base units per toUnit), rounded as toUnit says; e.g. with
        // 1 box = 12 pcs (base), 3 box gives 36 pcs and 30 pcs gives 2.5 box.
        BigDecimal converted = qty;
        if (!sameUnit(fromUnit, toUnit)) {
            converted = qty.multiply(baseUnitsPer(materialMasterId, fromUnit)).divide(
                    baseUnitsPer(materialMasterId, toUnit), 10, RoundingMode.HALF_UP);
        }
        return toUnit == null ? converted : converted.setScale(getPrecision(toUnit), getPrecisionType(toUnit));
    }

    private static boolean sameUnit(DynamicObject a, DynamicObject b) {
        return a == null ? b == null : b != null && a.getPkValue().equals(b.getPkValue());
    }

    /** How many base units of the material one unit makes: 1 for the base unit, else its conversion. */
    private static BigDecimal baseUnitsPer(Long materialMasterId, DynamicObject unit) {
        DynamicObject material = materialMasterId == null ? null
                : BusinessDataServiceHelper.loadSingleFromCache(materialMasterId, "bd_material");
        DynamicObject baseUnit = material == null ? null : material.getDynamicObject("baseunit");
        if (unit != null && sameUnit(unit, baseUnit)) {
            return BigDecimal.ONE;
        }
        QFilter filter = new QFilter("material", "=", materialMasterId).and(new QFilter("unit", "=",
                unit == null ? null : unit.getPkValue()));
        DynamicObject conv = BusinessDataServiceHelper.loadSingleFromCache("bd_measureunitconv", filter.toArray());
        if (conv == null || conv.getBigDecimal("denominator").signum() == 0) {
            throw new KDBizException(String.format(ResManager.loadKDString("物料“%1$s”没有计量单位“%2$s”到基本单位的换算关系。",
                    "BillQuantityHelper_0", "scmc-sctm"), material == null ? "" : material.getString("number"),
                    unit == null ? "" : unit.getString("name")));
        }
        return conv.getBigDecimal("numerator").divide(conv.getBigDecimal("denominator"), 10, RoundingMode.HALF_UP);
    }

    /** The number of decimals of the unit. */
    public static int getPrecision(DynamicObject unit) {
        return unit.getInt("precision");
    }

    /** The rounding mode of the unit, as the int of BigDecimal.setScale(int, int). */
    @SuppressWarnings("deprecation")
    public static int getPrecisionType(DynamicObject unit) {
        // bd_measureunits.precisionaccount: "2" rounds up (进位), "3" down (舍位), others half up
        switch (String.valueOf(unit.getString("precisionaccount"))) {
            case "2":
                return BigDecimal.ROUND_UP;
            case "3":
                return BigDecimal.ROUND_DOWN;
            default:
                return BigDecimal.ROUND_HALF_UP;
        }
    }
}
