package kd.epm.epbs.business.permission.data.handler;

import java.util.Map;

import kd.epm.epbs.business.permission.bean.PermCheckResult;
import kd.epm.epbs.common.cache.permset.bean.IPermCheckBean;

/**
 * 业务对象分组检查器.
 */
public interface IBizGroupChecker {

    /**
     * 分组权限过滤.
     *
     * @param checkMap
     * @return
     */
    PermCheckResult pageCheck(Map<String, IPermCheckBean> checkMap);

    /**
     * 分组单个权限校验.
     * 多余分录设置为空操作.
     *
     * @param checkMap
     * @return
     */
    PermCheckResult checkCell(Map<String, IPermCheckBean> checkMap);
}
