/*
 * Dispatches generic microservice calls by operation key. `bizCommonMethod` resolves the key
 * through `AppBizServiceEnum.getByName` and routes `QueryModelPerm` and `queryModelInfo` to hook
 * methods. Both hooks return null here and can be overridden by subclasses. The result, or null,
 * is wrapped with the key in a new `EpbsContext`, and a shared static watch logger times each
 * routed call.
 */
package kd.epm.epbs.business.mservice;

import kd.bos.util.StringUtils;
import kd.epm.epbs.common.bean.EpbsContext;
import kd.epm.epbs.common.log.EpbsLogFactory;
import kd.epm.epbs.common.log.WatchLogger;

/**
 * 对外微服务，通用的服务接口。
 * 微服务设计：采用接口名，以及接口标识的方式，减少和外部调用的耦合问题。采用和外部调用的对接。
 * 可以采用通过标识来过程，直接拆分出来的微服务接口；
 * 也可以采用返回其他微服务接口集合。此时如果返回接口是动态的，则外部调用只能使用反射，或者方法集合。
 */
public class EpbsBizCommonMsServiceImpl implements EpbsBizCommonMsService {
    private static WatchLogger log = EpbsLogFactory.getWatchLogInstance(EpbsBizCommonMsServiceImpl.class);

    @Override
    public <T> EpbsContext<T> bizCommonMethod(EpbsContext context) {
        // A null context or empty key returns a context with null key and null result, before the
        // watch is started or anything is logged.
        if (null == context || StringUtils.isEmpty(context.getOpKey())) {
            return new EpbsContext(null, null);
        }
        log.startWatch();
        T result = null;
        String opKey = context.getOpKey();
        AppBizServiceEnum service = AppBizServiceEnum.getByName(opKey);
        // An unrecognized key, or an enum value not handled in the switch, still logs and returns
        // the key with a null result.
        if(null != service) {
            switch (service) {
                case QueryModelPerm:
                    result = queryModelPerm(context);
                    break;
                case queryModelInfo:
                    result = queryModelInfo(context);
                    break;
                default:
                    break;
            }
        }
        log.infoEnd(String.format("epbs mservice api[%s] end.", opKey));

        return new EpbsContext(opKey, result);
    }

    protected <T> T queryModelPerm(EpbsContext context) {
        return null;
    }

    public <T> T queryModelInfo(EpbsContext context) {
        return null;
    }
}
