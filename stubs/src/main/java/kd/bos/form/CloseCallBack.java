// Stand-in for the host platform: where a shown form reports back when it closes.
package kd.bos.form;

public class CloseCallBack {
    /** The plug-in whose closedCallBack receives the close. */
    private final Object plugin;
    private final String actionId;

    public CloseCallBack(Object plugin, String actionId) {
        this.plugin = plugin;
        this.actionId = actionId;
    }

    public Object getPlugin() {
        return plugin;
    }

    public String getActionId() {
        return actionId;
    }
}
