// Stand-in for the host platform: a form is about to open.
package kd.bos.form.events;

public class PreOpenFormEventArgs {
}
