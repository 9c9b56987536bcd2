// Stand-in for the host platform: base of the plug-ins of a list form.
package kd.bos.list.plugin;

import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.plugin.AbstractFormPlugin;

public class AbstractListPlugin extends AbstractFormPlugin {
    /** The plug-in's name: its class name. */
    public String getPluginName() {
        return getClass().getName();
    }

    public void setFilter(SetFilterEvent e) {
    }
}
