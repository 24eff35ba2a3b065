/*
 * Resolves the kind of data source a scheduled job reads by name, ignoring case, from database and
 * stream sources to files and HTTP.
 */
package kd.epm.epbs.business.dataengine.enums.schedule;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;

public enum InputTypeEnum {
    DB, ORM, MODEL, JDBC, FILE, KAFKA, RABBIT, REDIS, HTTP, OLAP, MDD, MDD_STREAM, DB_STREAM, RANDOM_STREAM, ROW;

    public static InputTypeEnum getBy(String name) {
        for (InputTypeEnum info : InputTypeEnum.values()) {
            if (info.name().equalsIgnoreCase(name)) {
                return info;
            }
        }
        // An unsupported name throws instead of defaulting to any source.
        throw new KDBizException(String.format(ResManager.loadKDString("暂时不支持名称为：%s的输入类型。", "InputTypeEnum_1", "epm-epml-common"), name));
    }
}
