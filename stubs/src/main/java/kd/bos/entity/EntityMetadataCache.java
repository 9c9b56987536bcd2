// Stand-in for the host platform: the entity types, read once from the metadata files.
package kd.bos.entity;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

public class EntityMetadataCache {
    private static final Map<String, MainEntityType> TYPES = new ConcurrentHashMap<>();

    public static MainEntityType getDataEntityType(String entityName) {
        return TYPES.computeIfAbsent(entityName, name -> new MainEntityType(name, read(name)));
    }

    /** The operation as the metadata declares it (its "name" maps language to display name), or null. */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> getDataEntityOperate(String entityName, String operationKey) {
        JsonObject ops = getDataEntityType(entityName).getMetadata().getAsJsonObject("operations");
        if (ops == null || !ops.has(operationKey)) {
            return null;
        }
        return new Gson().fromJson(ops.get(operationKey), Map.class);
    }

    private static JsonObject read(String name) {
        InputStream in = EntityMetadataCache.class.getResourceAsStream("/metadata/" + name + ".json");
        if (in == null) {
            return null;
        }
        try (InputStreamReader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(reader).getAsJsonObject();
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
