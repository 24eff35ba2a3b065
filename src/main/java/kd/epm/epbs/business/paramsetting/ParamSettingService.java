/*
 * Reads a parameter value by number, optionally scoped to a model and an app number, through two
 * cache layers: a per-thread cache over an application cache whose entries last EXPIRE_TIME. On a
 * miss it queries the preset record left-joined with its value entry for the model and picks the
 * stored value or the defaults. It encodes the result as type index, "!", value; the reader
 * decodes that string and passes the converted object through the caller's function.
 * ParamSetSaveOp writes the values and removes keys built by getNumberAndModelKey.
 */
package kd.epm.epbs.business.paramsetting;

import com.alibaba.fastjson.JSONObject;

import java.util.function.Function;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORMHint;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.business.paramsetting.enums.PsDataTypeEnum;
import kd.epm.epbs.business.paramsetting.enums.PsFormTypeEnum;
import kd.epm.epbs.business.paramsetting.pojo.ParamSettingPojo;
import kd.epm.epbs.business.paramsetting.util.ParamSettingUtils;
import kd.epm.epbs.common.cache.helper.AppCacheServiceHelper;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.JSONUtils;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.builder.ToStringBuilder;

/**
 * 编写通用的查询工具类
 */
public class ParamSettingService {

    private final static int EXPIRE_TIME = 7200;

    private final static Log LOG = LogFactory.getLog(ParamSettingService.class);

    private ParamSettingService() {
    }

    public static <T> T queryParamSetting(String number) {
        return queryParamSetting(new ParamSettingPojo(number), (T k) -> k);
    }

    public static <T> T queryParamSetting(String appNum, String number) {
        return queryParamSetting(new ParamSettingPojo(appNum, 0L, number), (T k) -> k);
    }

    public static <T> T queryParamSetting(long modelId, String number) {
        return queryParamSetting(modelId, number, (T k) -> k);
    }

    public static <T, R> R queryParamSetting(long modelId, String number, Function<T, R> function) {
        return queryParamSetting(new ParamSettingPojo(modelId, number), function);
    }

    /**
     * Key example: number "abc", model 42 and app "x" give "paramset|abc|42|x"; without an app the
     * key is "paramset|abc|42".
     */
    private static <T, R> R queryParamSetting(ParamSettingPojo pojo, Function<T, R> function) {
        // The cache key is built from the number and the model id, plus the app number when one is given.
        String key = getNumberAndModelKey(pojo.getNumber(), pojo.getModelId());
        if (StringUtils.isNotEmpty(pojo.getAppNum())) {
            key = key + "|" + pojo.getAppNum();
        }
        return ParamSettingService.getOrLoadCache(key, pojo, function).getValue();
    }

    /**
     * 缓存参数设置值,缓存查询的结果,过期时间两个小时;
     * 参数设置在修改和新增的时候会清除对应的缓存。
     * <p>
     * 当模型id为0时，加载非隔离体系的参数设置；不为空时,则优先加载隔离体系的参数,没有隔离体系的参数设置再使用非隔离的;
     *
     * @param pojo     查询的参数设置编码、模型
     * @param function 默认转换参数配置的转换类
     */
    private static <T, R> PsModel<R> getOrLoadCache(String key, ParamSettingPojo pojo, Function<T, R> function) {

        // ThreadCache keeps the converted PsModel for repeated calls on the same thread, while the
        // app cache stores only the encoded string, so conversion runs again on each new thread. A
        // miss is stored as "!", so the database is not queried again until that entry expires or
        // is cleared.
        return (PsModel<R>) ThreadCache.get(key, () -> {
            return covertParamConfig(function, AppCacheServiceHelper.getOrLoad(key, EXPIRE_TIME, () -> {
                String s = queryParamSetting(pojo);
                if (StringUtils.isEmpty(s)) {
                    // 未查询到就缓存未查到标识
                    return "!";
                }
                return s;
            }));
        });
    }

    private static <T, R> PsModel<R> covertParamConfig(Function<T, R> function, String config) {
        //使用默认值
        String dataType = !StringUtils.isEmpty(config) && config.length() >= 2 ? config.substring(0, 1) : null;
        if (StringUtils.isEmpty(dataType)) {
            return new PsModel<R>(function.apply(null));
        }

        String val = config.length() > 2 ? config.substring(2) : null;

        T o = (T) ParamSettingUtils.convertParams2Object(PsDataTypeEnum.getByIndex(Integer.parseInt(dataType)), val);
        return new PsModel<>(function.apply(o));
    }

    private static String queryParamSetting(ParamSettingPojo paramSettingPojo) {

        String number = paramSettingPojo.getNumber();

        // A non-zero model id expects an isolated definition; this is only compared with the
        // result below and does not change the query.
        int isolate = paramSettingPojo.getModelId() == 0 ? 0 : 1;
        // The left join on value entries of this model lets a definition with no matching entry
        // still return one row with a null entry model, which then falls back to its defaults. The
        // app filter goes through the definition's nodes, so only definitions linked to a node of
        // that app match.
        QFilter qFilters = QFilter.join("id", "entryentity.id", new QFilter("entryentity.model", "=", paramSettingPojo.getModelId()), ORMHint.JoinHint.LEFT, true);
        qFilters.and("number", "=", number);
        if (StringUtils.isNotEmpty(paramSettingPojo.getAppNum())) {
            qFilters.and("nodeids.fbasedataid.appnum", "=", paramSettingPojo.getAppNum());
        }

        // Keeps rows whose entry belongs to the model or that have no entry at all; rows are
        // sorted by entry model descending and only the first is used.
        QFilter modelFilter = new QFilter("entryentity.model", "=", paramSettingPojo.getModelId()).or("entryentity.model", "is null", null);
        qFilters.and(modelFilter);

        DynamicObjectCollection params = QueryServiceHelper.query(
                "epbs_preset_param",
                "number,isolate,type,formtype,form,defaultparams,entryentity.params,entryentity.model",
                qFilters.toArray(),
                "entryentity.model desc");

        if (CollectionUtils.isEmpty(params)) {
            return null;
        }

        // A mismatch is only logged; the first row's value is still returned.
        if (isolate != params.get(0).getInt("isolate")) {
            LOG.error(String.format("查询参数不合法，编码[%s]体系[%s]。返回该参数默认值", number, paramSettingPojo.getModelId()));
        }

        return getParamValue(params.get(0));
    }

    public static String getNumberAndModelKey(String number, Long modelId) {
        return "paramset|" + number + "|" + getStringModelId(modelId);
    }

    private static String getParamValue(DynamicObject param) {

        PsDataTypeEnum psDataTypeEnum = PsDataTypeEnum.getByIndex(param.getInt("type"));
        int formType = param.getInt("formtype");
        String params;
        // JSON values on the common form merge the defaults under the stored value; every other
        // case takes the stored value whole, or the defaults when it is empty.
        if (psDataTypeEnum == PsDataTypeEnum.JSON && PsFormTypeEnum.COMMON.getIndex() == formType) {
            params = readDefaultParams(param);
        } else {
            params = getParams(param);
        }
        // The logged value is cut to 2000 characters; the returned value is not.
        LOG.info(String.format("参数编码[%s]体系[%s]值[%s]", param.getString("number"), param.getString("entryentity.model"),
                (params == null || params.isEmpty()) ? "" : params.length() > 2000 ? params.substring(0, 2000) : params));
        // The result starts with the type index and "!", e.g. "2!", so even an empty value is
        // longer than the "!" miss marker.
        return psDataTypeEnum.getIndex() + "!" + (StringUtils.isEmpty(params) ? "" : params);
    }

    private static String getParams(DynamicObject param) {
        return StringUtils.isNotEmpty(param.getString("entryentity.params")) ? param.getString("entryentity.params") : param.getString("defaultparams");
    }

    private static String readDefaultParams(DynamicObject param) {
        if (StringUtils.isEmpty(param.getString("entryentity.params"))) {
            return getParams(param);
        }
        // Example: defaults {"a":1,"b":2} and stored {"b":5} give {"b":5,"a":1}, so stored keys
        // win. If the defaults parse to null the stored JSON is returned unchanged; if the stored
        // value parses to null, null is returned.
        JSONObject defaultparamsJson = (JSONObject) JSONUtils.parse(param.getString("defaultparams"), JSONObject.class);
        JSONObject paramJson = (JSONObject) JSONUtils.parse(param.getString("entryentity.params"), JSONObject.class);
        if (defaultparamsJson != null && paramJson != null) {
            defaultparamsJson.forEach((key, value) -> {
                if (!paramJson.containsKey(key)) {
                    paramJson.put(key, value);
                }
            });
        }
        if (paramJson == null) {
            return null;
        }
        return paramJson.toJSONString();
    }

    /**
     * A null model id maps to "0", so it shares cache keys with model 0.
     */
    private static String getStringModelId(Long modelId) {
        return modelId == null ? "0" : "" + modelId;
    }

    /**
     * Wraps the converted value, which may be null, in a non-null object so that the thread cache
     * entry can carry a null result.
     */
    static class PsModel<T> {
        protected T value;

        public PsModel(T value) {
            this.value = value;
        }

        public T getValue() {
            return value;
        }

        @Override
        public String toString() {
            return new ToStringBuilder(this).append("value", this.value).toString();
        }
    }
}
