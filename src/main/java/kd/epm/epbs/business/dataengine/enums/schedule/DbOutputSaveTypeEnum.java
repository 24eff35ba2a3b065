/*
 * Chooses whether database output rows are inserted or updated, reading the choice from a name
 * without regard to case.
 */
package kd.epm.epbs.business.dataengine.enums.schedule;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;

/**
 * @description: 数据库输出数据保存方式
 */
public enum DbOutputSaveTypeEnum {
    INSERT,
    UPDATE;

    public static DbOutputSaveTypeEnum getBy(String name) {
        for (DbOutputSaveTypeEnum info : DbOutputSaveTypeEnum.values()) {
            if (info.name().equalsIgnoreCase(name)) {
                return info;
            }
        }
        // Any name other than insert or update, null included, fails here with a business
        // exception.
        throw new KDBizException(String.format(ResManager.loadKDString("暂时不支持名称为：%s的DB输出类型。", "DbOutputSaveTypeEnum_1", "epm-epml-common"), name));
    }
}
