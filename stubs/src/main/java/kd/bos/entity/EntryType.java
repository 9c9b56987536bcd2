// Stand-in for the host platform: the row type of an entry.
package kd.bos.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class EntryType extends DynamicObjectType {
    private final DynamicObjectType parentType;

    public EntryType(String name, DynamicObjectType parentType) {
        super(name, true);
        this.parentType = parentType;
    }

    public DynamicObjectType getParentType() {
        return parentType;
    }
}
