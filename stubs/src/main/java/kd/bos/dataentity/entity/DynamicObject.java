// Stand-in for the host platform: a map-backed data object (bill, entry row or base data) typed by
// its metadata or grown as values are set.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.orm.DataStore;

public class DynamicObject {
    private final DynamicObjectType type;
    private final Map<String, Object> values = new LinkedHashMap<>();
    /** Ids set through "x_id" and not yet turned into the referenced object. */
    private final Map<String, Object> refIds = new HashMap<>();
    private final DataEntityState state = new DataEntityState();
    private DynamicObject parent;

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
        values.put("id", 0L);
        for (IDataEntityProperty prop : type.getProperties().values()) {
            if (prop instanceof EntryProp) {
                values.put(prop.getName(), new DynamicObjectCollection(((EntryProp) prop).getItemType(), this));
            } else if (((FieldProp) prop).getDefValue() != null) {
                values.put(prop.getName(), ((FieldProp) prop).getDefValue());
            }
        }
    }

    public Object get(String key) {
        FieldProp prop = field(key);
        if (prop == null && key.endsWith("_id")) {
            FieldProp ref = field(key.substring(0, key.length() - 3));
            if (ref != null && ref.isReference()) {
                String base = ref.getName();
                Object value = values.get(base);
                return value instanceof DynamicObject ? ((DynamicObject) value).getPkValue()
                        : value != null ? value : refIds.getOrDefault(base, 0L);
            }
        }
        if (prop != null && prop.isReference()) {
            return getDynamicObject(key);
        }
        return values.get(key);
    }

    public void set(String key, Object value) {
        IDataEntityProperty prop = type.getProperty(key);
        if (prop instanceof EntryProp) {
            getDynamicObjectCollection(key).clear();
            return;
        }
        if (prop == null && key.endsWith("_id")) {
            FieldProp ref = field(key.substring(0, key.length() - 3));
            if (ref != null && ref.isReference()) {
                values.put(ref.getName(), null);
                refIds.put(ref.getName(), value);
                return;
            }
        }
        refIds.remove(key);
        // A key that the type does not define is stored anyway and grows the object, whereas the
        // platform's DynamicObject throws for a property its type lacks.
        values.put(key, value);
    }

    public String getString(String key) {
        Object value = get(key);
        return value == null ? null : value.toString();
    }

    public BigDecimal getBigDecimal(String key) {
        Object value = get(key);
        if (value == null || value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        return new BigDecimal(value.toString());
    }

    public boolean getBoolean(String key) {
        Object value = get(key);
        return value instanceof Boolean ? (Boolean) value : value != null && Boolean.parseBoolean(value.toString());
    }

    public long getLong(String key) {
        Object value = get(key);
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getLong("id");
        }
        return value == null || "".equals(value) ? 0L : new BigDecimal(value.toString()).longValue();
    }

    public int getInt(String key) {
        return (int) getLong(key);
    }

    public Date getDate(String key) {
        return (Date) get(key);
    }

    /** The referenced object; an id set for a base-data or owner field is loaded from the store. */
    public DynamicObject getDynamicObject(String key) {
        Object value = values.get(key);
        if (value instanceof DynamicObject || value == null && !refIds.containsKey(key)) {
            return (DynamicObject) value;
        }
        Object id = value != null ? value : refIds.get(key);
        FieldProp prop = field(key);
        String entity = prop == null ? null
                : "owner".equals(prop.getFieldType()) ? getString(prop.getTypeField()) : prop.getRefEntity();
        if (entity == null || id == null || Long.valueOf(0L).equals(id)) {
            return null;
        }
        DynamicObject ref = DataStore.get(entity, id);
        if (ref != null) {
            refIds.remove(key);
            values.put(key, ref);
        }
        return ref;
    }

    public DynamicObjectCollection getDynamicObjectCollection(String key) {
        return (DynamicObjectCollection) values.get(key);
    }

    public Object getPkValue() {
        return values.get("id");
    }

    public IDataEntityType getDataEntityType() {
        return type;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public DataEntityState getDataEntityState() {
        return state;
    }

    public LocaleString getLocaleString(String key) {
        Object value = get(key);
        return value instanceof LocaleString ? (LocaleString) value
                : new LocaleString(value == null ? null : value.toString());
    }

    public boolean containsProperty(String key) {
        return type.getProperty(key) != null || values.containsKey(key);
    }

    public Object getParent() {
        return parent;
    }

    void setParent(DynamicObject parent) {
        this.parent = parent;
    }

    /** The value as stored, without turning ids into objects. */
    public Object getRaw(String key) {
        return values.containsKey(key) || !refIds.containsKey(key) ? values.get(key) : refIds.get(key);
    }

    /** The keys that hold a value. */
    public java.util.Set<String> keys() {
        java.util.Set<String> keys = new java.util.LinkedHashSet<>(values.keySet());
        keys.addAll(refIds.keySet());
        return keys;
    }

    /**
     * A deep copy: entries are copied; a stored object in a reference field is kept by its id (read
     * from the store when asked for), an unsaved one is shared.
     */
    public DynamicObject copy() {
        DynamicObject copy = new DynamicObject(type);
        copy.values.clear();
        for (Map.Entry<String, Object> entry : values.entrySet()) {
            Object value = entry.getValue();
            if (value instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = (DynamicObjectCollection) value;
                DynamicObjectCollection copied = new DynamicObjectCollection(rows.getDynamicObjectType(), copy);
                rows.forEach(row -> copied.add(row.copy()));
                value = copied;
            } else if (value instanceof DynamicObject && field(entry.getKey()) != null
                    && field(entry.getKey()).isReference()
                    && !Long.valueOf(0L).equals(((DynamicObject) value).getPkValue())) {
                copy.refIds.put(entry.getKey(), ((DynamicObject) value).getPkValue());
                value = null;
            }
            copy.values.put(entry.getKey(), value);
        }
        copy.refIds.putAll(refIds);
        copy.state.setFromDatabase(state.getFromDatabase());
        return copy;
    }

    private FieldProp field(String key) {
        IDataEntityProperty prop = type.getProperty(key);
        return prop instanceof FieldProp ? (FieldProp) prop : null;
    }

    @Override
    public String toString() {
        return type.getName() + values;
    }
}
