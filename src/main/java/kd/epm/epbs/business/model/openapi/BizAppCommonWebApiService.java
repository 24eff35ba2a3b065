/*
 * Forwards a web API request to the ERP handler of a business application. The handler is picked
 * by the appNum entry in the request's custom map. The whole custom map goes into an app context
 * with op key "appMservice". The handler's operation result is then mapped to a success or failure
 * API result.
 */
package kd.epm.epbs.business.model.openapi;

import kd.bos.openapi.common.result.CustomApiResult;
import kd.epm.epbs.business.mservice.AppBizServiceHelper;
import kd.epm.epbs.common.bean.EpbsAppContext;
import kd.epm.epbs.common.enums.AppTypeEnum;
import kd.epm.epbs.common.openapi.bean.OpenApiRequest;
import kd.epm.epbs.common.util.EpbsOperationResult;

public class BizAppCommonWebApiService extends AbstractCommonWebApiService{

    /**
     * Shared stateless instance; execute reads only its argument.
     */
    public final static BizAppCommonWebApiService INSTANCE = new BizAppCommonWebApiService();
    @Override
    public CustomApiResult<Object> execute(OpenApiRequest params) {
        String appNum = (String)params.getCustomMap().get("appNum");
        // The appNum string is resolved to its app type enum; that enum picks both the context and
        // the service proxy.
        AppTypeEnum enumByAppnum = AppTypeEnum.getEnumByAppnum(appNum);
        EpbsAppContext context = new EpbsAppContext(enumByAppnum, params.getCustomMap());
        final String appMservice = "appMservice";
        context.setOpKey(appMservice);
        // The app context carries the full custom map, so the ERP handler reads its own parameters
        // from it.
        EpbsOperationResult result = AppBizServiceHelper.proxy(enumByAppnum).executeErp(context);
        if(result.isSuccess()) {
            return CustomApiResult.success(result.getData());
        }
        // Every failure uses error code "101" and passes the handler's message through unchanged.
        return CustomApiResult.fail("101", result.getMsg());
    }
}
