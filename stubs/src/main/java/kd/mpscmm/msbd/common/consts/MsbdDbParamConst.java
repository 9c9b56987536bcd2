// Replacement for the shared module: keys of the one-time upgrades of change-model field mappings.
package kd.mpscmm.msbd.common.consts;

public class MsbdDbParamConst {
    public static final String UPGRADE_SCTM_SCPO_PROFITCENTER = "upgrade_sctm_scpo_profitcenter";
    public static final String UPGRADE_VMI_PUR_PAYDIMENSION_CONDI = "upgrade_vmi_pur_paydimension_condi";
}
