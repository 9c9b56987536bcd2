// Stand-in for the host platform: an entry (a collection of rows) of an entity.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntryType;

public class EntryProp implements IDataEntityProperty {
    private final EntryType itemType;
    private final DynamicObjectType parent;

    public EntryProp(EntryType itemType, DynamicObjectType parent) {
        this.itemType = itemType;
        this.parent = parent;
    }

    @Override
    public String getName() {
        return itemType.getName();
    }

    @Override
    public DynamicObjectType getParent() {
        return parent;
    }

    public EntryType getItemType() {
        return itemType;
    }
}
