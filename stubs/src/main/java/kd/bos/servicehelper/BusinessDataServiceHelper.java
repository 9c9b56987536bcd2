// Stand-in for the host platform: loads objects from the in-memory store (copies, with their
// references resolved when read) and creates new ones.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {

    /** A new object of the entity, with the defaults of its metadata. */
    public static DynamicObject newDynamicObject(String entity) {
        return new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
    }

    public static DynamicObject[] load(String entity, String selectFields, QFilter[] filters) {
        // The select fields are ignored here and each matching object comes back whole, where the
        // platform loads only the named fields and the id.
        return find(entity, filters).toArray(new DynamicObject[0]);
    }

    public static DynamicObject[] load(Object[] pks, DynamicObjectType type) {
        List<DynamicObject> result = new ArrayList<>();
        for (Object pk : pks) {
            DynamicObject obj = DataStore.get(type.getName(), pk);
            if (obj != null) {
                result.add(obj);
            }
        }
        return result.toArray(new DynamicObject[0]);
    }

    public static DynamicObject loadSingle(Object pk, String entity) {
        return DataStore.get(entity, pk);
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entity) {
        return DataStore.get(entity, pk);
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entity, String selectFields) {
        return DataStore.get(entity, pk);
    }

    public static DynamicObject loadSingleFromCache(String entity, QFilter[] filters) {
        List<DynamicObject> found = find(entity, filters);
        return found.isEmpty() ? null : found.get(0);
    }

    public static DynamicObject loadSingleFromCache(String entity, String selectFields, QFilter[] filters) {
        // The select fields are dropped here as in load, so the object comes back with every
        // property.
        return loadSingleFromCache(entity, filters);
    }

    public static Map<Object, DynamicObject> loadFromCache(String entity, String selectFields, QFilter[] filters) {
        Map<Object, DynamicObject> result = new LinkedHashMap<>();
        // The select fields are ignored here too, and every property of each matching object is
        // kept.
        find(entity, filters).forEach(obj -> result.put(obj.getPkValue(), obj));
        return result;
    }

    /** Turns the ids set on the objects' base-data fields, in every entry, into the stored objects. */
    public static void loadRefence(Object[] dataEntities, DynamicObjectType type) {
        for (Object obj : dataEntities) {
            resolve((DynamicObject) obj);
        }
    }

    private static void resolve(DynamicObject obj) {
        for (IDataEntityProperty prop : obj.getDynamicObjectType().getProperties().values()) {
            if (prop instanceof EntryProp) {
                DynamicObjectCollection rows = obj.getDynamicObjectCollection(prop.getName());
                rows.forEach(BusinessDataServiceHelper::resolve);
            } else if (((FieldProp) prop).isReference()) {
                obj.getDynamicObject(prop.getName());
            }
        }
    }

    private static List<DynamicObject> find(String entity, QFilter[] filters) {
        List<DynamicObject> result = new ArrayList<>();
        for (DynamicObject obj : "bos_entityobject".equals(entity) ? EntityMetadataCache.getEntityObjects()
                : DataStore.all(entity)) {
            if (QueryServiceHelper.matches(obj, Map.of(), filters)) {
                result.add(obj);
            }
        }
        return result;
    }
}
