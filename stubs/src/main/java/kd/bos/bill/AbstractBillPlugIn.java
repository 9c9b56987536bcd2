// Stand-in for the host platform: base of the plug-ins of a bill form (all its events come from AbstractFormPlugin).
package kd.bos.bill;

import kd.bos.form.plugin.AbstractFormPlugin;

public class AbstractBillPlugIn extends AbstractFormPlugin {
}
