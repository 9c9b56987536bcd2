package kd.scmc.sctm.opplugin;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;

/**
 *  撤销操作插件
 *
 */
public class ScPoUnSubmitOpPlugin extends AbstractOperationServicePlugIn {
}
