/*
 * Builds test data. reset empties the DataStore, save creates and stores one object from
 * alternating key/value arguments, and row adds an entry row to an object without saving it.
 */
package kd.scmc.sctm;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.DataStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** Saves the base data and bills the tests need into a fresh store. */
public final class Fixture {

    private Fixture() {
    }

    public static void reset() {
        DataStore.clear();
    }

    /** Saves a new object of the entity with the given key/value pairs and returns it. */
    public static DynamicObject save(String entity, Object... keyValues) {
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entity);
        // Arguments come in pairs, key then value; an odd count makes the last key read past the
        // array and throw.
        for (int i = 0; i < keyValues.length; i += 2) {
            obj.set((String) keyValues[i], keyValues[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[] {obj});
        return obj;
    }

    /** Adds a row to the entry with the given key/value pairs. */
    public static DynamicObject row(DynamicObject parent, String entry, Object... keyValues) {
        DynamicObject row = parent.getDynamicObjectCollection(entry).addNew();
        for (int i = 0; i < keyValues.length; i += 2) {
            row.set((String) keyValues[i], keyValues[i + 1]);
        }
        return row;
    }
}
