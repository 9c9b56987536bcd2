// Stand-in for the host platform: where the answer to a confirm goes.
package kd.bos.form;

public class ConfirmCallBackListener {
    private final String callBackId;
    /** The plug-in that handles the answer; anything else (such as "") means every plug-in of the form. */
    private final Object plugin;

    public ConfirmCallBackListener(String callBackId, Object plugin) {
        this.callBackId = callBackId;
        this.plugin = plugin;
    }

    public String getCallBackId() {
        return callBackId;
    }

    public Object getPlugin() {
        return plugin;
    }
}
