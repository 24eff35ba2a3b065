// Stand-in for the platform's cross-tenant open-API transport: delivers a call to the named
// tenant's web API in the same process and on the same database. A web API named by number is one
// the integration application keeps (isc_apic_webapi, imported from a resource) and leads to the
// path it names; the module's common path is answered by the service class the call names. The
// call and its answer go through JSON.
package host.openapi;

import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.common.openapi.service.EpbsOpenApiService;

public class CrossTenantApiService {
    private static final Log log = LogFactory.getLog(CrossTenantApiService.class);
    private static final String COMMON_PATH = "/v2/epbs/common/execute";

    public CustomApiResult<Object> invoke(String tenantCode, String accountId, String url, Map<String, Object> body) {
        String path = url;
        if (!url.startsWith("/")) {
            DynamicObject api = QueryServiceHelper.queryOne("isc_apic_webapi", "api_url", new QFilter("number", "=", url).toArray());
            if (api == null) {
                return CustomApiResult.fail("404", String.format("Web API %s of tenant %s is not found.", url, tenantCode));
            }
            path = api.getString("api_url");
        }
        if (!COMMON_PATH.equals(path)) {
            return CustomApiResult.fail("404", String.format("Open API %s of tenant %s is not found.", path, tenantCode));
        }
        log.info(String.format("deliver %s to tenant %s account %s", body.get(EpbsOpenApiService.OP_TYPE), tenantCode, accountId));
        // The call and its answer travel as JSON, as over the wire.
        CustomApiResult<Object> res = EpbsOpenApiService.executeByOpType(JSON.parseObject(JSON.toJSONString(body)));
        res.setData(res.getData() == null ? null : JSON.parse(JSON.toJSONString(res.getData())));
        return res;
    }
}
