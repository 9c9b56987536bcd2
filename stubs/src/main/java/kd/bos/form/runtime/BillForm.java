// Stand-in for the host platform: an open bill form of an entity with the form plug-ins its metadata
// names. Besides the view the plug-ins see, it offers what a user does on the form: select rows of an
// entry grid, click a toolbar item, pick base data through F7, answer confirms, close shown forms and
// invoke operations.
package kd.bos.form.runtime;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.mpscmm.msbd.changemodel.business.service.XBillChangeService;
import kd.mpscmm.msbd.common.enums.ChangeTypeEnum;

public class BillForm extends FormView {
    /** Host actions after which the bill is stored as shown, so the form holds no unsaved change. */
    private static final List<String> STORING_ACTIONS = List.of("save", "submit", "audit", "unsubmit", "unaudit",
            "bizvalid");

    private final BillModel model;
    private final Map<String, Control> controls = new HashMap<>();
    private String f7Field;
    private int f7Row;
    private ListShowParameter f7Parameter;

    BillForm(DynamicObject bill) {
        super(bill.getDataEntityType().getName(), formShowParameter(bill.getDataEntityType().getName()),
                "formPlugins");
        model = new BillModel(getEntityType(), getPlugins(), bill);
    }

    private static FormShowParameter formShowParameter(String entity) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(entity);
        return parameter;
    }

    /** Opens a new bill of the entity: registerListener, afterCreateNewData, afterBindData. */
    public static BillForm openNew(String entity) {
        return openNew(BusinessDataServiceHelper.newDynamicObject(entity));
    }

    /** Opens a new bill whose data the caller prepared (as when a bill is created by copy or push). */
    public static BillForm openNew(DynamicObject newBill) {
        BillForm form = new BillForm(newBill);
        form.fireOpening();
        form.fireCreateNewData();
        form.fireBindData();
        return form;
    }

    /** Opens the stored bill: registerListener, afterBindData. */
    public static BillForm open(String entity, Object pk) {
        DynamicObject bill = BusinessDataServiceHelper.loadSingle(pk, entity);
        if (bill == null) {
            throw new IllegalArgumentException(entity + " " + pk + " is not stored");
        }
        BillForm form = new BillForm(bill);
        form.fireOpening();
        form.fireBindData();
        return form;
    }

    void fireCreateNewData() {
        EventObject event = new EventObject(model);
        getPlugins().forEach(plugin -> plugin.afterCreateNewData(event));
    }

    private void fireBindData() {
        EventObject event = new EventObject(this);
        getPlugins().forEach(plugin -> plugin.afterBindData(event));
        model.setDataChanged(false);
    }

    @Override
    public IDataModel getModel() {
        return model;
    }

    /** The grid of an entry, the toolbar of the metadata, or the edit of a base-data field; else null. */
    @Override
    @SuppressWarnings("unchecked")
    public <T> T getControl(String key) {
        return (T) controls.computeIfAbsent(key, this::createControl);
    }

    private Control createControl(String key) {
        IDataEntityProperty prop = model.getProperty(key);
        if (prop instanceof EntryProp) {
            return new EntryGrid(key);
        }
        if (prop instanceof FieldProp && ((FieldProp) prop).isReference()) {
            return new BasedataEdit(key);
        }
        return toolbars().has(key) ? new Toolbar(key) : null;
    }

    private JsonObject toolbars() {
        JsonObject toolbars = getEntityType().getMetadata().getAsJsonObject("toolbars");
        return toolbars == null ? new JsonObject() : toolbars;
    }

    /** Selects rows of an entry grid (issue rows: under the current material row); the first is the current row. */
    public void selectRows(String entry, int... rows) {
        if (rows.length > 0) {
            focus(entry, rows[0]);
        }
        ((EntryGrid) getControl(entry)).setSelectRows(rows);
    }

    private void focus(String entry, int row) {
        model.setCurrentRow(entry, row);
        for (IDataEntityProperty prop : ((EntryProp) model.getProperty(entry)).getItemType().getProperties().values()) {
            if (prop instanceof EntryProp) {
                ((EntryGrid) getControl(prop.getName())).setSelectRows(new int[0]);
            }
        }
    }

    /**
     * Clicks a toolbar item: beforeItemClick and, unless cancelled, itemClick on the toolbar's
     * listeners, then the host's own action for addrow* and deleterow* items on the toolbar's entry.
     * Returns false when the click was cancelled.
     */
    public boolean clickItem(String itemKey) {
        String toolbarKey = null;
        for (Map.Entry<String, JsonElement> toolbar : toolbars().entrySet()) {
            for (JsonElement item : toolbar.getValue().getAsJsonObject().getAsJsonArray("items")) {
                if (item.getAsString().equals(itemKey)) {
                    toolbarKey = toolbar.getKey();
                }
            }
        }
        if (toolbarKey == null) {
            throw new IllegalArgumentException(getEntityId() + " has no toolbar item " + itemKey);
        }
        List<ClickListener> listeners = ((Toolbar) getControl(toolbarKey)).getItemClickListeners();
        BeforeItemClickEvent before = new BeforeItemClickEvent(itemKey);
        listeners.forEach(listener -> listener.beforeItemClick(before));
        if (before.isCancel()) {
            return false;
        }
        ItemClickEvent click = new ItemClickEvent(itemKey);
        listeners.forEach(listener -> listener.itemClick(click));
        String entry = toolbars().getAsJsonObject(toolbarKey).get("entry").getAsString();
        if (itemKey.startsWith("addrow")) {
            addRow(entry);
        } else if (itemKey.startsWith("deleterow")) {
            deleteSelectedRows(entry);
        }
        return true;
    }

    /** Adds a row to the entry (issue rows: under the current material row), selects it, fires afterAddRow. */
    public int addRow(String entry) {
        DynamicObjectCollection rows = model.getEntryEntity(entry);
        if (rows == null) {
            throw new IllegalStateException("No row to add " + entry + " rows under");
        }
        DynamicObject row = rows.addNew();
        int index = rows.size() - 1;
        selectRows(entry, index);
        model.setDataChanged(true);
        AfterAddRowEventArgs args = new AfterAddRowEventArgs((EntryProp) model.getProperty(entry),
                new RowDataEntity[] {new RowDataEntity(index, row)});
        getPlugins().forEach(plugin -> plugin.afterAddRow(args));
        return index;
    }

    /**
     * Removes the entry's selected rows; on a change bill, marks those that have a source row (their
     * change service's "srcid" field is not 0) cancelled instead.
     */
    private void deleteSelectedRows(String entry) {
        DynamicObjectCollection rows = model.getEntryEntity(entry);
        int[] selected = ((EntryGrid) getControl(entry)).getSelectRows();
        Arrays.sort(selected);
        JsonElement changeService = model.getDataEntityType().getMetadata().get("changeService");
        Map<String, String> entryOp = changeService == null ? null
                : OperationServiceHelper.<XBillChangeService>newInstance(changeService.getAsString())
                        .getXBillEntryAndOp().get(entry);
        for (int i = selected.length - 1; i >= 0; i--) {
            if (entryOp != null && rows.get(selected[i]).getLong(entryOp.get("srcid")) != 0) {
                rows.get(selected[i]).set(entryOp.get("changetype"), ChangeTypeEnum.CANCEL.getValue());
            } else {
                rows.remove(selected[i]);
            }
            model.setDataChanged(true);
        }
        for (int i = 0; i < rows.size(); i++) {
            rows.get(i).set("seq", i + 1);
        }
        ((EntryGrid) getControl(entry)).setSelectRows(new int[0]);
    }

    /**
     * Opens the picker of a base-data field at a row (issue fields: under the current material row):
     * beforeF7Select on the field's listeners. Returns the picker's list, or null when cancelled.
     */
    public ListShowParameter f7(String field, int row) {
        FieldProp prop = (FieldProp) model.getProperty(field);
        String entry = model.entryOf(prop);
        if (entry != null) {
            focus(entry, row);
        }
        String entity = "owner".equals(prop.getFieldType()) ? (String) model.getValue(prop.getTypeField(), row)
                : prop.getRefEntity();
        ListShowParameter parameter = new ListShowParameter(entity);
        BeforeF7SelectEvent event = new BeforeF7SelectEvent(prop, parameter);
        ((BasedataEdit) getControl(field)).getBeforeF7SelectListeners().forEach(l -> l.beforeF7Select(event));
        f7Field = event.isCancel() ? null : field;
        f7Row = row;
        f7Parameter = parameter;
        return event.isCancel() ? null : parameter;
    }

    /** The stored objects the open picker lists: those its filters let through. */
    public List<DynamicObject> f7Choices() {
        if (f7Field == null) {
            throw new IllegalStateException("No picker is open");
        }
        return List.of(BusinessDataServiceHelper.load(f7Parameter.getBillFormId(), "id",
                f7Parameter.getListFilterParameter().getQFilters().toArray(new QFilter[0])));
    }

    /**
     * Chooses objects in the open picker: the first fills the field's row, the others the rows after
     * it (added when missing), each firing propertyChanged; then afterF7Select.
     */
    public void chooseF7(Object... pks) {
        List<Object> offered = new ArrayList<>();
        f7Choices().forEach(obj -> offered.add(obj.getPkValue()));
        ListSelectedRowCollection chosen = new ListSelectedRowCollection();
        for (Object pk : pks) {
            if (!offered.contains(pk)) {
                throw new IllegalArgumentException("The picker does not list " + pk);
            }
            chosen.add(new ListSelectedRow(pk, null));
        }
        String field = f7Field;
        f7Field = null;
        String entry = model.entryOf(model.getProperty(field));
        for (int i = 0; i < pks.length; i++) {
            if (entry != null && f7Row + i >= model.getEntryRowCount(entry)) {
                addRow(entry);
            }
            model.setValue(field, pks[i], f7Row + i);
        }
        BasedataEdit edit = getControl(field);
        AfterF7SelectEvent event = new AfterF7SelectEvent(edit, f7Row, chosen);
        edit.getAfterF7SelectListeners().forEach(listener -> listener.afterF7Select(event));
    }

    @Override
    protected ListSelectedRowCollection getSelectedData() {
        return null;
    }

    @Override
    protected DynamicObject[] getBills() {
        return new DynamicObject[] {model.getDataEntity()};
    }

    /** A refresh puts the stored bill back into the model; a stored bill holds no unsaved change. */
    @Override
    protected void afterOperation(String action, OperationResult result) {
        if ("refresh".equals(action)) {
            DynamicObject stored = BusinessDataServiceHelper.loadSingle(model.getDataEntity().getPkValue(),
                    getEntityId());
            if (stored != null) {
                model.load(stored);
                fireBindData();
            }
        } else if (result.isSuccess() && STORING_ACTIONS.contains(action)) {
            model.setDataChanged(false);
        }
    }

    @Override
    public String toString() {
        return super.toString() + "\n  bill: " + model.getDataEntity();
    }
}
