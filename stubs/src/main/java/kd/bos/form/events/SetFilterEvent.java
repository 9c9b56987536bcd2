// Stand-in for the host platform: a list (the source) is about to query its rows; plug-ins add filters.
package kd.bos.form.events;

import java.util.EventObject;
import java.util.List;

import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;

public class SetFilterEvent extends EventObject {
    private final List<QFilter> qFilters;
    private final QFilter mainOrgQFilter;

    public SetFilterEvent(BillList billList, List<QFilter> qFilters, QFilter mainOrgQFilter) {
        super(billList);
        this.qFilters = qFilters;
        this.mainOrgQFilter = mainOrgQFilter;
    }

    public List<QFilter> getQFilters() {
        return qFilters;
    }

    /** The filter on the main org, or null. */
    public QFilter getMainOrgQFilter() {
        return mainOrgQFilter;
    }
}
