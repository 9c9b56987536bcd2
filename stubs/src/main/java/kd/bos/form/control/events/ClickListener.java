// Stand-in for the host platform: receives the item clicks of a toolbar.
package kd.bos.form.control.events;

public interface ClickListener {
    void beforeItemClick(BeforeItemClickEvent e);

    void itemClick(ItemClickEvent e);
}
