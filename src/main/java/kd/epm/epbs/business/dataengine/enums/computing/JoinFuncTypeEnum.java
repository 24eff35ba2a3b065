/*
 * Resolves a join kind (inner, left, right or full) from its name, ignoring case.
 */
package kd.epm.epbs.business.dataengine.enums.computing;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;

public enum JoinFuncTypeEnum {
    INNER, LEFT, RIGHT, FULL;

    public static JoinFuncTypeEnum getBy(String name) {
        for (JoinFuncTypeEnum info : JoinFuncTypeEnum.values()) {
            if (info.name().equalsIgnoreCase(name)) {
                return info;
            }
        }
        // An unknown or null name raises KDBizException, with the name placed in the localized
        // text.
        throw new KDBizException(String.format(ResManager.loadKDString("不存在名称为：%s的Filter函数。", "JoinFuncTypeEnum_1", "epm-epml-common"), name));
    }
}
