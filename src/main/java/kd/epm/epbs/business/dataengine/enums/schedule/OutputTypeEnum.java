/*
 * Resolves where a job writes its results by comparing each constant name with the given text,
 * ignoring case.
 */
package kd.epm.epbs.business.dataengine.enums.schedule;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;

public enum OutputTypeEnum {
    DB, SELFDB, DYSUM_SELFDB, ORM, FILE, DATASET, MEM, REDIS, BALANCE, EPDM_LINK, OLAP, ORM_INSERT, DATA_MODEL, RULE_DATASET;

    public static OutputTypeEnum getBy(String name) {
        for (OutputTypeEnum info : OutputTypeEnum.values()) {
            if (info.name().equalsIgnoreCase(name)) {
                return info;
            }
        }
        // A name that matches no constant, null included, raises a business exception that quotes
        // it.
        throw new KDBizException(String.format(ResManager.loadKDString("暂时不支持名称为：%s的输出类型。", "OutputTypeEnum_1", "epm-epml-common"), name));
    }
}
