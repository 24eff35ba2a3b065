/*
 * Runs an operation on its parameter, with hooks from the provider around it; the result type
 * parameter comes first.
 */
package kd.epm.epbs.business.aspectservice.executeapi;

import kd.epm.epbs.business.aspectservice.aspectapi.IAspectSrvProvider;

public interface IExecuteAspectService<R, P> {

    /**
     * 通过aop执行服务
     */
    R executeWithAspectService(P parameter, IAspectSrvProvider serviceProvider);
}
