// Replacement for the shared module: emptiness checks, and whether an edit really changed a value.
package kd.mpscmm.msbd.common.utils;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.events.ChangeData;

public class CommonUtils {

    public static boolean isNull(DynamicObject[] objs) {
        return objs == null || objs.length == 0;
    }

    public static boolean isNull(DynamicObject obj) {
        return obj == null;
    }

    public static boolean isNull(Collection<?> items) {
        return items == null || items.isEmpty();
    }

    public static boolean isRealChanged(ChangeData changeData) {
        return isRealChanged(changeData.getOldValue(), changeData.getNewValue());
    }

    /** Decimals are compared by value (1.0 equals 1.00), data objects by primary key. */
    public static boolean isRealChanged(Object oldValue, Object newValue) {
        if (oldValue instanceof BigDecimal && newValue instanceof BigDecimal) {
            return ((BigDecimal) oldValue).compareTo((BigDecimal) newValue) != 0;
        }
        if (oldValue instanceof DynamicObject && newValue instanceof DynamicObject) {
            return !Objects.equals(((DynamicObject) oldValue).getPkValue(), ((DynamicObject) newValue).getPkValue());
        }
        return !Objects.equals(oldValue, newValue);
    }
}
