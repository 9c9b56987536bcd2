// Replacement for the shared module: the change model of a change bill. It is kept in the store
// (entity "msbd_changemodel"), created on first read from the "changeModel" settings of the change
// bill's metadata, so its settings can be changed like any stored data.
package kd.mpscmm.msbd.changemodel.business.helper;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class ChangeModelHelper {
    private static final String ENTITY = "msbd_changemodel";

    /** Whether deleting a row of the change bill cancels it instead; null when the bill has no change model. */
    public static Boolean isRowCancel(String entity) {
        DynamicObject changeModel = getChangeModel4XBill(entity);
        return changeModel == null ? null : changeModel.getBoolean("rowcancel");
    }

    /** The change model of the change bill, or null. */
    public static DynamicObject getChangeModel4XBill(String entity) {
        DynamicObject[] stored = BusinessDataServiceHelper.load(ENTITY, "id", new QFilter("xbillentity", "=", entity).toArray());
        if (stored.length > 0) {
            return stored[0];
        }
        JsonObject metadata = EntityMetadataCache.getDataEntityType(entity).getMetadata();
        if (!metadata.has("changeModel")) {
            return null;
        }
        JsonObject settings = metadata.getAsJsonObject("changeModel");
        StringBuilder fieldMappings = new StringBuilder();
        for (JsonElement field : settings.getAsJsonArray("fieldMappings")) {
            fieldMappings.append(fieldMappings.length() == 0 ? "" : ",").append(field.getAsString());
        }
        DynamicObject changeModel = BusinessDataServiceHelper.newDynamicObject(ENTITY);
        changeModel.set("xbillentity", entity);
        changeModel.set("srcbillentity", metadata.get("sourceEntity").getAsString());
        changeModel.set("rowcancel", settings.get("rowcancel").getAsBoolean());
        changeModel.set("writeback", settings.getAsJsonObject("writeback").toString());
        changeModel.set("fieldmappings", fieldMappings.toString());
        changeModel.set("upgradekeys", "");
        SaveServiceHelper.save(new DynamicObject[] {changeModel});
        return changeModel;
    }

    /** The fields of the entry that a change writes back to the source bill. */
    public static String[] getCanWritebackProperty(DynamicObjectType type, String entryKey) {
        JsonObject writeback = JsonParser.parseString(getChangeModel4XBill(type.getName()).getString("writeback"))
                .getAsJsonObject();
        JsonArray fields = writeback.has(entryKey) ? writeback.getAsJsonArray(entryKey) : new JsonArray();
        String[] result = new String[fields.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = fields.get(i).getAsString();
        }
        return result;
    }
}
