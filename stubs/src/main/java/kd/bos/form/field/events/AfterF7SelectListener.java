// Stand-in for the host platform: is told after rows were picked in a base-data picker.
package kd.bos.form.field.events;

public interface AfterF7SelectListener {
    void afterF7Select(AfterF7SelectEvent e);
}
