// Stand-in for the host platform: how a form is opened.
package kd.bos.form;

public class OpenStyle {

    /** The stand-in shows every form the same way. */
    public void setShowType(ShowType showType) {
    }
}
