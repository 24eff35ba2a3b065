/*
 * Lists the map functions a transfer step can apply and resolves one from its name, ignoring case,
 * so "concat" gives CONCAT.
 */
package kd.epm.epbs.business.dataengine.enums.computing;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;

public enum MapFuncTypeEnum {
    CONCAT, LEN, BIZ, MAPCACHE, COLASMD, EMPTY, ERSUM, STRUCT_EXPAND, BALANCE, DYNAMIC_SUM, DYAGGR, MDD_STREAM, DB_STREAM, RULEMAPCACHE, RULECOLASMD, CHECK_BALANCE, CHECK_CONVERT,
    DIV,   // 除法计算
    SCRIPT // 脚本计算
    ;

    public static MapFuncTypeEnum getBy(String name) {
        for (MapFuncTypeEnum info : MapFuncTypeEnum.values()) {
            if (info.name().equalsIgnoreCase(name)) {
                return info;
            }
        }
        // There is no fallback: an unknown or null name aborts with a business exception that
        // names it.
        throw new KDBizException(String.format(ResManager.loadKDString("不存在名称为：%s的Map函数。", "MapFuncTypeEnum_1", "epm-epml-common"), name));
    }
}
