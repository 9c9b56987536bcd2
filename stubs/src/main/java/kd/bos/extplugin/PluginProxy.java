// Stand-in for the host platform: an extension point. Extensions registered for its key replace the
// default implementation.
package kd.bos.extplugin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

public class PluginProxy<T> {
    private static final Map<String, List<Object>> EXTENSIONS = new HashMap<>();
    private final T defaultImpl;
    private final String extPointKey;

    private PluginProxy(T defaultImpl, String extPointKey) {
        this.defaultImpl = defaultImpl;
        this.extPointKey = extPointKey;
    }

    public static <T> PluginProxy<T> create(T defaultImpl, Class<T> type, String extPointKey, Object filter) {
        return new PluginProxy<>(defaultImpl, extPointKey);
    }

    /** Registers an extension for the key, as a deployed extension would be. */
    public static void register(String extPointKey, Object extension) {
        EXTENSIONS.computeIfAbsent(extPointKey, k -> new ArrayList<>()).add(extension);
    }

    public static void unregisterAll(String extPointKey) {
        EXTENSIONS.remove(extPointKey);
    }

    /** Calls every registered extension, or the default implementation when there is none. */
    @SuppressWarnings("unchecked")
    public <R> List<R> callReplaceIfPresent(Function<T, R> call) {
        List<R> results = new ArrayList<>();
        List<Object> extensions = EXTENSIONS.getOrDefault(extPointKey, List.of(defaultImpl));
        for (Object extension : extensions) {
            results.add(call.apply((T) extension));
        }
        return results;
    }
}
