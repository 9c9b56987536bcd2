// Stand-in for the host platform: the entity types, read once from the metadata files.
package kd.bos.entity;

import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import kd.bos.dataentity.entity.DynamicObject;

public class EntityMetadataCache {
    private static final Map<String, MainEntityType> TYPES = new ConcurrentHashMap<>();
    private static List<DynamicObject> entityObjects;

    public static MainEntityType getDataEntityType(String entityName) {
        // Types here are built from a metadata file on the classpath, not from the platform's
        // metadata store.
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

    /**
     * The project's entities as bos_entityobject objects (id and number: the entity; bizappid: its app,
     * whose pk is the app id), one for each metadata file; built once.
     */
    public static synchronized List<DynamicObject> getEntityObjects() {
        if (entityObjects != null) {
            return entityObjects;
        }
        List<String> files = new ArrayList<>();
        try {
            for (URL dir : Collections.list(EntityMetadataCache.class.getClassLoader().getResources("metadata"))) {
                files.addAll(List.of(new File(dir.toURI()).list()));
            }
        } catch (java.io.IOException | java.net.URISyntaxException e) {
            throw new IllegalStateException(e);
        }
        List<DynamicObject> result = new ArrayList<>();
        for (String file : files) {
            MainEntityType type = getDataEntityType(file.substring(0, file.length() - ".json".length()));
            DynamicObject app = new DynamicObject(getDataEntityType("bos_devportal_bizapp"));
            app.set("id", type.getAppId());
            app.set("number", type.getAppId());
            DynamicObject entityObject = new DynamicObject(getDataEntityType("bos_entityobject"));
            entityObject.set("id", type.getName());
            entityObject.set("number", type.getName());
            entityObject.set("bizappid", app);
            result.add(entityObject);
        }
        entityObjects = result;
        return result;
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
