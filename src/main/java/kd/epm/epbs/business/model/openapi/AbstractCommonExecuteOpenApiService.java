/*
 * Base class for open API services that share one execute URL. Before passing the call to the
 * parent invokeApi, it sets the request's op type to the fully qualified name of the concrete
 * subclass that received the call.
 */
package kd.epm.epbs.business.model.openapi;

import kd.bos.openapi.common.result.CustomApiResult;
import kd.epm.epbs.common.openapi.bean.OpenApiRequest;
import kd.epm.epbs.common.openapi.service.EpbsOpenApiService;
import kd.epm.epbs.common.util.epdm.ITenantInfo;

public abstract class AbstractCommonExecuteOpenApiService extends EpbsOpenApiService<OpenApiRequest> {
    public String getUrl() {
        return "/v2/epbs/common/execute";
    }

    @Override
    public CustomApiResult<Object> invokeApi(ITenantInfo tenantInfo, OpenApiRequest param) {
        // The op type is set here, before delegating, so that every subclass is identified the
        // same way without overriding invokeApi.
        param.setOpType(this.getClass().getName());
        return super.invokeApi(tenantInfo, param);
    }
}
