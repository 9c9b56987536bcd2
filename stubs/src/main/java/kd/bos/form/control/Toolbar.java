// Stand-in for the host platform: a toolbar whose item clicks reach the registered listeners.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.ClickListener;

public class Toolbar extends Control {
    private final List<ClickListener> itemClickListeners = new ArrayList<>();

    public Toolbar(String key) {
        super(key);
    }

    public void addItemClickListener(ClickListener listener) {
        itemClickListeners.add(listener);
    }

    public List<ClickListener> getItemClickListeners() {
        return itemClickListeners;
    }
}
