/*
 * Resolves a reduce function, such as SUM or DISTINCT, from its name, ignoring case.
 */
package kd.epm.epbs.business.dataengine.enums.computing;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;

public enum ReduceFuncTypeEnum {
    SYSSUM, SUM, DYSUM, DYAGGR, COUNT, MIN, MAX, DISTINCT, BIZ, STRMAX, STRMIN, R2C;

    public static ReduceFuncTypeEnum getBy(String name) {
        for (ReduceFuncTypeEnum info : ReduceFuncTypeEnum.values()) {
            if (info.name().equalsIgnoreCase(name)) {
                return info;
            }
        }
        // Unlike FuncParamOptEnum.getBy, there is no default here, and an unmatched name throws
        // KDBizException.
        throw new KDBizException(String.format(ResManager.loadKDString("不存在名称为：%s的Reduce函数。", "ReduceFuncTypeEnum_1", "epm-epml-common"), name));
    }
}
