/*
 * Resolves the transformation operator of a job step, such as FILTER, MAP or JOIN, from its name,
 * ignoring case.
 */
package kd.epm.epbs.business.dataengine.enums.schedule;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;

public enum TransferTypeEnum {
    FILTER, MAP, FLATMAP, REDUCE, GROUPCOMBINE, GROUPCOMBINEREDUCE, JOIN, COGROUP;

    public static TransferTypeEnum getBy(String name) {
        for (TransferTypeEnum info : TransferTypeEnum.values()) {
            if (info.name().equalsIgnoreCase(name)) {
                return info;
            }
        }
        // An unmatched or null name stops resolution with a KDBizException that quotes the name.
        throw new KDBizException(String.format(ResManager.loadKDString("不存在名称为：%s的转换算子。", "TransferTypeEnum_1", "epm-epml-common"), name));
    }
}
