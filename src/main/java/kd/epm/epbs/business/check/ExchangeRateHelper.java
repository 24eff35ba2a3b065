/*
 * Sets up and reads exchange rate data. initDefaultExchangeRatePlan creates a preset rate plan for
 * a period type when none exists. getExchangeRate loads the rates of one period and rate plan as
 * ExchangeRate objects keyed by currency pair, caching them per thread and in a shared temporary
 * cache. getDecimalFormat supplies a formatter for rate values.
 */
package kd.epm.epbs.business.check;

import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.Map;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.epbs.common.cache.helper.GlobalCacheServiceHelper;
import kd.epm.epbs.common.log.EpbsLogFactory;
import kd.epm.epbs.common.log.WatchLogger;

public class ExchangeRateHelper {

    public static final WatchLogger LOG = EpbsLogFactory.getWatchLogInstance(ExchangeRateHelper.class);

    public static final String KEY_EPML_EXCHANGERATE_ENTITY = "epml_exchangerate";
    public static final String KEY_EPML_EXCHANGERATEPLAN_ENTITY = "epml_exchangerateplan";
    public static final String RATEPRESET_NUMBER = "RatePreset";

    /**
     * Returns a new instance on each call, since DecimalFormat is not synchronized. The pattern
     * has no grouping and allows up to 15 decimals with trailing zeros dropped, e.g. 1234.5000
     * prints as "1234.5".
     */
    public static DecimalFormat getDecimalFormat(){
        return new DecimalFormat("####.###############");// 这意味着整数部分没有最大位数限制（或者说，会根据实际数字的大小自动确定显示位数)
    }

    public static void initDefaultExchangeRatePlan(Long periodTypeId) {
        // A period type id of 0 means there is nothing to set up; a null id fails on unboxing.
        if( periodTypeId.longValue() == 0L ){
            return ;
        }
        // The preset plan is looked up by number RatePreset together with the period type, so each
        // period type gets its own preset plan.
        boolean exists = QueryServiceHelper.exists(KEY_EPML_EXCHANGERATEPLAN_ENTITY,
                new QFilter("number", QCP.equals, ExchangeRateHelper.RATEPRESET_NUMBER)
                        .and("periodtype", QCP.equals, periodTypeId).toArray());
        if( !exists ){
            DynamicObject root = BusinessDataServiceHelper.newDynamicObject(KEY_EPML_EXCHANGERATEPLAN_ENTITY);
            root.set("number", ExchangeRateHelper.RATEPRESET_NUMBER);
            root.set("name", ResManager.getLocaleString("通用汇率方案", "ExchangeRateHelper_1", "epm-epbs-business"));
            root.set("parent", 0L);
            root.set("periodtype", periodTypeId);
            SaveServiceHelper.save(new DynamicObject[] { root });
        }
    }

    public static Map<String, ExchangeRate> getExchangeRate(Long periodId, Long ratePlanId) {
        // The key joins the two ids with colons, e.g. period 10 and plan 20 give
        // "getExchangeRate:10:20"; both ids must be non-null.
        String cacheKey = String.join(":", "getExchangeRate", periodId.toString(), ratePlanId.toString());
        Map<String, ExchangeRate> result = ThreadCache.get(cacheKey, () -> {
            // On a thread cache miss, the shared temporary cache is tried before the query runs.
            return (Map<String, ExchangeRate>) GlobalCacheServiceHelper.getTemporaryCache().getOrLoad(cacheKey, () -> {
                Map<String, ExchangeRate> map = new HashMap<>(16);
                // Rows come ordered by modifytime and map.put overwrites, so when a currency pair
                // appears more than once, the most recently modified row is the one kept.
                DynamicObjectCollection datas = QueryServiceHelper.query(KEY_EPML_EXCHANGERATE_ENTITY,
                        "id,scurrency,tcurrency,periodend,average,userdefine,precision,modifier.name,modifytime,period.id,period.number,rateplan.id,rateplan.number",
                        new QFilter("period", QCP.equals, periodId)
                                .and("rateplan", QCP.equals, ratePlanId).toArray(), "modifytime");
                // A null or empty result still caches an empty map, so the query is not repeated
                // for that key while the cache holds it.
                if (datas != null && !datas.isEmpty()) {
                    datas.forEach(data -> {
                        ExchangeRate exchangeRate = new ExchangeRate();
                        exchangeRate.setId(data.getLong("id"));
                        exchangeRate.setSourceCurrency(data.getString("scurrency"));
                        exchangeRate.setTargetCurrency(data.getString("tcurrency"));
                        exchangeRate.setPeriodEndRate(data.getBigDecimal("periodend"));
                        exchangeRate.setAverageRate(data.getBigDecimal("average"));
                        exchangeRate.setUserDefineRate(data.getBigDecimal("userdefine"));
                        exchangeRate.setPrecision(data.getInt("precision"));
                        exchangeRate.setPeriodId(data.getLong("period.id"));
                        exchangeRate.setPeriodNum(data.getString("period.number"));
                        exchangeRate.setRatePlanId(data.getLong("rateplan.id"));
                        exchangeRate.setRatePlanNum(data.getString("rateplan.number"));
                        exchangeRate.setModifyName(data.getString("modifier.name"));
                        exchangeRate.setModifyTime(data.getDate("modifytime"));
                        map.put(exchangeRate.getSTName(), exchangeRate);
                    });
                }
                return map;
            });
        });
        return result;
    }
}
