// Replacement for the shared module: saves source bills after a change wrote back to them.
package kd.mpscmm.msbd.changemodel.business.helper;

import kd.bos.dataentity.entity.DynamicObject;

public class UpBillEnableWBSaveHelper {

    /** Saves the source bills; changeModel may be null. */
    public static void saveSrcBills(DynamicObject changeModel, String srcEntity, DynamicObject[] srcBills) {
        throw new UnsupportedOperationException("not yet");
    }
}
