package kd.epm.epbs.common.openapi.service;

import java.util.HashMap;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.epm.epbs.common.openapi.bean.OpenApiRequest;
import kd.epm.epbs.common.util.epdm.ITenantInfo;

/**
 * A common open API service, both sides of a call between tenants: invokeApi sends the request to
 * the tenant's open API at getUrl(); there executeByOpType has the service the request names
 * answer it.
 */
public abstract class EpbsOpenApiService<T extends OpenApiRequest> {

    protected static final Log log = LogFactory.getLog(EpbsOpenApiService.class);

    /**
     * Key of the operation type among the sent parameters.
     */
    public static final String OP_TYPE = "opType";

    public abstract String getUrl();

    /**
     * Answers a request on the receiving tenant.
     */
    public abstract CustomApiResult<Object> execute(T params);

    /**
     * Sends the request to the tenant's open API and returns its answer.
     */
    public CustomApiResult<Object> invokeApi(ITenantInfo tenantInfo, T param) {
        Map<String, Object> body = new HashMap<>(param.getCustomMap());
        body.put(OP_TYPE, param.getOpType());
        log.info(String.format("invoke open api %s of tenant %s account %s: %s", getUrl(), tenantInfo.getTenantCode(),
                tenantInfo.getAccountId(), param.getOpType()));
        return DispatchServiceHelper.invokeBizService("base", "openapi", "CrossTenantApiService", "invoke",
                tenantInfo.getTenantCode(), tenantInfo.getAccountId(), getUrl(), body);
    }

    /**
     * The receiving side: the service class the operation type names answers the request.
     */
    @SuppressWarnings("unchecked")
    public static CustomApiResult<Object> executeByOpType(Map<String, Object> body) {
        Map<String, Object> customMap = new HashMap<>(body);
        String opType = (String) customMap.remove(OP_TYPE);
        if (opType == null) {
            return CustomApiResult.fail("300", "opType is empty");
        }
        try {
            Class<?> serviceClass = Class.forName(opType, false, EpbsOpenApiService.class.getClassLoader());
            if (!EpbsOpenApiService.class.isAssignableFrom(serviceClass)) {
                throw new ClassCastException(opType);
            }
            EpbsOpenApiService<OpenApiRequest> service = (EpbsOpenApiService<OpenApiRequest>) serviceClass
                    .getDeclaredConstructor().newInstance();
            OpenApiRequest request = new OpenApiRequest(customMap);
            request.setOpType(opType);
            return service.execute(request);
        } catch (ReflectiveOperationException | ClassCastException e) {
            log.error("open api service not found: " + opType, e);
            return CustomApiResult.fail("404", "open api service not found: " + opType);
        }
    }
}
