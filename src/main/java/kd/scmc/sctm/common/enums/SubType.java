/*
 * Lists how a material row supplies its components, keyed by the string stored in the row's
 * subtype field; ScPoHelper uses isNotInput to test rows that take no components.
 */
package kd.scmc.sctm.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 投料方式
 * 
 */
public enum SubType {
    // 手工录入
    INPUT("1"),
    // BOM展开
    BOM("2"),
    // 不投料
    NOT_INPUT("3");

    private final String value;

    SubType(String value) {
        this.value = value;
    }

    /**
     * 投料方式的值，即物料分录 subtype 字段保存的值
     * @return
     */
    public String getValue() {
        return value;
    }

    /**
     * 投料方式的名称
     * @return
     */
    public String getName() {
        return switch (this) {
            case INPUT -> ResManager.loadKDString("手工录入", "SubType_0", "scmc-sctm");
            case BOM -> ResManager.loadKDString("BOM展开", "SubType_1", "scmc-sctm");
            case NOT_INPUT -> ResManager.loadKDString("不投料", "SubType_2", "scmc-sctm");
        };
    }

    /**
     * 是否不投料；null 不是不投料
     * @param subType 投料方式的值
     * @return
     */
    public static boolean isNotInput(String subType) {
        // Calling equals on the constant's value makes a null subType give false without a null
        // check.
        return NOT_INPUT.value.equals(subType);
    }
}
