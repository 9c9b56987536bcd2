// Replacement for the shared module: applies a change bill to its source bill.
package kd.mpscmm.msbd.changemodel.business.service;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public class XBillChangeService {

    public XBillChangeService() {
    }

    /**
     * Per entry of the change bill, its toolbar, buttons and the fields holding the row's change
     * type and source row id.
     */
    public Map<String, Map<String, String>> getXBillEntryAndOp() {
        throw new UnsupportedOperationException("not yet");
    }

    /** Applies the change bill to its source bill. */
    public void applyChange(DynamicObject xBill) {
        throw new UnsupportedOperationException("not yet");
    }
}
