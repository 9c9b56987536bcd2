// Stand-in for the host platform: queries over the in-memory store. A selection that names fields of
// an entry ("billentry.id as entryid") gives one row per row of that entry that meets the filters.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {

    public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters) {
        DynamicObjectType rowType = new DynamicObjectType(entity, false);
        DynamicObjectCollection result = new DynamicObjectCollection(rowType, null);
        for (Map<String, Object> values : select(entity, selectFields, filters)) {
            DynamicObject row = new DynamicObject(rowType);
            values.forEach(row::set);
            result.add(row);
        }
        return result;
    }

    public static DataSet queryDataSet(String algoKey, String entity, String selectFields, QFilter[] filters,
            String orderBy) {
        List<Row> rows = new ArrayList<>();
        // The algoKey and orderBy are ignored here, so rows come in store order rather than sorted
        // by orderBy as on the platform.
        select(entity, selectFields, filters).forEach(values -> rows.add(new Row(values)));
        return new DataSet(rows);
    }

    private static List<Map<String, Object>> select(String entity, String selectFields, QFilter[] filters) {
        Map<String, String> fields = new LinkedHashMap<>();
        String entry = null;
        for (String field : selectFields.split(",")) {
            String[] parts = field.trim().split("\\s+");
            String path = parts[0];
            fields.put(parts[parts.length - 1], path);
            if (path.contains(".") && EntityMetadataCache.getDataEntityType(entity).getProperty(path.split("\\.")[0])
                    instanceof kd.bos.entity.property.EntryProp) {
                entry = path.split("\\.")[0];
            }
        }
        List<Map<String, Object>> result = new ArrayList<>();
        for (DynamicObject bill : DataStore.all(entity)) {
            List<DynamicObject> rows = entry == null ? java.util.Collections.singletonList(null)
                    : bill.getDynamicObjectCollection(entry);
            for (DynamicObject row : rows) {
                Map<String, DynamicObject> bound = row == null ? Map.of() : Map.of(entry, row);
                if (matches(bill, bound, filters)) {
                    Map<String, Object> values = new LinkedHashMap<>();
                    String prefix = entry + ".";
                    fields.forEach((alias, path) -> values.put(alias, path.startsWith(prefix)
                            ? read(row, path.substring(prefix.length())) : read(bill, path)));
                    result.add(values);
                }
            }
        }
        return result;
    }

    static boolean matches(DynamicObject obj, Map<String, DynamicObject> bound, QFilter[] filters) {
        if (filters != null) {
            for (QFilter filter : filters) {
                if (filter != null && !filter.test(obj, bound)) {
                    return false;
                }
            }
        }
        return true;
    }

    private static Object read(DynamicObject obj, String path) {
        String[] keys = path.split("\\.");
        Object value = obj;
        for (int i = 0; i < keys.length; i++) {
            if (!(value instanceof DynamicObject)) {
                return null;
            }
            value = "id".equals(keys[i]) ? ((DynamicObject) value).getPkValue() : ((DynamicObject) value).get(keys[i]);
        }
        return value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
    }
}
