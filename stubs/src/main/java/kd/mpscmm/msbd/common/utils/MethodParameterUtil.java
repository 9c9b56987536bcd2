// Replacement for the shared module: reads a value from an operation's custom parameter, a JSON
// object string such as {"ischeckbomcompliance": "true"}.
package kd.mpscmm.msbd.common.utils;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import kd.bos.dataentity.utils.StringUtils;

public class MethodParameterUtil {

    /** The value under the key as text; null when the parameter is blank or has no such key. */
    public static String getValue(String customParameter, String key) {
        if (StringUtils.isBlank(customParameter)) {
            return null;
        }
        JsonElement value = JsonParser.parseString(customParameter).getAsJsonObject().get(key);
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }
}
