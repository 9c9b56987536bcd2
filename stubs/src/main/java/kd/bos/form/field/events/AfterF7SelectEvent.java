// Stand-in for the host platform: rows were picked in a base-data picker; the source is the edit control.
package kd.bos.form.field.events;

import java.util.EventObject;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.Control;

public class AfterF7SelectEvent extends EventObject {
    private final int currentRowIndex;
    private final ListSelectedRowCollection listSelectedRowCollection;

    public AfterF7SelectEvent(Control source, int currentRowIndex,
            ListSelectedRowCollection listSelectedRowCollection) {
        super(source);
        this.currentRowIndex = currentRowIndex;
        this.listSelectedRowCollection = listSelectedRowCollection;
    }

    public int getCurrentRowIndex() {
        return currentRowIndex;
    }

    public ListSelectedRowCollection getListSelectedRowCollection() {
        return listSelectedRowCollection;
    }
}
