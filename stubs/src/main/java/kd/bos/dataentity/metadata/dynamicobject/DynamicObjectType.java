// Stand-in for the host platform: an entity or entry type, its properties declared by the metadata
// or grown as values are set.
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DynamicObjectType implements kd.bos.dataentity.metadata.IDataEntityType {
    private final String name;
    private final Map<String, IDataEntityProperty> properties = new LinkedHashMap<>();
    private final boolean declared;

    public DynamicObjectType(String name, boolean declared) {
        this.name = name;
        this.declared = declared;
    }

    @Override
    public String getName() {
        return name;
    }

    /** True when the metadata declares the properties; false for a type grown by set(). */
    public boolean isDeclared() {
        return declared;
    }

    public Map<String, IDataEntityProperty> getProperties() {
        return properties;
    }

    public IDataEntityProperty getProperty(String key) {
        return properties.get(key);
    }
}
