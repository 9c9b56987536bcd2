// Replacement for the shared module: the change model of a change bill.
package kd.mpscmm.msbd.changemodel.business.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class ChangeModelHelper {

    /** Whether deleting a row of the change bill cancels it instead; null when the bill has no change model. */
    public static Boolean isRowCancel(String entity) {
        throw new UnsupportedOperationException("not yet");
    }

    /** The change model of the change bill, or null. */
    public static DynamicObject getChangeModel4XBill(String entity) {
        throw new UnsupportedOperationException("not yet");
    }

    /** The fields of the entry that a change writes back to the source bill. */
    public static String[] getCanWritebackProperty(DynamicObjectType type, String entryKey) {
        throw new UnsupportedOperationException("not yet");
    }
}
