// Stand-in for the host platform: the data model of an open bill form. It reads and writes the bill's
// values by field and row (issue rows under the current or a given material row), keeps the current
// row of each entry, resolves base-data ids to the stored objects (owners by their type field), keeps a
// row's base qty linked to its qty as the metadata declares, and fires propertyChanged on every
// plug-in of the form for each change made outside beginInit/endInit.
package kd.bos.form.runtime;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.google.gson.JsonObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.mpscmm.msbd.business.helper.BillQuantityHelper;

public class BillModel implements IDataModel {
    private final MainEntityType type;
    private final List<AbstractFormPlugin> plugins;
    private final Map<String, Integer> currentRows = new HashMap<>();
    private DynamicObject bill;
    private boolean init;
    private boolean dataChanged;

    public BillModel(MainEntityType type, List<AbstractFormPlugin> plugins, DynamicObject bill) {
        this.type = type;
        this.plugins = plugins;
        this.bill = bill;
    }

    /** Puts another bill into the model (a new one, or the stored one on refresh). */
    public void load(DynamicObject newBill) {
        bill = newBill;
        currentRows.clear();
        dataChanged = false;
    }

    @Override
    public Object getValue(String key) {
        IDataEntityProperty prop = getProperty(key);
        if (prop instanceof EntryProp) {
            return rows(key);
        }
        String entry = entryOf(prop);
        if (entry == null) {
            return read(field(key), bill);
        }
        int row = getEntryCurrentRowIndex(entry);
        return row < 0 ? null : getValue(key, row);
    }

    @Override
    public Object getValue(String key, int rowIndex) {
        return read(field(key), target(key, rowIndex));
    }

    @Override
    public Object getValue(String key, int subRowIndex, int parentRowIndex) {
        return read(field(key), target(key, subRowIndex, parentRowIndex));
    }

    @Override
    public void setValue(String key, Object value) {
        String entry = entryOf(field(key));
        setValue(key, value, entry == null ? 0 : getEntryCurrentRowIndex(entry));
    }

    @Override
    public void setValue(String key, Object value, int rowIndex) {
        write(field(key), target(key, rowIndex), value, entryOf(field(key)) == null ? 0 : rowIndex);
    }

    @Override
    public void setValue(String key, Object value, int subRowIndex, int parentRowIndex) {
        write(field(key), target(key, subRowIndex, parentRowIndex), value, subRowIndex);
    }

    private void write(FieldProp prop, DynamicObject target, Object value, int rowIndex) {
        Object oldValue = read(prop, target);
        target.set(prop.getName(), prop.isReference() ? reference(value) : prop.convert(value));
        Object newValue = read(prop, target);
        if (same(oldValue, newValue)) {
            return;
        }
        dataChanged = true;
        if (init) {
            return;
        }
        linkBaseQty(prop, target);
        PropertyChangedArgs args = new PropertyChangedArgs(prop,
                new ChangeData[] {new ChangeData(rowIndex, oldValue, newValue)});
        plugins.forEach(plugin -> plugin.propertyChanged(args));
    }

    /**
     * The platform's link of a row's base qty to its qty: when the qty, unit or material of a row of an
     * entry whose metadata declares "baseQty" changes, the base qty becomes the qty in the base unit
     * (set silently; skipped while the row has no unit or base unit).
     */
    private void linkBaseQty(FieldProp prop, DynamicObject row) {
        String entry = entryOf(prop);
        JsonObject entries = type.getMetadata().getAsJsonObject("entries");
        JsonObject entryDef = entry == null || entries == null ? null : entries.getAsJsonObject(entry);
        JsonObject link = entryDef == null ? null : entryDef.getAsJsonObject("baseQty");
        if (link == null || !List.of(link.get("qty").getAsString(), link.get("unit").getAsString(),
                link.get("material").getAsString()).contains(prop.getName())) {
            return;
        }
        DynamicObject unit = row.getDynamicObject(link.get("unit").getAsString());
        DynamicObject baseUnit = row.getDynamicObject(link.get("baseUnit").getAsString());
        if (unit == null || baseUnit == null) {
            return;
        }
        DynamicObject material = row.getDynamicObject(link.get("material").getAsString());
        DynamicObject master = material == null || material.getDynamicObject("masterid") == null ? material
                : material.getDynamicObject("masterid");
        row.set(link.get("baseQty").getAsString(), BillQuantityHelper.getDesQtyConv(
                master == null ? null : (Long) master.getPkValue(), unit,
                row.getBigDecimal(link.get("qty").getAsString()), baseUnit));
    }

    /** A base-data value as set: the object, or its id (0 means none), loaded when read. */
    private static Object reference(Object value) {
        if (value instanceof Number && ((Number) value).longValue() == 0L) {
            return null;
        }
        return value;
    }

    private static Object read(FieldProp prop, DynamicObject target) {
        Object value = target.get(prop.getName());
        return prop.isReference() ? value : prop.convert(value);
    }

    private static boolean same(Object a, Object b) {
        if (a instanceof DynamicObject && b instanceof DynamicObject) {
            return ((DynamicObject) a).getPkValue().equals(((DynamicObject) b).getPkValue());
        }
        if (a instanceof BigDecimal && b instanceof BigDecimal) {
            return ((BigDecimal) a).compareTo((BigDecimal) b) == 0;
        }
        return a == null ? b == null : a.equals(b);
    }

    /** The bill for a header field, else the entry row at the index (issue rows: of the current material row). */
    private DynamicObject target(String key, int rowIndex) {
        String entry = entryOf(field(key));
        return entry == null ? bill : rows(entry).get(rowIndex);
    }

    private DynamicObject target(String key, int subRowIndex, int parentRowIndex) {
        String entry = entryOf(field(key));
        String parent = parentEntry(entry);
        return parent == null ? target(key, subRowIndex)
                : rows(parent).get(parentRowIndex).getDynamicObjectCollection(entry).get(subRowIndex);
    }

    /** The rows of the entry; for an entry inside another, those under the parent's current row (null if none). */
    private DynamicObjectCollection rows(String entry) {
        String parent = parentEntry(entry);
        if (parent == null) {
            return bill.getDynamicObjectCollection(entry);
        }
        int parentRow = getEntryCurrentRowIndex(parent);
        return parentRow < 0 ? null : rows(parent).get(parentRow).getDynamicObjectCollection(entry);
    }

    private FieldProp field(String key) {
        IDataEntityProperty prop = getProperty(key);
        if (!(prop instanceof FieldProp)) {
            throw new IllegalArgumentException(type.getName() + " has no field " + key);
        }
        return (FieldProp) prop;
    }

    /** The entry the property belongs to, or null for a header field. */
    String entryOf(IDataEntityProperty prop) {
        return prop.getParent() instanceof EntryType ? ((EntryType) prop.getParent()).getName() : null;
    }

    /** The entry holding the given entry's rows, or null when the entry hangs on the bill. */
    String parentEntry(String entry) {
        EntryType entryType = ((EntryProp) getProperty(entry)).getItemType();
        return entryType.getParentType() instanceof EntryType ? entryType.getParentType().getName() : null;
    }

    /** Makes the row the current row of the entry; entries inside it start again at their first row. */
    void setCurrentRow(String entry, int rowIndex) {
        currentRows.put(entry, rowIndex);
        for (IDataEntityProperty prop : ((EntryProp) getProperty(entry)).getItemType().getProperties().values()) {
            if (prop instanceof EntryProp) {
                currentRows.remove(prop.getName());
            }
        }
    }

    void setDataChanged(boolean changed) {
        dataChanged = changed;
    }

    @Override
    public DynamicObject getDataEntity() {
        return bill;
    }

    @Override
    public DynamicObject getDataEntity(boolean includeEntries) {
        // In this stub includeEntries is ignored and the whole bill comes back with every entry
        // row, whereas the platform's model may leave paged entry rows unloaded unless true is
        // passed.
        return bill;
    }

    @Override
    public MainEntityType getDataEntityType() {
        return type;
    }

    @Override
    public IDataEntityProperty getProperty(String key) {
        return type.findProperty(key);
    }

    @Override
    public int getEntryRowCount(String entryKey) {
        DynamicObjectCollection rows = rows(entryKey);
        return rows == null ? 0 : rows.size();
    }

    /** The current row of the entry (the first until another is chosen), or -1 when it has no rows. */
    @Override
    public int getEntryCurrentRowIndex(String entryKey) {
        int count = getEntryRowCount(entryKey);
        return count == 0 ? -1 : Math.min(currentRows.getOrDefault(entryKey, 0), count - 1);
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String entryKey) {
        return rows(entryKey);
    }

    @Override
    public DynamicObject getEntryRowEntity(String entryKey, int rowIndex) {
        return rows(entryKey).get(rowIndex);
    }

    @Override
    public boolean getDataChanged() {
        return dataChanged;
    }

    @Override
    public void beginInit() {
        init = true;
    }

    @Override
    public void endInit() {
        init = false;
    }
}
