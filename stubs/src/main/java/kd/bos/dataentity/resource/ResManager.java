// Stand-in for the host platform: the texts shown to users. Only the Chinese text is kept; the
// arguments given are filled into it.
package kd.bos.dataentity.resource;

public class ResManager {

    public static String loadKDString(String text, String resId, String project, Object... args) {
        return args == null || args.length == 0 ? text : String.format(text, args);
    }

    public static String getLanguage() {
        // Always zh_CN in this stub, while the platform returns the language of the current user.
        return "zh_CN";
    }
}
