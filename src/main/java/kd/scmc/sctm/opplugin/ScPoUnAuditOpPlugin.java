package kd.scmc.sctm.opplugin;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;

/**
 * 反审核插件
 *
 */
public class ScPoUnAuditOpPlugin  extends AbstractOperationServicePlugIn {
}
