// Stand-in for the host platform: the in-memory store behind the save, load and query services. It
// keeps a copy of each saved object per entity and hands out copies.
package kd.bos.orm;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public class DataStore {
    private static Map<String, Map<Object, DynamicObject>> store = new LinkedHashMap<>();
    private static long nextId = 100000L;

    /** Gives the object and its rows ids where they have none, and keeps a copy. */
    public static synchronized void save(DynamicObject obj) {
        assignIds(obj);
        obj.getDataEntityState().setFromDatabase(true);
        store.computeIfAbsent(obj.getDataEntityType().getName(), k -> new LinkedHashMap<>())
                .put(key(obj.getPkValue()), obj.copy());
    }

    private static void assignIds(DynamicObject obj) {
        if (key(obj.getPkValue()) == null || Long.valueOf(0L).equals(key(obj.getPkValue()))) {
            obj.set("id", nextId++);
        }
        for (String prop : obj.keys()) {
            if (obj.getRaw(prop) instanceof DynamicObjectCollection) {
                obj.getDynamicObjectCollection(prop).forEach(DataStore::assignIds);
            }
        }
    }

    /** A copy of the stored object, or null. */
    public static synchronized DynamicObject get(String entity, Object pk) {
        DynamicObject obj = pk == null ? null : store.getOrDefault(entity, Map.of()).get(key(pk));
        return obj == null ? null : obj.copy();
    }

    /** Copies of all stored objects of the entity, in the order they were first saved. */
    public static synchronized List<DynamicObject> all(String entity) {
        List<DynamicObject> result = new ArrayList<>();
        store.getOrDefault(entity, Map.of()).values().forEach(obj -> result.add(obj.copy()));
        return result;
    }

    /** The whole store as it is now, to put back with {@link #restore}; stored objects never change in place. */
    public static synchronized Map<String, Map<Object, DynamicObject>> snapshot() {
        Map<String, Map<Object, DynamicObject>> copy = new LinkedHashMap<>();
        store.forEach((entity, objs) -> copy.put(entity, new LinkedHashMap<>(objs)));
        return copy;
    }

    public static synchronized void restore(Map<String, Map<Object, DynamicObject>> snapshot) {
        store = snapshot;
    }

    public static synchronized void clear() {
        store = new LinkedHashMap<>();
    }

    private static Object key(Object pk) {
        return pk instanceof Number ? (Object) new BigDecimal(pk.toString()).longValue() : pk;
    }
}
