/*
 * Contract for a scheme cube function: it sets a ScopeInfo for a variable, names the cube it reads
 * from, answers isMulti, and returns query results as an object array.
 */
package kd.epm.epbs.business.rules.api;

import kd.epm.epbs.business.rules.function.ScopeInfo;
import kd.epm.epbs.business.rules.support.vo.DataQueryVO;

/**
 * Description: 方案立方体函数
 */
public interface AppFunction {

    /**
     * 设置方案立方体函数全局范围
     *
     * @return scope
     */
    ScopeInfo scopeInfo(ScopeInfo scopeInfo, String variate);

    boolean isMulti();

    /**
     * 方案取值的立方体名称
     *
     * @return 设置取值的立方体
     */
    String getCube();

    Object[] queryData(DataQueryVO dataQueryVO);

}
