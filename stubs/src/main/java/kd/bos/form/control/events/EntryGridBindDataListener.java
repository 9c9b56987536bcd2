// Stand-in for the host platform: marks a listener of the data binding of an entry grid.
package kd.bos.form.control.events;

public interface EntryGridBindDataListener {
}
