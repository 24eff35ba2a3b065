/*
 * Maps a configured filter function name to one of five constants. The match ignores case, and an
 * unknown name is rejected with a business exception.
 */
package kd.epm.epbs.business.dataengine.enums.computing;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;

public enum FilterFuncTypeEnum {
    SAMPLE, PARTITION, BIZ, EMPTY, NORMAL;

    public static FilterFuncTypeEnum getBy(String name) {
        for (FilterFuncTypeEnum info : FilterFuncTypeEnum.values()) {
            if (info.name().equalsIgnoreCase(name)) {
                return info;
            }
        }
        // An unmatched name ends up here, and so does null. The name is formatted into the
        // localized message.
        throw new KDBizException(String.format(ResManager.loadKDString("不存在名称为：%s的Filter函数。", "FilterFuncTypeEnum_1", "epm-epml-common"), name));
    }
}
