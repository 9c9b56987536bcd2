// Stand-in for the host platform: what to show when a list of an entity's bills is opened (also a picker's list).
package kd.bos.list;

import kd.bos.form.FormShowParameter;

public class ListShowParameter extends FormShowParameter {
    private final String billFormId;
    private final ListFilterParameter listFilterParameter = new ListFilterParameter();

    public ListShowParameter(String billFormId) {
        this.billFormId = billFormId;
    }

    /** The entity whose bills the list shows. */
    public String getBillFormId() {
        return billFormId;
    }

    public ListFilterParameter getListFilterParameter() {
        return listFilterParameter;
    }

    @Override
    public String toString() {
        return "list " + billFormId + " " + getCustomParams() + " filters " + listFilterParameter.getQFilters();
    }
}
