// Stand-in for the host platform: the type of a bill or base data, read from its metadata file
// (src/main/resources/metadata/<entity>.json) or grown as values are set.
package kd.bos.entity;

import java.util.Map;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;

public class MainEntityType extends DynamicObjectType {
    private final JsonObject metadata;

    public MainEntityType(String name, JsonObject metadata) {
        super(name, metadata != null);
        this.metadata = metadata == null ? new JsonObject() : metadata;
        addProperties(this, this.metadata);
    }

    private static void addProperties(DynamicObjectType type, JsonObject level) {
        if (!type.isDeclared()) {
            return;
        }
        type.getProperties().put("id", new FieldProp("id", "id", null, null, null, type));
        if (type instanceof EntryType) {
            type.getProperties().put("seq", new FieldProp("seq", "integer", null, null, null, type));
        }
        JsonObject fields = level.has("fields") ? level.getAsJsonObject("fields") : new JsonObject();
        for (Map.Entry<String, JsonElement> field : fields.entrySet()) {
            JsonObject def = field.getValue().getAsJsonObject();
            Object defValue = def.has("default") && !def.get("default").isJsonNull()
                    ? def.get("default").getAsString() : null;
            type.getProperties().put(field.getKey(), new FieldProp(field.getKey(), def.get("type").getAsString(),
                    defValue, text(def, "entity"), text(def, "typeField"), type));
        }
        JsonObject entries = level.has("entries") ? level.getAsJsonObject("entries") : new JsonObject();
        for (Map.Entry<String, JsonElement> entry : entries.entrySet()) {
            EntryType entryType = new EntryType(entry.getKey(), type);
            addProperties(entryType, entry.getValue().getAsJsonObject());
            type.getProperties().put(entry.getKey(), new EntryProp(entryType, type));
        }
    }

    private static String text(JsonObject obj, String key) {
        return obj.has(key) && !obj.get(key).isJsonNull() ? obj.get(key).getAsString() : null;
    }

    /** The metadata file as read, for the runtimes (operations, plug-ins, toolbars, change model). */
    public JsonObject getMetadata() {
        return metadata;
    }

    public String getMainOrg() {
        return text(metadata, "mainOrg");
    }

    public String getAppId() {
        return text(metadata, "appId");
    }

    /** Finds a property on the header or in any entry. */
    public IDataEntityProperty findProperty(String key) {
        return find(this, key);
    }

    private static IDataEntityProperty find(DynamicObjectType type, String key) {
        IDataEntityProperty prop = type.getProperty(key);
        if (prop != null) {
            return prop;
        }
        for (IDataEntityProperty child : type.getProperties().values()) {
            if (child instanceof EntryProp) {
                IDataEntityProperty found = find(((EntryProp) child).getItemType(), key);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
