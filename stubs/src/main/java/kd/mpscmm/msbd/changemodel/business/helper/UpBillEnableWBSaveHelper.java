// Replacement for the shared module: saves source bills after a change wrote back to them.
package kd.mpscmm.msbd.changemodel.business.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class UpBillEnableWBSaveHelper {

    /** Saves the source bills with what was written back to them; changeModel may be null. */
    public static void saveSrcBills(DynamicObject changeModel, String srcEntity, DynamicObject[] srcBills) {
        SaveServiceHelper.save(srcBills);
    }
}
