/*
 * Resolves the target of a rule job request (table, model or OLAP) from a name compared without
 * case.
 */
package kd.epm.epbs.business.dataengine.enums.computing;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;

public enum RuleJobRequestTypeEnum {
    TABLE, MODEL, OLAP;

    public static RuleJobRequestTypeEnum getBy(String name) {
        for (RuleJobRequestTypeEnum info : RuleJobRequestTypeEnum.values()) {
            if (info.name().equalsIgnoreCase(name)) {
                return info;
            }
        }
        // Any other name, null included, is reported as unsupported through a business exception.
        throw new KDBizException(String.format(ResManager.loadKDString("暂时不支持名称为：%s的Rule Job请求类型。", "RuleJobRequestTypeEnum_1", "epm-epml-common"), name));
    }
}
