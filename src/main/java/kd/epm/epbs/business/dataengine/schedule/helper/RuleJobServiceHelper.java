/*
 * Turns a JSON rule-calculation request into data-engine job definitions, each serialized as JSON.
 * buildJobRequest parses the request. buildCacheJobJson then builds one cache job for each
 * parameter of the first job that it can parse. Each cache job reads the source, either a
 * data-model table through SQL or an OLAP source taken from the job env, runs it through a
 * DISTINCT reduce and splits it into hash partitions kept as MEM outputs. buildRuleJobJson takes
 * those cache JSONs, records each MEM output as an env key on the matching rule parameter, and
 * builds the rule job, whose two transfers map the cached parameters and evaluate the rule
 * expression, writing to a model table, a rule dataset or OLAP. Expressions of the form
 * name(arg,...) with field@value arguments, parsed by parseFuncExpress, drive every step, so
 * buildRuleJobJson has to run after buildCacheJobJson.
 */
package kd.epm.epbs.business.dataengine.schedule.helper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.algo.DataType;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.Pair;
import kd.bos.util.StringUtils;
import kd.epm.epbs.business.dataengine.computing.FuncEnv;
import kd.epm.epbs.business.dataengine.computing.MappingExpressField;
import kd.epm.epbs.business.dataengine.enums.computing.FuncParamRefEnum;
import kd.epm.epbs.business.dataengine.enums.computing.MapFuncTypeEnum;
import kd.epm.epbs.business.dataengine.enums.computing.RuleJobRequestTypeEnum;
import kd.epm.epbs.business.dataengine.enums.schedule.OutputTypeEnum;
import kd.epm.epbs.business.dataengine.enums.schedule.TransferTypeEnum;
import kd.epm.epbs.business.dataengine.schedule.ScheduleUtils;
import kd.epm.epbs.business.dataengine.schedule.bean.JobConfig;
import kd.epm.epbs.business.dataengine.schedule.bean.RuleFunc;
import kd.epm.epbs.business.dataengine.schedule.bean.RuleJobConfig;
import kd.epm.epbs.business.dataengine.schedule.bean.RuleJobRequestParam;
import kd.epm.epbs.business.dataengine.schedule.bean.RulesJobRequest;
import kd.epm.epbs.business.dataengine.schedule.entity.DbInputSourceEntity;
import kd.epm.epbs.business.dataengine.schedule.entity.FuncParamEntity;
import kd.epm.epbs.business.dataengine.schedule.entity.InputSourceDbParamEntity;
import kd.epm.epbs.business.dataengine.schedule.entity.InputSourceEntity;
import kd.epm.epbs.business.dataengine.schedule.entity.MappingExpressEntity;
import kd.epm.epbs.business.dataengine.schedule.entity.MappingExpressOnEntity;
import kd.epm.epbs.business.dataengine.schedule.entity.OlapInputSourceEntity;
import kd.epm.epbs.business.dataengine.schedule.entity.OutputEntity;
import kd.epm.epbs.business.dataengine.schedule.entity.ParamEntity;
import kd.epm.epbs.business.dataengine.schedule.entity.RowMetaEntity;
import kd.epm.epbs.business.dataengine.schedule.entity.TransferEntity;
import kd.epm.epbs.business.rules.enums.RuleJobUpdateTypeEnum;
import kd.epm.epbs.business.rules.models.RuleOutputEntity;
import kd.epm.epbs.common.constant.epdm.EPDMConstant;
import kd.epm.epbs.common.enums.epdm.DataModelFieldDataTypeEnum;
import kd.epm.epbs.common.enums.form.EpdmDatamodelEnum;
import kd.epm.epbs.common.enums.form.EpdmDmPresetEnum;
import kd.epm.epbs.common.util.ArrayUtils;
import kd.epm.epbs.common.util.D;

import org.jetbrains.annotations.NotNull;

/**
 * Has only static methods and the logger. The one piece of state carried between calls is the
 * FuncEnv array: buildRuleJobJson writes it onto each RuleJobRequestParam of the config, and
 * buildRuleTransfers reads it back.
 */
public class RuleJobServiceHelper {
    private final static Log log = LogFactory.getLog(RuleJobServiceHelper.class);


    /**
     * The condition string and the typed params feed the WHERE clause built by the DB
     * buildInputSource. Each element of jobs is re-serialized and passed to buildRuleJobConfig.
     * The params array is optional. A missing or empty jobs array throws KDBizException, and so
     * does text that is not JSON.
     */
    public static RulesJobRequest buildJobRequest(String json) {
        if (ScheduleUtils.isJsonString(json)) {
            JSONObject object = JSON.parseObject(json);

            RulesJobRequest request = new RulesJobRequest();

            request.setCondition(object.getString("condition"));

            //params
            JSONArray params = object.getJSONArray("params");
            if (null != params && !params.isEmpty()) {
                // Each value text is converted with the data type looked up from its type name, so
                // the stored value already has the engine type when it is later bound to a SQL
                // placeholder.
                int size = params.size();
                request.setParams(new ParamEntity[size]);

                for (int i = 0; i < size; i++) {
                    request.getParams()[i] = new ParamEntity();
                    //value
                    String type = params.getJSONObject(i).getString("type");
                    request.getParams()[i].setType(type);
                    request.getParams()[i].setValueFrom(
                            params.getJSONObject(i).getString("value"),
                            ScheduleUtils.getDataTypeBy(type));
                }
            }

            //jobs
            JSONArray jobs = object.getJSONArray("jobs");
            if (null == jobs || jobs.isEmpty()) {
                throw new KDBizException(ResManager.loadKDString("规则计算请求JSON解析错误。", "RuleJobServiceHelper_1", "epm-epml-business", new Object[0]));
            }
            int size = jobs.size();

            request.setJobs(new RuleJobConfig[size]);
            for (int i = 0; i < size; i++) {
                // Re-serializing each element lets buildRuleJobConfig apply its defaults for type
                // and config to every job.
                request.getJobs()[i] = buildRuleJobConfig(JSONObject.toJSONString(jobs.getJSONObject(i)));
            }

            return request;
        }

        // The raw text is logged before failing, so the rejected request can be seen in the logs.
        log.error(json);
        throw new KDBizException(ResManager.loadKDString("规则计算请求JSON解析错误。", "RuleJobServiceHelper_1", "epm-epml-business", new Object[0]));

    }


    /**
     * Parses the text twice, once as a generic object and once into RuleJobConfig. When the bean
     * mapping leaves type null, the raw type text can still be mapped through
     * RuleJobRequestTypeEnum.getBy.
     */
    public static RuleJobConfig buildRuleJobConfig(String json) {
        if (ScheduleUtils.isJsonString(json)) {
            JSONObject object = JSON.parseObject(json);
            RuleJobConfig cfg = JSON.parseObject(json, RuleJobConfig.class);
            if (null != cfg) {
                if (null == cfg.getType()) {
                    String type = object.getString("type");
                    cfg.setType(RuleJobRequestTypeEnum.getBy(type));
                }
                // A job without config gets a fresh JobConfig titled with a generated unique id,
                // so later reads of config, such as the partition count, find an object rather
                // than null.
                if (null == cfg.getConfig()) {
                    cfg.setConfig(new JobConfig());
                    cfg.getConfig().setTitle(ID.genStringId());
                }

                return  cfg;
            }

        } else {
            log.error(json);
        }

        // Reached both for text that is not JSON and for JSON that maps to a null bean.
        throw  new KDBizException(ResManager.loadKDString("规则计算请求JSON解析错误。", "RuleJobServiceHelper_1", "epm-epml-business", new Object[0]));
    }

    /**
     * Accepts a whole expression such as f(src,O@X,AMT). An expression that does not parse, or has
     * no arguments, is rejected before the array form runs.
     */
    public static String[] buildRulePartitionParams(String funcExpress) {
        //参数解析
        RuleFunc ruleFunc = parseFuncExpress(funcExpress);
        if (null == ruleFunc || ruleFunc.getParams().length <= 0) {
            throw new KDBizException(String.format(ResManager.loadKDString("表达式：%s格式错误，无法解析。", "RuleJobServiceHelper_2", "epm-epml-business", new Object[0]), funcExpress));
        }

        return buildRulePartitionParams(ruleFunc.getParams());

    }

    /**
     * 获取函数上的地址字段，用于Hash打散
     *
     * @param params 函数参数
     * @return 地址字段
     */
    public static String[] buildRulePartitionParams(String[] params) {
        // Only the field half of each field@value argument is kept, split at the first @ after
        // trimming. Arguments without @ and ones with a blank field half are skipped. Example:
        // [src, O@BASESCENARIO, AMT, ORG@X] gives [O, ORG]. An empty argument throws with its
        // index.
        List<String> fields = new ArrayList<>(10);

        //跳过第0项数据源参数，地址参数格式为 字段@值
        for (int i = 1; i < params.length; i++) {
            if (StringUtils.isEmpty(params[i])) {
                throw new KDBizException(String.format(ResManager.loadKDString("表达式配置项%s不能为空。", "RuleJobServiceHelper_3", "epm-epml-business", new Object[0]), i));
            }
            String param = params[i].trim();
            String[] split = param.split("@", 2);
            if (split.length == 2) {
                if (!StringUtils.isBlank(split[0])) {
                    fields.add(split[0]);
                }
            }
        }
        return fields.toArray(new String[0]);
    }


    /**
     * 获取函数上的地址字段
     *
     * @param params 函数参数
     * @return 字段与值的映射
     */
    public static Map<String, String> buildRulePartitionMap(String[] params) {
        // Unlike buildRulePartitionParams, this splits at the last @, trims only the key and keeps
        // the value as written, so X@a@b maps X@a to b. A trimmed argument starting with @ throws.
        // Arguments without @ are left out, and a repeated field keeps its last value.
        Map<String, String> map = new HashMap<>(params.length);

        //跳过第0项数据源参数，地址参数格式为 字段@值
        for (int i = 1; i < params.length; i++) {
            if (StringUtils.isEmpty(params[i])) {
                throw new KDBizException(String.format(ResManager.loadKDString("表达式配置项%s不能为空。", "RuleJobServiceHelper_3", "epm-epml-business", new Object[0]), i));
            }
            if (params[i].trim().startsWith("@")) {
                throw new KDBizException(String.format(ResManager.loadKDString("表达式配置项%s字段信息不能为空。", "RuleJobServiceHelper_4", "epm-epml-business", new Object[0]), i));
            }

            int pos = params[i].lastIndexOf("@");
            if (pos > 0) {
                map.put(params[i].substring(0, pos).trim(), params[i].substring(pos + 1));
            }
        }

        return map;
    }


    /**
     * 构建指向Outputs的Job
     *
     * @param rules    规则请求
     * @param cfg      规则配置
     * @param preJsons 缓存Job的JSON
     * @return Job的JSON
     */
    public static String buildRuleJobJson(RulesJobRequest rules, RuleJobConfig cfg, String[] preJsons) {
        // Returns null, without an exception, when cfg is null or has no params.
        if (!checkBeforeBuildRuleJobJson(cfg)) {
            return null;
        }

        //规则参数解析
        RuleFunc ruleFunc = parseFuncExpress(cfg.getUpdate());
        // The update expression needs at least two arguments: the first names the model or source,
        // and the last names the metric written back.
        if (null == ruleFunc || ruleFunc.getParams().length <= 1) {
            throw new KDBizException(String.format(ResManager.loadKDString("规则update表达式%s配置错误。", "RuleJobServiceHelper_7", "epm-epml-business", new Object[0]), cfg.getUpdate()));
        }

        //规则update参数，以及对应Partition生产环境变量
        for (int i = 0; i < preJsons.length; i++) {
            JSONObject jsonObject = JSON.parseObject(preJsons[i]);
            JSONArray jsonArray = jsonObject.getJSONArray("outputs");

            //规则参数对应的PARTITION缓存变量数组初始化
            cfg.getParams()[i].setEnvs(new FuncEnv[cfg.getConfig().getPartitions()]);

            //缓存清单分区KEY
            int idx = 0;
            for (int j = 0; j < jsonArray.size(); j++) {
                JSONObject output = jsonArray.getJSONObject(j);
                if (OutputTypeEnum.MEM.name().equalsIgnoreCase(output.getString("type"))) {
                    // The index is incremented before the name is built, so the slot is 0-based
                    // but the name suffix is 1-based. The first MEM output of parameter 0 lands in
                    // envs[0] as _ENV_CACHE_0_1, and its value is the getCacheEnvKey of the output
                    // number.
                    cfg.getParams()[i].getEnvs()[idx++] = new FuncEnv("_ENV_CACHE_" + i + "_" + idx
                            ,getCacheEnvKey(output.getString("number"))
                            , DataType.StringType);
                }
            }
        }

        String[] params = ruleFunc.getParams();

        //根据规则Job类型，配置规则JSON
        Map<String, Object> jobMap = new HashMap<>(4);
        jobMap.put("config", cfg.getConfig());

        // A type other than MODEL or OLAP leaves the map holding only config.
        if (cfg.getType() == RuleJobRequestTypeEnum.MODEL) {
            buildModelRuleJobCfg(rules, cfg, params, jobMap, ruleFunc);
        }
        if (cfg.getType() == RuleJobRequestTypeEnum.OLAP) {
            buildOlapRuleJobCfg(rules, cfg, jobMap, ruleFunc, params);
        }

        return JSON.toJSONString(jobMap);
    }

    /**
     * 取参数中@之后的部分，示例: T01@12345 取 12345
     *
     * @param param 参数
     * @return @之后的部分，无@时为参数本身
     */
    private static String extractParamMember(String param) {
        // Splits at the first @ only, so T01@a@b yields a@b. With no @ the whole string comes
        // back, untrimmed.
        String[] split = param.split("@", 2);
        return split[split.length - 1];
    }

    /**
     * Gate for buildRuleJobJson. It answers false only when cfg is null or has no params.
     * Otherwise express and update must both be non-empty, or KDBizException is thrown.
     */
    private static boolean checkBeforeBuildRuleJobJson(RuleJobConfig cfg) {
        // 业务校验
        if (null != cfg && !ArrayUtils.isEmpty(cfg.getParams())) {
            if (StringUtils.isEmpty(cfg.getExpress())) {
                throw new KDBizException(ResManager.loadKDString("规则计算表达式不能为空。", "RuleJobServiceHelper_5", "epm-epml-business", new Object[0]));
            }
            if (StringUtils.isEmpty(cfg.getUpdate())) {
                throw new KDBizException(ResManager.loadKDString("规则update表达式不能为空。", "RuleJobServiceHelper_6", "epm-epml-business", new Object[0]));
            }
            return true;
        }
        return false;
    }

    /**
     * 构建olap 规则job json
     *
     * @param rules    规则信息
     * @param cfg      规则配置
     * @param jobMap   规则配置map
     * @param ruleFunc update表达式解析结果
     * @param params   update表达式参数
     */
    private static void buildOlapRuleJobCfg(RulesJobRequest rules, RuleJobConfig cfg
            , Map<String, Object> jobMap, RuleFunc ruleFunc, String[] params) {
        // Source columns come from the configured dims and metrics. The input source is resolved
        // from the first update argument, an env.key reference into the first job's env, not from
        // a data model.
        final RowMetaEntity[] rowMetaEntities = ScheduleUtils.olapFieldsToRowMeta(cfg.getDims(), cfg.getMetrics(), false);
        jobMap.put("input", buildInput(rowMetaEntities, buildInputSource(ruleFunc.getParams(), rules)));
        //transfers
        final TransferEntity[] transfers = buildRuleTransfers(params, rowMetaEntities, cfg);
        jobMap.put("transfers", transfers);

        //最后一项为指标
        String metric = params[params.length - 1].trim();

        //outputs
        StringBuilder update = new StringBuilder();
        String[] dims = cfg.getDims();
        // 存放目标字段源RowMeta
        RowMetaEntity[] rowMeta = new RowMetaEntity[dims.length + 1];

        //维度
        for (int i = 0; i < dims.length; i++) {

            // Each dim is looked up among the result columns of transfers[1] and cloned into the
            // dim's position, while the update template gets a field@? pair. Example: dims [ORG,
            // PERIOD] and metric AMT give ORG@?,PERIOD@?=? and row meta [ORG, PERIOD, AMT], so
            // values bind in placeholder order.
            for (RowMetaEntity entity : transfers[1].getRowMeta()) {
                if (entity.eq(dims[i].trim())) {
                    rowMeta[i] = entity.clone();
                    update.append(dims[i].trim()).append("@?");
                    if ((i != dims.length - 1)) {
                        update.append(",");
                    }
                    break;
                }
            }

        }

        for (RowMetaEntity entity : transfers[1].getRowMeta()) {
            if (entity.eq(metric)) {
                rowMeta[cfg.getDims().length] = entity.clone();
                update.append("=?");
                break;
            }
        }
        // Replacing the row meta narrows the output of transfers[1] to exactly the columns the
        // OLAP update binds, in that order.
        transfers[1].setRowMeta(rowMeta);
        OutputEntity outputEntity = new OutputEntity(transfers[1].getNumber(), OutputTypeEnum.OLAP, ScheduleUtils.copyRowMeta(rowMeta));
        outputEntity.setUpdate(update.toString());
        // The route comes from the olapOut entry of the first job's env. The entry must be
        // present, because toString is called on it.
        Object olapOut = rules.getJobs()[0].getEnv().get("olapOut");
        outputEntity.setRoute(olapOut.toString());
        jobMap.put("outputs", new OutputEntity[]{outputEntity});
    }

    /**
     * 构建model job 配置
     *
     * @param rules    规则信息
     * @param cfg      规则配置
     * @param params   update表达式参数
     * @param jobMap   规则map构建
     * @param ruleFunc update表达式解析结果
     */
    private static void buildModelRuleJobCfg(RulesJobRequest rules, RuleJobConfig cfg
            , String[] params, Map<String, Object> jobMap, RuleFunc ruleFunc) {
        //第0项为模型，最后一项为指标
        //input
        long pkId = D.l(extractParamMember(params[0]));
        JSONArray dataModelFields = getDataModelFields(pkId);
        final RowMetaEntity[] rowMetaEntities = ScheduleUtils.modelFieldsToRowMeta(dataModelFields, cfg);
        // This input path chooses the source by the update function name and adds no GROUP BY. The
        // cache path, by contrast, goes through the two-argument buildInput.
        jobMap.put("input", buildInput(pkId, ruleFunc, dataModelFields, rowMetaEntities, cfg, rules));

        //transfers
        final TransferEntity[] transfers = buildRuleTransfers(params, rowMetaEntities, cfg);
        jobMap.put("transfers", transfers);

        //outputs
        Pair<String, String> tableAndRoute = getTableAndRoute(pkId, cfg);
        String metric = params[params.length - 1].trim();
        StringBuilder update = new StringBuilder();
        // The SET clause comes first, so the metric value is bound first, followed by the WHERE
        // values in dims order.
        update.append("UPDATE ")
                .append(tableAndRoute.getKey())
                .append(" SET ")
                .append(metric)
                .append("=? WHERE ");

        String[] dims = cfg.getDims();
        // For an update, row meta is laid out to match the placeholders: slot 0 is the metric,
        // then one slot per dim. Example: table T, metric AMT and dims [ORG, PERIOD] give UPDATE T
        // SET AMT=? WHERE ORG=? AND PERIOD=? with row meta [AMT, ORG, PERIOD].
        if (!cfg.isInsert()) {
            // 存放目标字段源RowMeta
            RowMetaEntity[] rowMeta = new RowMetaEntity[dims.length + 1];

            // 指标
            for (RowMetaEntity entity : transfers[1].getRowMeta()) {
                if (entity.eq(metric)) {
                    rowMeta[0] = entity.clone();
                    break;
                }
            }
            int rowLength = dims.length;
            // 取目标字段源RowMeta的dims列
            for (int i = 0; i < rowLength; i++) {

                for (RowMetaEntity entity : transfers[1].getRowMeta()) {
                    if (entity.eq(dims[i].trim())) {
                        rowMeta[i + 1] = entity.clone();
                        break;
                    }
                }

                //拼接WHERE条件
                if (i == 0) {
                    update.append(dims[i].trim()).append("=?");
                    continue;
                }

                update.append(" AND ").append(dims[i].trim()).append("=?");
            }

            // 将修改后的目标字段排列的rowMeta重新调整下
            transfers[1].setRowMeta(rowMeta);
        }
        // 这里是结果是落表
        else {

            // 获取需要落事实的字段
            Set<String> colSet = Arrays.stream(cfg.getCols()).collect(Collectors.toSet());
            // Insert mode keeps the result columns listed in cols, matched by name first and
            // otherwise by alias. One set tracks both names and aliases already taken, so each
            // column is kept once. The order follows the transfer's row meta, not cols, and the
            // array is sized by the number of distinct cols.
            Set<String> rowMetaName = new HashSet<>();
            RowMetaEntity[] rowMeta = new RowMetaEntity[colSet.size()];
            // 调整字段顺序
            int i = 0;
            for (RowMetaEntity entity : transfers[1].getRowMeta()) {
                if (colSet.contains(entity.getName())) {
                    if (rowMetaName.add(entity.getName())) {
                        rowMeta[i++] = entity.clone();
                    }
                }
                else {
                    if (colSet.contains(entity.getAlias()) && rowMetaName.add(entity.getAlias())) {
                        rowMeta[i++] = entity.clone();
                    }
                }
            }
            transfers[1].setRowMeta(rowMeta);
        }


        RuleOutputEntity outputEntity;
        // Insert writes the row-meta columns as a rule dataset tied to the model table, id, model
        // and bizModel. Update instead sends the prepared UPDATE to the model's database as a
        // SELFDB output, and only there is the update string attached.
        if (cfg.isInsert()) {
            outputEntity = new RuleOutputEntity(transfers[1].getNumber(), OutputTypeEnum.RULE_DATASET, ScheduleUtils.copyRowMeta(transfers[1].getRowMeta()));
            outputEntity.setTable(tableAndRoute.getKey());
            outputEntity.setDataModelId(pkId);
            outputEntity.setModel(cfg.getModel());
            outputEntity.setBizModel(cfg.getBizModel());
        }
        else {
            outputEntity = new RuleOutputEntity(transfers[1].getNumber(), OutputTypeEnum.SELFDB, ScheduleUtils.copyRowMeta(transfers[1].getRowMeta()));
            outputEntity.setUpdate(update.toString());
        }

        // Both kinds take the route from getTableAndRoute. The rule job type is set only when an
        // update type is configured.
        outputEntity.setRoute(tableAndRoute.getValue());
        if (cfg.getUpdateType() != null) {
            outputEntity.setRuleJobType(cfg.getUpdateType().getType());
        }

        jobMap.put("outputs", new OutputEntity[]{outputEntity});
    }


    /**
     * Reads only the first job of the request. The result has one slot per parameter, and a slot
     * stays null when that parameter's expression has fewer than two arguments. An empty array
     * comes back for a null request, no jobs or no params. These strings are the preJsons that
     * buildRuleJobJson expects.
     */
    public static String[] buildCacheJobJson(RulesJobRequest request) {
        if (null == request ||
                null == request.getJobs() ||
                request.getJobs().length < 1) {
            return new String[0];
        }

        JSONArray dataModelFields;

        RuleFunc ruleFunc;
        RuleJobRequestParam reqCfgParam;
        RowMetaEntity[] rowMetaEntities;
        Map<String, Object> input, jobMap;
        TransferEntity[] transfers;

        RuleJobConfig reqCfg = request.getJobs()[0];

        //构建cache
        if (reqCfg.getParams() == null || reqCfg.getParams().length == 0) {
            return new String[0];
        }

        int size = reqCfg.getParams().length;

        String[] jsons = new String[size];
        for (int i = 0; i < size; i++) {
            jobMap = new HashMap<>(4);
            jobMap.put("config", reqCfg.getConfig());

            reqCfgParam = reqCfg.getParams()[i];
            //规则参数解析
            ruleFunc = parseFuncExpress(reqCfgParam.getExpress());
            //读取规则公式的方式
            RuleJobRequestTypeEnum type = parseParamType(ruleFunc);
            if (null == ruleFunc || ruleFunc.getParams().length <= 1) {
                continue;
            }

            String[] params = ruleFunc.getParams();
            //update地址字段
            //分区打散排除了ROWX字段
            String[] partitionFields = buildRulePartitionParams(params);
            String member = extractParamMember(params[0]).trim();
            rowMetaEntities = null;
            long pkId = 0L;
            dataModelFields = null;
            if (type == RuleJobRequestTypeEnum.MODEL) {
                pkId = D.l(member);
                //数据模型字段配置
                dataModelFields = getDataModelFields(pkId);

                if (null != dataModelFields) {
                    String metric = params[params.length - 1];
                    //构建数据模型规则RowMeta
                    rowMetaEntities = ScheduleUtils.modelFieldsToRowMeta(dataModelFields, reqCfg, metric);
                }
            }
            if (type == RuleJobRequestTypeEnum.OLAP) {
                rowMetaEntities = ScheduleUtils.olapFieldsToRowMeta(reqCfg.getDims(), reqCfg.getMetrics(), false);
            }
            // When no row meta was built, as for a type that is neither MODEL nor OLAP, the JSON
            // holds only config.
            if (null != rowMetaEntities) {

                if (type == RuleJobRequestTypeEnum.OLAP) {
                    //input
                    input = buildInput(rowMetaEntities, buildInputSource(ruleFunc.getParams(), request));
                } else {
                    //input
                    input = buildInput(rowMetaEntities, buildInputSource(pkId, ruleFunc.getParams(), dataModelFields, reqCfg, request));

                }
                //transfers
                transfers = buildCacheTransfers(rowMetaEntities, reqCfg, partitionFields);

                jobMap.put("input", input);
                jobMap.put("transfers", transfers);
                jobMap.put("outputs", buildCacheOutputs(transfers, rowMetaEntities));
            }

            jsons[i] = JSON.toJSONString(jobMap);
        }

        return jsons;
    }

    private static RuleJobRequestTypeEnum parseParamType(RuleFunc ruleFunc) {
        if (ruleFunc == null) {
            return RuleJobRequestTypeEnum.MODEL;
        }
        String[] params = ruleFunc.getParams();
        if (params == null || params.length == 0) {
            return RuleJobRequestTypeEnum.MODEL;
        }
        String s = params[0];
        if (s.indexOf("@") <= 0) {
            return RuleJobRequestTypeEnum.MODEL;
        }
        return RuleJobRequestTypeEnum.getBy(s.substring(0, s.indexOf("@")).trim());
    }

    /**
     * Chooses the source by function name. A name equal to olap, in any case, gives an OLAP source
     * resolved from the env; any other name gives a data-model SQL source. Either way, sources is
     * a one-element array next to the given row meta.
     */
    private static Map<String, Object> buildInput(long pkId, RuleFunc func
            , JSONArray dataModelFields
            , RowMetaEntity[] rowMetaEntities
            , RuleJobConfig cfg, RulesJobRequest request) {
        //input
        Map<String, Object> input = new HashMap<>(4);

        //input rowMeta
        input.put("rowMeta", rowMetaEntities);
        if ("olap".equalsIgnoreCase(func.getName())) {
            // olap数据
            OlapInputSourceEntity sourceEntity = buildInputSource(func.getParams(), request);
            input.put("sources", new OlapInputSourceEntity[]{sourceEntity});
        }
        else {
            //input db source
            DbInputSourceEntity sourceEntity = buildInputSource(pkId, func.getParams(), dataModelFields, cfg, request);
            input.put("sources", new DbInputSourceEntity[]{sourceEntity});
        }
        return input;
    }

    /**
     * Decides the source kind by its runtime class. For a DB source it changes the SQL in place by
     * appending group by: select $SELECT_FIELDS from T where ORG=? with plain columns ORG and
     * PERIOD becomes ... where ORG=? group by ORG,PERIOD. A source of neither class leaves sources
     * unset.
     */
    private static Map<String, Object> buildInput(RowMetaEntity[] rowMetaEntities, InputSourceEntity sourceEntity) {
        Map<String, Object> input = new HashMap<>(4);
        input.put("rowMeta", rowMetaEntities);
        if (sourceEntity instanceof OlapInputSourceEntity) {
            input.put("sources", new OlapInputSourceEntity[]{(OlapInputSourceEntity) sourceEntity});
        }
        if (sourceEntity instanceof DbInputSourceEntity) {
            // 若是数据模型 sql中需要添加分组数据
            String sql = ((DbInputSourceEntity) sourceEntity).getParams().getSql();
            String groupByFields = buildGroupByFields(rowMetaEntities);
            if (StringUtils.isNotEmpty(groupByFields)) {
                ((DbInputSourceEntity) sourceEntity).getParams().setSql(sql + " group by " + groupByFields);
            }
            input.put("sources", new DbInputSourceEntity[]{(DbInputSourceEntity) sourceEntity});
        }

        return input;
    }

    /**
     * 构建分组字段
     */
    private static String buildGroupByFields(RowMetaEntity[] rowMetaEntities) {
        // An empty result makes the caller add no GROUP BY at all. Example: names ORG, PERIOD,
        // SUM(AMT) and _ENV_1 give ORG,PERIOD.
        if (ArrayUtils.isEmpty(rowMetaEntities)) {
            return "";
        }
        StringJoiner select = new StringJoiner(",");
        for (RowMetaEntity f : rowMetaEntities) {
            // 环境变量字段及聚合字段不参与分组
            if (StringUtils.isEmpty(f.getName()) || f.getName().startsWith("_ENV") || f.getName().startsWith("SUM(")) {
                continue;
            }
            select.add(f.getName());
        }
        return select.toString();
    }


    private static OutputEntity[] buildCacheOutputs(TransferEntity[] transfers, RowMetaEntity[] rowMetaEntities) {
        // Transfer 0 is the DISTINCT reduce, so outputs start at transfer 1. With 3 partitions,
        // transfers 1 to 3 give three MEM outputs, each with its own copy of the source row meta.
        // buildRuleJobJson later turns each one into an env key.
        OutputEntity[] outputs = new OutputEntity[transfers.length - 1];

        for (int i = 0; i < outputs.length; i++) {
            outputs[i] = new OutputEntity(transfers[i + 1].getNumber(), OutputTypeEnum.MEM, ScheduleUtils.copyRowMeta(rowMetaEntities));
        }

        return outputs;
    }


    /**
     * Builds the two-step rule chain. Transfer 0 (RULEMAPCACHE) carries one mapping per rule
     * parameter, with its value fields, its on-conditions over the dims and its env sources, and
     * it adds one decimal column per value argument. Transfer 1, its child, evaluates the rule
     * expression over those columns. Every dim must be a column name in rowMetaEntities, since its
     * type is read from there.
     */
    private static TransferEntity[] buildRuleTransfers(
            String[] updateParams
            , RowMetaEntity[] rowMetaEntities, RuleJobConfig cfg) {
        //transfers
        TransferEntity[] transfers = new TransferEntity[2];

        //[0]转换参数缓存
        transfers[0] = new TransferEntity(0);
        transfers[0].setFunc(MapFuncTypeEnum.RULEMAPCACHE.name());
        transfers[0].setType(TransferTypeEnum.MAP);
        transfers[0].setLongnumber(transfers[0].getNumber());
        transfers[0].setParent("");

        //规则转换器参数
        transfers[0].setExpress(new HashMap<>(4));

        //规则缓存Hash分区个数
        transfers[0].getExpress().put("partitions", cfg.getConfig().getPartitions());

        RuleJobRequestParam[] params = cfg.getParams();


        MappingExpressEntity[] maps = new MappingExpressEntity[params.length];
        // Keys are column names only, so dims must match names, not aliases.
        Map<String, RowMetaEntity> mapRowMeta = Maps.newHashMapWithExpectedSize(rowMetaEntities.length);
        for (RowMetaEntity entity : rowMetaEntities) {
            //name没有别名
            mapRowMeta.put(entity.getName(), entity);
        }

        for (int i = 0; i < params.length; i++) {
            //参数解析
            RuleFunc ruleFunc = parseFuncExpress(params[i].getExpress());
            if (null == ruleFunc || ruleFunc.getParams().length < 1) {
                throw new KDBizException(String.format(ResManager.loadKDString("规则params表达式%s配置错误。", "RuleJobServiceHelper_8", "epm-epml-business", new Object[0]), params[i]));
            }

            String[] array = ruleFunc.getParams();

            // The first pass counts value arguments (those without @) after the source argument to
            // size the field array. An empty argument throws.
            int size = 0;
            for (int j = 1; j < array.length; j++) {
                if (StringUtils.isEmpty(array[j])) {
                    throw new KDBizException(String.format(ResManager.loadKDString("规则params表达式%s配置错误。", "RuleJobServiceHelper_8", "epm-epml-business", new Object[0]), params[i]));
                }

                if (!array[j].contains("@")) {
                    size++;
                }
            }

            // 参数编号+ROWX字段索引作为字段别名，保证字段名（ROWX）的唯一性与更新的字段名（分表字段ROWX）不重复
            MappingExpressField[] fields = new MappingExpressField[size];
            int idx = 0;
            for (int j = 1; j < array.length; j++) {
                if (array[j].contains("@")) {
                    continue;
                }
                // Example: parameter 1 with f(src, AMT, ORG@X, QTY) gives AMT_1_0 and QTY_1_1,
                // each paired with its original token.
                String name = array[j].trim() + "_" + i + "_" + idx;
                fields[idx++] = new MappingExpressField(name, array[j].trim());
            }

            // Only for the INSERT update type, each insert target written as field@value becomes a
            // CONST field carrying the value and the field, placed ahead of the value fields.
            // Targets without @ are dropped. Further down, CONST fields add no column and no
            // expression parameter.
            boolean isInsert = cfg.getUpdateType() == RuleJobUpdateTypeEnum.INSERT;
            if (isInsert && cfg.getInsertTarget() != null) {
                // 需要将其他单独增加的字段信息插入
                MappingExpressField[] insertFields = Arrays.stream(cfg.getInsertTarget())
                        .filter(updateParam -> updateParam.contains("@"))
                        .map(updateParam -> updateParam.split("@", 2))
                        .map(split -> new MappingExpressField(FuncParamRefEnum.CONST.name(), split[1], split[0]))
                        .toArray(MappingExpressField[]::new);
                fields = ArrayUtils.insert(0, fields, insertFields);
            }

            //规则参数分区打散字段数组
            Map<String, String> partitionFields = buildRulePartitionMap(array);
            maps[i] = new MappingExpressEntity();
            maps[i].setPartitions(cfg.getConfig().getPartitions());
            maps[i].setFields(fields);

            // Example: dims [ORG, PERIOD], parameter f(src, ORG@X, AMT) and update g(T01@1,
            // PERIOD@P1, AMT) give ORG bound to constant X, flagged as a partition key, and PERIOD
            // bound to constant P1, not flagged, because PERIOD is absent from this parameter's
            // map.
            MappingExpressOnEntity[] on = new MappingExpressOnEntity[cfg.getDims().length];
            idx = 0;
            for (String left : cfg.getDims()) {
                //检查函数上是否有，函数上有常量直接用
                FuncParamEntity right = buildMappingRight(left, array, partitionFields, mapRowMeta);

                //检查update参数是否配置了常量
                if (null == right) {
                    right = buildMappingRight(left, updateParams, partitionFields, mapRowMeta);
                }

                //默认取源数据上的，EnvLev由转换器处理
                if (null == right) {
                    right = new FuncParamEntity(mapRowMeta.get(left).getType(), left, "ROWX");
                }
                on[idx] = new MappingExpressOnEntity(left, right);
                idx++;
            }

            maps[i].setOn(on);

            //中间环境变量缓存关联
            if (cfg.getParams()[i].getEnvs() != null && cfg.getParams()[i].getEnvs().length >= 1) {
                FuncParamEntity[] sources = new FuncParamEntity[cfg.getParams()[i].getEnvs().length];
                idx = 0;
                for (FuncEnv env : cfg.getParams()[i].getEnvs()) {
                    sources[idx++] = new FuncParamEntity(env.getType(), env.getValue(), "ENV");
                }
                maps[i].setSources(sources);
            }
        }


        transfers[0].getExpress().put("maps", maps);


        //规则缓存Output RowMeta
        RowMetaEntity[] rowMetas = null;

        // The result columns are the source row meta plus one BigDecimal column per non-CONST
        // field, in parameter then field order. expressParamSize also counts CONST fields and only
        // sizes the list below. If no parameter has a value argument, no column is added and the
        // job is rejected.
        int expressParamSize = 0;
        for (MappingExpressEntity map : maps) {
            for (MappingExpressField field : map.getFields()) {
                expressParamSize++;
                //常量字段不加入RowMeta
                if (FuncParamRefEnum.CONST.name().equals(field.getName())) {
                    continue;
                }
                if (rowMetas == null) {
                    rowMetas = ScheduleUtils.addRowMeta(rowMetaEntities, new RowMetaEntity(field.getName(), field.getAlias(), DataType.BigDecimalType));
                } else {
                    rowMetas = ScheduleUtils.addRowMeta(rowMetas, new RowMetaEntity(field.getName(), field.getAlias(), DataType.BigDecimalType));
                }
            }
        }

        if (null == rowMetas) {
            throw new KDBizException(ResManager.loadKDString("Job创建失败，RowMeta初始化失败。", "RuleJobServiceHelper_9", "epm-epml-business", new Object[0]));
        }

        transfers[0].setRowMeta(rowMetas);

        //规则执行结果
        transfers[1] = new TransferEntity(1);
        //规则表达式参数
        transfers[1].setExpress(new HashMap<>(4));

        String name;


        //规则更新方式为新增时走RULECOLASMD方法
        if (cfg.isInsert()) {
            transfers[1].setFunc(MapFuncTypeEnum.RULECOLASMD.name());
            // 取不含@的参数
            String express = Arrays.stream(updateParams).filter(param -> !param.contains("@")).map(String::trim).collect(Collectors.joining(","));
            transfers[1].getExpress().put("name", express);
            transfers[1].getExpress().put("alias", express);
        }
        else {
            transfers[1].setFunc(MapFuncTypeEnum.COLASMD.name());
            //取最后一个参数表达式
            int last = updateParams.length - 1;
            name = updateParams[last].trim();
            transfers[1].getExpress().put("name", name);
            transfers[1].getExpress().put("alias", name);
        }

        transfers[1].setType(TransferTypeEnum.MAP);
        // The longnumber chains the ancestor numbers, so transfer 1 sits under transfer 0.
        transfers[1].setLongnumber(transfers[0].getNumber() + "," + transfers[1].getNumber());
        transfers[1].setParent(transfers[0].getNumber());
        transfers[1].setRowMeta(ScheduleUtils.copyRowMeta(rowMetas));

        //规则表达式参数
        transfers[1].getExpress().put("express", cfg.getExpress());

        //规则表达式中的参数信息
        List<FuncParamEntity> funcParams = new ArrayList<>(expressParamSize);
        // Expression parameters mirror the non-CONST fields in the same order as the columns added
        // above, each a decimal ROWX reference.
        for (MappingExpressEntity map : maps) {
            for (MappingExpressField field : map.getFields()) {
                if (FuncParamRefEnum.CONST.name().equals(field.getName())) {
                    continue;
                }
                FuncParamEntity funcParam = new FuncParamEntity(DataType.BigDecimalType, field.getName(), "ROWX");
                // RULECOLASMD finds a metric's parameters by this field (metric_i_j).
                funcParam.setField(field.getName());
                funcParams.add(funcParam);
            }
        }

        transfers[1].getExpress().put("params", funcParams.toArray());

        return transfers;
    }

    /**
     * 构建规则表达式所在参数定义
     *
     * @param left            左侧字段
     * @param params          参数信息
     * @param partitionFields 分区字段map
     * @param mapRowMeta      目标字段RowMeta
     * @return FuncParamEntity 规则表达式所在参数定义
     */
    private static FuncParamEntity buildMappingRight(String left, String[] params, Map<String, String> partitionFields, Map<String, RowMetaEntity> mapRowMeta) {
        // Scans the arguments after the first for one whose field half (before the last @,
        // trimmed) equals left, ignoring case; the first match wins. The value half is kept
        // untrimmed and typed from left's source column, which must exist in mapRowMeta. The
        // partition flag uses an exact-case lookup. Returns null when nothing matches.
        FuncParamEntity right = null;
        for (int i = 1; i < params.length; i++) {
            if (params[i].contains("@")) {
                int pos = params[i].lastIndexOf("@");
                if (left.equalsIgnoreCase(params[i].substring(0, pos).trim())) {
                    right = new FuncParamEntity(mapRowMeta.get(left).getType(), params[i].substring(pos + 1), "CONST");
                    right.setRef("CONST");
                    right.setField(left);
                    right.setPartitionKey(partitionFields.containsKey(left));
                    break;
                }
            }
        }
        return right;
    }

    private static TransferEntity[] buildCacheTransfers(
            RowMetaEntity[] rowMetaEntities
            , RuleJobConfig request
            , String[] partitionFields) {

        // With P partitions the result has P+1 transfers. Transfer 0 is a DISTINCT reduce over the
        // source columns. Transfers 1 to P are PARTITION filters, each a child of 0 with
        // longnumber 0,i. Example: P=3 gives filters 1, 2 and 3 with index 0, 1 and 2.
        int partitions = request.getConfig().getPartitions();
        TransferEntity[] transfers = new TransferEntity[partitions + 1];

        //reduce 汇总
        transfers[0] = new TransferEntity(0);
        transfers[0].setFunc("DISTINCT");
        transfers[0].setType(TransferTypeEnum.REDUCE);
        transfers[0].setLongnumber(transfers[0].getNumber());
        transfers[0].setParent("");

        transfers[0].setRowMeta(ScheduleUtils.copyRowMeta(rowMetaEntities));
        List<FuncParamEntity> mParams = new ArrayList<>();
        // Only metrics and dims that exist in the row meta go into params and groupby; the rest
        // are dropped without error.
        for (int j = 0; j < request.getMetrics().length; j++) {
            for (RowMetaEntity rowMeta : rowMetaEntities) {
                if (rowMeta.eq(request.getMetrics()[j])) {
                    mParams.add(new FuncParamEntity(rowMeta.getType(), request.getMetrics()[j], "ROWX"));
                    break;
                }
            }
        }

        List<String> groupby = new ArrayList<>();
        for (int j = 0; j < request.getDims().length; j++) {
            for (RowMetaEntity rowMeta : rowMetaEntities) {
                if (rowMeta.eq(request.getDims()[j])) {
                    groupby.add(request.getDims()[j]);
                    break;
                }
            }
        }
        transfers[0].setExpress(new HashMap<>(4));
        transfers[0].getExpress().put("groupby", groupby);
        transfers[0].getExpress().put("params", mParams);

        for (int i = 1; i <= partitions; i++) {
            transfers[i] = new TransferEntity(i);
            transfers[i].setFunc("PARTITION");
            transfers[i].setType(TransferTypeEnum.FILTER);
            transfers[i].setParent(transfers[0].getNumber());
            transfers[i].setLongnumber(transfers[0].getNumber() + "," + transfers[i].getNumber());
            transfers[i].setRowMeta(ScheduleUtils.copyRowMeta(rowMetaEntities));

            // The index runs from 0 to P-1, one less than the transfer number, and is stored
            // beside the partition count.
            Map<String, Object> express = new HashMap<>(8);
            express.put("partitions", partitions);
            express.put("index", i - 1);

            // 分区打散只用地址字段，缓存插入的是源数据
            List<FuncParamEntity> params = new ArrayList<>();
            // Each partition field is kept only if present in the row meta, and is flagged as a
            // partition key.
            for (int j = 0; j < partitionFields.length; j++) {
                for (RowMetaEntity rowMeta : rowMetaEntities) {
                    FuncParamEntity rowx = new FuncParamEntity(rowMeta.getType(), partitionFields[j], "ROWX");

                    if (rowMeta.eq(partitionFields[j])) {
                        rowx = new FuncParamEntity(rowMeta.getType(), partitionFields[j], "ROWX");
                        rowx.setPartitionKey(true);
                        params.add(rowx);
                        break;
                    }
                }
            }

            express.put("params", params);
            transfers[i].setExpress(express);
        }

        return transfers;
    }


    /**
     * 获取查询的表名和路由
     *
     * @param pkId    数据模型ID
     * @param request 规则配置
     * @return 表名和路由
     */
    private static Pair<String, String> getTableAndRoute(long pkId, RuleJobConfig request) {
        //获取数据模型信息
        DynamicObject modelDy = queryDataModelCompatible(pkId);
        // The configured route is used unless dbRoute is empty, in which case the default route
        // key applies. The table comes from table when the row has that property, as rows from the
        // fallback form query do, and otherwise from number. A value such as T_FACT@R2 splits at
        // the last @ into table T_FACT and route R2, overriding the route chosen above.
        String route = StringUtils.isEmpty(request.getDbRoute()) ?
                EPDMConstant.getDBRoute(null).getRouteKey() : request.getDbRoute();
        //table
        String table;
        if (modelDy.containsProperty(EpdmDatamodelEnum.table.s())) {
            table = modelDy.getString(EpdmDatamodelEnum.table.s());
        } else {
            table = modelDy.getString(EpdmDatamodelEnum.number.s());
        }
        int pos = table.lastIndexOf("@");
        if (pos > 0) {
            route = table.substring(pos + 1);
            table = table.substring(0, pos);
        }
        return new Pair<>(table, route);

    }

    /**
     * 构建查询OLAP引擎实体
     *
     * @param params  请求来源参数
     * @param request 规则请求配置
     * @return OLAP引擎参数
     */
    private static OlapInputSourceEntity buildInputSource(String[] params, RulesJobRequest request) {

        OlapInputSourceEntity dbInputSource = new OlapInputSourceEntity();
        if (null == request.getJobs() || request.getJobs().length == 0) {
            throw new KDBizException(ResManager.loadKDString("RulesJobRequest 任务参数配置错误。", "RuleJobServiceHelper_10", "epm-epml-business", new Object[0]));
        }
        //params[0] 取@之后的内容 示例：@env.key
        int pos = params[0].indexOf("@");
        String param = pos >= 0 ? params[0].substring(pos + 1).trim() : params[0].trim();

        if (param.startsWith("env.") && null != request.getJobs()[0].getEnv()) {
            pos = param.indexOf(".");
            String key = param.substring(pos + 1).trim();

            Object obj = request.getJobs()[0].getEnv().get(key);
            if (!(obj instanceof Map)) {
                throw new KDBizException(String.format(ResManager.loadKDString("参数%s指定的环境变量不存在或者格式不正确。", "RuleJobServiceHelper_11", "epm-epml-business", new Object[0]), params[0]));
            }

            dbInputSource.setParams(new HashMap<>(4));

            Map<String, Object> cfg = (Map<String, Object>) obj;
            // Example: {params:{..}, dimapi:{..}, cube:C} gives params, dimapi and config
            // {cube:C}. params and dimapi are moved out only when they are Maps, and the keys are
            // excluded from config ignoring case. Without a params key, the whole map becomes
            // config.
            if (cfg.containsKey("params")) {
                // 将环境变量中的params、dimapi单独取出，其余作为config
                Object pObj = cfg.get("params");
                if (pObj instanceof Map) {
                    dbInputSource.getParams().put("params", pObj);
                }
                Object dimapi = cfg.get("dimapi");
                if (dimapi instanceof Map) {
                    dbInputSource.getParams().put("dimapi", dimapi);
                }
                Map<String, Object> cfgCopy = new HashMap<>(cfg.size());
                cfg.forEach((k, v) -> {
                    if (!k.equalsIgnoreCase("params") && !k.equalsIgnoreCase("dimapi")) {
                        cfgCopy.put(k, v);
                    }
                });
                cfg = cfgCopy;
            }

            dbInputSource.getParams().put("config", cfg);
        }

        return dbInputSource;
    }

    /**
     * 构建查询数据库实体
     *
     * @param pkId            数据模型ID
     * @param params          参数
     * @param dataModelFields 数据模型字段
     * @param cfg             规则请求配置
     * @param request         规则请求实体
     * @return 数据库查询实体
     */
    private static DbInputSourceEntity buildInputSource(long pkId, String[] params
            , JSONArray dataModelFields, RuleJobConfig cfg, RulesJobRequest request) {

        // A SQL source over the data-model table. The algo key is the source's own number, and the
        // route comes from getTableAndRoute.
        Pair<String, String> tableAndRoute = getTableAndRoute(pkId, cfg);

        String table = tableAndRoute.getKey();
        String route = tableAndRoute.getValue();


        DbInputSourceEntity dbInputSource = new DbInputSourceEntity();
        dbInputSource.setParams(new InputSourceDbParamEntity());
        dbInputSource.getParams().setAlgoKey(dbInputSource.getNumber());
        dbInputSource.getParams().setRoute(route);

        String sql = "select $SELECT_FIELDS from " + table + " where ";
        StringBuilder where = new StringBuilder();

        // Arguments between the first (model) and the last (metric) become WHERE conditions, so
        // params needs at least two entries. For the example, size is 2 and only index 1 is read,
        // giving where O=? bound to BASESCENARIO, typed by the model's O field. Arguments with @
        // at position 0 or missing, or of two characters or fewer, add nothing.
        int size = params.length - 1;
        // 示例: [0]T01@12345 [1]O@BASESCENARIO [2]ACTUALIDS@105
        ParamEntity[] paramEntities = new ParamEntity[size - 1];

        int count = 0;
        //第0项为模型，最后一项不参与条件
        for (int i = 1; i < size; i++) {
            if (StringUtils.isEmpty(params[i])) {
                throw new KDBizException(String.format(ResManager.loadKDString("参数配置项%s不能为空。", "RuleJobServiceHelper_12", "epm-epml-business", new Object[0]), i));
            }

            String param = params[i];
            int pos = param.lastIndexOf("@");
            if (pos <= 0 || param.length() <= 2) {
                continue;
            }
            String field = params[i].substring(0, pos).trim();

            if (where.length() > 0) {
                where.append(" and ").append(field).append("=?");
            } else {
                where.append(field).append("=?");
            }

            paramEntities[count++] = getSqlParamEntity(field, params[i].substring(pos + 1), dataModelFields);
        }

        ParamEntity[] disParams;
        // Function values take the first count slots and request params follow them. This matches
        // the SQL, where the request condition is appended after the function conditions. Only
        // count entries of paramEntities are copied, so its unused tail slots are ignored.
        if (ArrayUtils.isNotEmpty(request.getParams())) {
            // 请求参数放在函数参数之后
            disParams = new ParamEntity[request.getParams().length + count];
            System.arraycopy(request.getParams(), 0, disParams, count, request.getParams().length);
        } else {
            disParams = new ParamEntity[count];
        }

        // After function conditions, the request condition is wrapped in parentheses after and, so
        // an or inside it cannot widen the match.
        if (!StringUtils.isEmpty(request.getCondition())) {
            if (where.length() > 0) {
                where.append(" and (").append(request.getCondition()).append(")");
            } else {
                where.append(request.getCondition());
            }
        }

        // 填充函数参数
        System.arraycopy(paramEntities, 0, disParams, 0, count);

        dbInputSource.getParams().setParams(disParams);
        // When there are no conditions at all, the where keyword is dropped entirely.
        if (where.length() == 0) {
            dbInputSource.getParams().setSql("select $SELECT_FIELDS from " + table);
        } else {
            dbInputSource.getParams().setSql(sql + where);
        }

        return dbInputSource;
    }

    /**
     * 获取数据模型的字段ParamEntity对象
     *
     * @param name            字段名称
     * @param value           字段值
     * @param dataModelFields 数据模型字段
     * @return ParamEntity对象
     */
    private static ParamEntity getSqlParamEntity(String name, String value, JSONArray dataModelFields) {
        // Matches name exactly against each row's field key, maps its data_type to the engine type
        // and converts the value text to it. Any exception in the lookup, including the
        // unsupported-type one, is logged and rethrown as KDBizException with the same message. A
        // name not found throws after the loop.
        try {
            int size = dataModelFields.size();
            for (int i = 0; i < size; i++) {
                JSONObject jsonObject = dataModelFields.getJSONObject(i);
                if (name.equals(jsonObject.getString("field"))) {
                    String dtType = jsonObject.getString("data_type");
                    DataModelFieldDataTypeEnum type = DataModelFieldDataTypeEnum.getBy(dtType);
                    if (null == type) {
                        throw new KDBizException(String.format(ResManager.loadKDString("不支持的数据类型：%s。", "RuleJobServiceHelper_14", "epm-epml-business", new Object[0]), dtType));
                    }

                    ParamEntity param = new ParamEntity();
                    param.setByDataType(type.toAlgoDataType());
                    param.setValueFrom(value, type.toAlgoDataType());
                    return param;
                }
            }
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            throw new KDBizException(e.getMessage());
        }

        throw new KDBizException(String.format(ResManager.loadKDString("参数指定的模型中不存在名称为：%s的属性。", "RuleJobServiceHelper_15", "epm-epml-business", new Object[0]), name));
    }


    /**
     * 解析函数
     *
     * @param express 函数表达式，格式：函数名(参数1,参数2,...)
     */
    private static RuleFunc parseFuncExpress(String express) {
        // Returns null for empty input. Callers treat null and an empty argument list as a format
        // error, or skip that entry.
        if (StringUtils.isEmpty(express)) {
            return null;
        }

        // 定义函数格式的正则表达式
        String regex = "([^(]*)\\((.*?)\\)";

        // 编译正则表达式
        Pattern pattern = Pattern.compile(regex);
        // Group 1 is everything before the opening parenthesis, and group 2 lazily takes text up
        // to the first closing one, so arguments cannot contain a closing parenthesis. When the
        // text holds several calls, the last match wins: a(x)b(y) gives name b and argument y.
        Matcher matcher = pattern.matcher(express);

        String[] rs = new String[2];
        // 查找匹配的函数
        while (matcher.find()) {
            if (matcher.group(1) != null) {
                rs[0] = matcher.group(1);
            }
            if (matcher.group(2) != null) {
                rs[1] = matcher.group(2);
            }
        }

        // Only the whole argument list is trimmed before splitting on commas, so in f(A, B) the
        // second argument keeps its leading space and callers trim each one. Text with no match
        // gives a null name and no arguments.
        if (!StringUtils.isEmpty(rs[1])) {
            return new RuleFunc(rs[0], rs[1].trim().split(","));
        }

        return new RuleFunc(rs[0], new String[0]);
    }


    /**
     * Joins SYS_ENV_KEY and the values with underscores and upper-cases the result with the
     * English locale, so the key does not depend on the server locale. For example, values a and b
     * give SYS_ENV_KEY's value followed by _A_B, all in upper case.
     */
    public static String getEnvKey(String... value) {
        //系统缓存key 以SYS_ENV_KEY开头
        return String.join("_", FuncEnv.SYS_ENV_KEY, String.join("_", value))
                .toUpperCase(Locale.ENGLISH);
    }

    /**
     * The key under which a MEM cache output is known. buildRuleJobJson stores it as the value of
     * each rule parameter's env.
     */
    public static String getCacheEnvKey(String outputNumber) {

        return getEnvKey(FuncEnv.CACHE, outputNumber);
    }

    /**
     * Same scheme as getCacheEnvKey, with the dataset prefix for the given output number.
     */
    public static String getDatasetEnvKey(String outputNumber) {
        return getEnvKey(FuncEnv.DATASET, outputNumber);
    }

    /**
     * Looks the id up in epdm_dm first and, if it is absent there, in the data-model form, whose
     * row carries a table column instead of details_tag; getTableAndRoute relies on that
     * difference. Throws when neither holds the id.
     */
    public static DynamicObject queryDataModelCompatible(@NotNull Object pkId) {
        QFilter qFilter = new QFilter("id", "=", pkId);
        DynamicObject dynamicObject = QueryServiceHelper.queryOne("epdm_dm",
                "id,number,name,catalog.number,details_tag", new QFilter[]{qFilter});
        // epdm_dm中不存在时查询数据模型表单
        if (dynamicObject == null) {
            dynamicObject = QueryServiceHelper.queryOne(EpdmDatamodelEnum.getFormId(), "id,number,name,catalog,table",
                    new QFilter[]{qFilter});
            if (dynamicObject == null) {
                throw new KDBizException(ResManager.loadKDString("数据模型不存在。", "DataModelServiceHelper_1", "epm-epml-business", new Object[0]));
            }
        }
        return dynamicObject;
    }

    /**
     * Prefers preset field rows linked to the id as main model or data model, converted to JSON
     * objects with is_primary_key, field, is_required, data_type, label and a string id. With no
     * such rows it falls back to the details_tag JSON of the epdm_dm row, and throws if that row
     * is missing. getSqlParamEntity reads the field and data_type keys.
     */
    public static JSONArray getDataModelFields(@NotNull Object pkId) {
        QFilter qFilter = new QFilter(EpdmDmPresetEnum.mainmodel.name(), "=", pkId)
                .or(new QFilter(EpdmDmPresetEnum.datamodel.name(), "=", pkId));
        String select = EpdmDmPresetEnum.isprimary + "," + EpdmDmPresetEnum.field + "," + EpdmDmPresetEnum.required
                + "," + EpdmDmPresetEnum.datatype + "," + EpdmDmPresetEnum.content + "," + EpdmDmPresetEnum.id;
        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query(EpdmDmPresetEnum.getFormId(), select,
                new QFilter[]{qFilter});
        if (null != dynamicObjects && !dynamicObjects.isEmpty()) {
            JSONArray rows = new JSONArray(dynamicObjects.size());
            dynamicObjects.forEach(dy -> {
                JSONObject r = new JSONObject();
                r.put("is_primary_key", EpdmDmPresetEnum.isprimary.getBoolean(dy));
                r.put("field", EpdmDmPresetEnum.field.getString(dy));
                r.put("is_required", EpdmDmPresetEnum.required.getBoolean(dy));
                r.put("data_type", EpdmDmPresetEnum.datatype.getString(dy));
                r.put("label", EpdmDmPresetEnum.content.getString(dy));
                r.put("id", EpdmDmPresetEnum.id.getLong(dy) + "");
                rows.add(r);
            });
            return rows;
        }

        // 无预置字段时按数据模型查询
        DynamicObject dynamicObject = queryDataModel(pkId);
        return getDataModelFields(dynamicObject);
    }

    /**
     * The fields listed in the data model's details (details_tag), a JSON array of rows in the form
     * the preset rows give; empty when it lists none.
     */
    public static JSONArray getDataModelFields(DynamicObject dataModel) {
        JSONArray rows = JSON.parseArray(dataModel.getString("details_tag"));
        return rows == null ? new JSONArray() : rows;
    }

    /**
     * Stricter than queryDataModelCompatible: only epdm_dm is searched, with more columns, and a
     * missing row throws.
     */
    public static DynamicObject queryDataModel(@NotNull Object pkId) {
        QFilter qFilter = new QFilter("id", "=", pkId);
        DynamicObject dynamicObject = QueryServiceHelper.queryOne("epdm_dm",
                "id,number,name,catalog,catalog.number,remark,details_tag,type", new QFilter[]{qFilter});
        if (dynamicObject == null) {
            throw new KDBizException(ResManager.loadKDString("数据模型不存在。", "DataModelServiceHelper_1", "epm-epml-business", new Object[0]));
        }
        return dynamicObject;
    }

}
