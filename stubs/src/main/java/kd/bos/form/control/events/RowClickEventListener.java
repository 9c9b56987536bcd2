// Stand-in for the host platform: marks a listener of the row clicks of an entry grid.
package kd.bos.form.control.events;

public interface RowClickEventListener {
}
