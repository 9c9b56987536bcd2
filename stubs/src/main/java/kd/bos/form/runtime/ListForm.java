// Stand-in for the host platform: an open list form of an entity with the list plug-ins its metadata
// names. It lists the stored bills its filters let through (its own filters, the main-org filter of
// the user's permitted orgs, and those the plug-ins add in setFilter), lets the caller choose bills
// or entry rows, and runs operations on the chosen stored bills.
package kd.bos.form.runtime;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.org.OrgViewServiceHelper;

public class ListForm extends FormView {
    /** The org view type of the main-org filter: the purchase view, as the project's plug-ins use. */
    private static final String ORG_VIEW_TYPE = "02";

    private final ListSelectedRowCollection chosen = new ListSelectedRowCollection();
    private List<QFilter> filters;
    private QFilter mainOrgFilter;

    private ListForm(ListShowParameter parameter) {
        super(parameter.getBillFormId(), parameter, "listPlugins");
    }

    /** Opens the list of the entity's bills: preOpenForm, registerListener, setFilter. */
    public static ListForm open(String entity) {
        return open(new ListShowParameter(entity));
    }

    /** Opens a list as shown by a form (its own filters and custom params kept). */
    public static ListForm open(ListShowParameter parameter) {
        ListForm form = new ListForm(parameter);
        form.fireOpening();
        form.fireSetFilter();
        return form;
    }

    private void fireSetFilter() {
        filters = new ArrayList<>(((ListShowParameter) getFormShowParameter()).getListFilterParameter().getQFilters());
        mainOrgFilter = mainOrgFilter();
        SetFilterEvent event = new SetFilterEvent(new BillList(getEntityId()), filters, mainOrgFilter);
        for (AbstractFormPlugin plugin : getPlugins()) {
            if (plugin instanceof AbstractListPlugin) {
                ((AbstractListPlugin) plugin).setFilter(event);
            }
        }
    }

    private QFilter mainOrgFilter() {
        String mainOrg = getEntityType().getMainOrg();
        if (mainOrg == null) {
            return null;
        }
        List<Long> orgIds = new ArrayList<>();
        List<Map<String, String>> orgs = OrgViewServiceHelper.getAllPermissionOrgs(getEntityId(), ORG_VIEW_TYPE);
        if (orgs != null) {
            orgs.forEach(org -> orgIds.add(Long.valueOf(org.get("id"))));
        }
        return new QFilter(mainOrg, "in", orgIds);
    }

    /** The stored bills the list shows now. */
    public List<DynamicObject> getRows() {
        List<QFilter> all = new ArrayList<>(filters);
        all.add(mainOrgFilter);
        return List.of(BusinessDataServiceHelper.load(getEntityId(), "id", all.toArray(new QFilter[0])));
    }

    /** Chooses listed bills (whole bills, no entry row). */
    public void chooseBills(Object... pks) {
        chosen.clear();
        List<DynamicObject> rows = getRows();
        for (Object pk : pks) {
            listedBill(rows, pk, null);
            chosen.add(new ListSelectedRow(pk, null));
        }
    }

    /** Chooses rows of the list's entry (its first entry) by their ids, each with its listed bill. */
    public void chooseEntryRows(Object... entryPks) {
        chosen.clear();
        List<DynamicObject> rows = getRows();
        for (Object entryPk : entryPks) {
            chosen.add(new ListSelectedRow(listedBill(rows, null, entryPk).getPkValue(), entryPk));
        }
    }

    private DynamicObject listedBill(List<DynamicObject> listed, Object pk, Object entryPk) {
        String entry = null;
        for (IDataEntityProperty prop : getEntityType().getProperties().values()) {
            if (entry == null && prop instanceof EntryProp) {
                entry = prop.getName();
            }
        }
        for (DynamicObject bill : listed) {
            if (bill.getPkValue().equals(pk)) {
                return bill;
            }
            for (DynamicObject row : bill.getDynamicObjectCollection(entry)) {
                if (row.getPkValue().equals(entryPk)) {
                    return bill;
                }
            }
        }
        throw new IllegalArgumentException("The list does not show " + (pk != null ? pk : "row " + entryPk));
    }

    @Override
    public IDataModel getModel() {
        // Always null in this stub, where the platform's list view hands out its data model.
        return null;
    }

    @Override
    public <T> T getControl(String key) {
        // Null for every key in this stub, where the platform's list view returns the named
        // control.
        return null;
    }

    @Override
    protected ListSelectedRowCollection getSelectedData() {
        return chosen;
    }

    /** The chosen bills as stored. */
    @Override
    protected DynamicObject[] getBills() {
        return BusinessDataServiceHelper.load(chosen.getPrimaryKeyValues(), getEntityType());
    }

    /** A refresh queries the list again (setFilter). */
    @Override
    protected void afterOperation(String action, OperationResult result) {
        if ("refresh".equals(action)) {
            fireSetFilter();
        }
    }
}
