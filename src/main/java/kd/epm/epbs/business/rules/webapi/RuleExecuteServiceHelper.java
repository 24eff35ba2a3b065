/*
 * Runs business rules and writes their outcomes to the rule log. The list entry point sends a
 * non-empty filtered list through an aspect service chosen by the first rule's model; otherwise it
 * calls executeRealBizRules directly. That method sorts the rules, runs each one through its
 * executor and collects error messages by rule id. It then turns the trace maps that rule
 * execution left in TraceLogCache into log records. The single-rule and script overloads wrap into
 * the list form. A batch overload sends one remote call per parameter set to a thread pool.
 * Helpers convert dimension parameters to RuleParam lists and write a task-parameter log.
 */
package kd.epm.epbs.business.rules.webapi;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.logorm.LogORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.epbs.business.aspectservice.AspectExecuteServiceFactory;
import kd.epm.epbs.business.aspectservice.AspectServiceProvider;
import kd.epm.epbs.business.aspectservice.model.RuleExecuteParameter;
import kd.epm.epbs.business.log.trace.OlapTraceServiceHelper;
import kd.epm.epbs.business.rules.api.Rules;
import kd.epm.epbs.business.rules.core.BizRuleExecParam;
import kd.epm.epbs.business.rules.models.RuleParam;
import kd.epm.epbs.business.rules.support.RuleScriptBuilder;
import kd.epm.epbs.business.rules.support.RuleUtil;
import kd.epm.epbs.business.rules.support.log.BizRuleDebugLogInfo;
import kd.epm.epbs.business.rules.support.log.BizRuleDebugLogInfoEnum;
import kd.epm.epbs.business.rules.support.log.ScriptDebugLogInfoUtil;
import kd.epm.epbs.business.rules.support.vo.RuleExecuteRequestParam;
import kd.epm.epbs.business.rules.trace.TraceLogCache;
import kd.epm.epbs.business.utils.DispatchUtils;
import kd.epm.epbs.common.apitest.ApiTest;
import kd.epm.epbs.common.apitest.enums.ApiTestFeatureEnum;
import kd.epm.epbs.common.enums.ExecuteStatusEnum;
import kd.epm.epbs.common.enums.RuleLogTypeEnum;
import kd.epm.epbs.common.enums.RuleTypeEnum;
import kd.epm.epbs.common.enums.model.DimTypeEnum;
import kd.epm.epbs.common.error.CommonErrorCode;
import kd.epm.epbs.common.model.bean.DimensionBean;
import kd.epm.epbs.common.model.cache.EpbsMemberCacheHelper;
import kd.epm.epbs.common.model.cache.EpbsModelCache;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;
import kd.epm.epbs.common.thread.ThreadPoolService;
import kd.epm.epbs.common.thread.define.EpbsThreadPoolDefEnum;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.GZIPUtils;
import kd.epm.epbs.common.util.MapUtils;
import kd.epm.epbs.common.util.Pair;
import kd.epm.epbs.common.util.StringUtils;

/**
 * 业务规则执行工具类
 */
@ApiTest(value = "业务规则执行工具类", feature = ApiTestFeatureEnum.RULE)
public class RuleExecuteServiceHelper {

    /**
     * Prefixed to a rule id to form the TraceLogCache key of that rule's success trace map. For
     * example, rule 42 is read under "SUCC_42".
     */
    public static final String SUCC_KEY_PRE = "SUCC_";

    private static final Log LOG = LogFactory.getLog(RuleExecuteServiceHelper.class);

    public static Map<Long, String> executeBizRules(List<Rules> bizRules) {
        // A fresh mutable map is passed because later steps read keys such as doNotSort and
        // ruleLogType from args.
        return executeBizRules(bizRules, new HashMap<>());
    }


    public static Map<Long, String> executeBizRules(List<Rules> bizRules, Map<String, Object> args) {
        if(CollectionUtils.isNotEmpty(bizRules)) {
            // 过滤掉为空的规则
            List<Rules> validRules = bizRules.stream().filter(rules -> !rules.isEmpty()).collect(Collectors.toList());
            // If every rule was empty, the empty list goes to executeRealBizRules, which returns
            // an empty map. The aspect branch needs at least one rule, because it reads the model
            // id from validRules.get(0).
            if(CollectionUtils.isEmpty(validRules)) {
                return executeRealBizRules(validRules, args);
            } else {
                return (Map<Long, String>) AspectExecuteServiceFactory.getRuleExecuteService().executeWithAspectService(
                        RuleExecuteParameter.create(validRules, args), AspectServiceProvider.getRuleServiceProvider(validRules.get(0).getModelId()));
            }
        } else {
            // An empty input skips filtering. executeRealBizRules then has nothing to sort or loop
            // over and returns an empty map.
            return executeRealBizRules(bizRules, args);
        }
    }

    /**
     * The result holds only rules that threw, mapped to their error text. An empty map means every
     * rule succeeded or was skipped.
     */
    public static Map<Long/* 业务规则ID */, String/* 出错信息 */> executeRealBizRules(List<Rules> bizRules, Map<String, Object> args) {
        Map<Long, String> result = new HashMap<>(16);
        //是否是DEBUG模式
        boolean isDebug = false;
        //是否抛出异常
        boolean throwException = false;
        //排序规则
        if (!Boolean.TRUE.equals(args.get("doNotSort"))) {
            // Sorts the caller's list in place by getSeq. Putting Boolean.TRUE under doNotSort
            // keeps the given order.
            bizRules.sort(Comparator.comparing(Rules::getSeq, Integer::compareTo));
        }
        // isDebug is never reset, so once any executed rule is a debug rule, a failure in a later
        // non-debug rule also sets throwException.
        for (Rules bizRule : bizRules) {
            // Log records are collected per rule and inserted at the end of that rule's iteration,
            // not once for the whole batch.
            List<DynamicObject> records = new ArrayList<>();
            //是否跳过折算规则
            boolean skipRule = skipPcRule(args, bizRule);
            // The start time is taken before the skip check, so a skipped rule that has trace
            // entries still gets an opdate.
            long starttime = System.currentTimeMillis();
            // result only holds failures, so a duplicate of an earlier failed rule is not run
            // again, but a duplicate of a successful rule is.
            if (!skipRule && !result.containsKey(bizRule.getId()) && !bizRule.isEmpty()) {
                if (!isDebug) {
                    isDebug = bizRule.isDebug();
                }
                try {
                    // The rule id is set for OLAP tracing during execution. The finally block
                    // removes it so it does not carry over to the next rule on this thread.
                    OlapTraceServiceHelper.setRuleId(bizRule.getId());
                    bizRule.getRuleExecutor().execute(bizRule, args);
                } catch (Exception e) {
                    LOG.error("olap operator: excute script(" + bizRule.getId() + "), result: failure, spendtime ", e);
                    // The error message is recorded under the rule id. throwException becomes true
                    // only when debug mode has been seen and the rule's type is not 1.
                    result.put(bizRule.getId(), bizRule.getRuleExecutor().getErrMsg(e, true));
                    //是否抛出异常
                    throwException = isDebug && (bizRule.getType() != 1);
                } finally {
                    OlapTraceServiceHelper.removeRuleId();
                }
            }

            // The loader creates an empty HashMap and caches it, so the entry added below goes
            // into the cached map for this rule id.
            Map<Long, List<String>> resultMap = TraceLogCache.get(bizRule.getId(), HashMap::new);

            if (resultMap.isEmpty() && result.containsKey(bizRule.getId())) {
                // If there are no trace entries but the rule failed, the error is logged under key
                // 0. For example, rule 7 fails with "x" and no trace, which gives {0: ["x"]} and
                // one failed log row.
                resultMap.put(0L, Collections.singletonList(result.get(bizRule.getId())));
            }

            //成功日志
            Map<Long, List<String>> resultSuccMap = TraceLogCache.get(SUCC_KEY_PRE + bizRule.getId());

            // A non-empty success map fully replaces the trace and failure map, so only success
            // rows are written for this rule.
            if (null != resultSuccMap && !resultSuccMap.isEmpty()) {
                resultMap = resultSuccMap;
            }

            // Each map entry becomes one log row. The key is stored as bizmodel and the message
            // list as opdesc.
            if (!resultMap.isEmpty()) {
                String metaDataEntity = EpbsModelCacheHelper.get(bizRule.getModelId()).getMetaDataEntity("emr_rule_log");
                final Map<Long, List<String>> finalResultMap = resultMap;
                finalResultMap.forEach((k, v) -> {
                    DynamicObject ruleLog = BusinessDataServiceHelper.newDynamicObject(metaDataEntity);
                    ruleLog.set("rule", bizRule.getId());
                    ruleLog.set("rulenumber", bizRule.getNumber());
                    ruleLog.set("bizmodel", k);
                    ruleLog.set("opdate", starttime);
                    ruleLog.set("endtime", System.currentTimeMillis());
                    // With a success map present the status is always SUCCESS. Otherwise it is
                    // FAILED only when this rule's id is in result.
                    if (null != resultSuccMap && !resultSuccMap.isEmpty()) {
                        ruleLog.set("executestatus", ExecuteStatusEnum.SUCCESS.getIndex());
                    }else{
                        ruleLog.set("executestatus", result.containsKey(bizRule.getId()) ? ExecuteStatusEnum.FAILED.getIndex() : ExecuteStatusEnum.SUCCESS.getIndex());
                    }
                    ruleLog.set("username", getUserName());
                    ruleLog.set("param", GZIPUtils.zipAndBase64(getExecuteParam(bizRule.getModelId(), args)));

                    // ruleLogType must hold a RuleLogTypeEnum, or the cast below fails. Without
                    // it, neither type nor triggerid is set.
                    Object logType = args.get("ruleLogType");
                    if (logType != null) {
                        RuleLogTypeEnum type = (RuleLogTypeEnum) logType;
                        ruleLog.set("type", type.getValue());
                        ruleLog.set("triggerid", args.get("ruleLogTriggerId"));
                    }
                    // Debug log entries are looked up by the map key as a string, so key 0 reads
                    // the entries stored under "0".
                    List<BizRuleDebugLogInfo> infos = ScriptDebugLogInfoUtil.getLogInfo(k + "");
                    List<String> messages = null;
                    if (CollectionUtils.isNotEmpty(infos)) {
                        messages = infos.stream()
                                .filter(bizRuleDebugLogInfo -> {
                                    // Non-debug rules keep only LOG-level entries. Debug rules
                                    // keep every level.
                                    if (!bizRule.isDebug()) {
                                        return bizRuleDebugLogInfo.getLevel() == BizRuleDebugLogInfoEnum.LOG;
                                    } else {
                                        return true;
                                    }
                                })
                                .map(BizRuleDebugLogInfo::getInfo)
                                .collect(Collectors.toList());
                    }
                    String opDesc = null;
                    if (CollectionUtils.isNotEmpty(messages)) {
                        // The messages list is appended with its toString form. For example,
                        // v=["a","b"] and messages=["m"] give "a", "b" and "[m]" on separate
                        // lines.
                        opDesc = String.join(System.lineSeparator(), v) + System.lineSeparator() +
                                messages;
                    } else {
                        opDesc = String.join(System.lineSeparator(), v);
                    }
                    if (StringUtils.isNotEmpty(opDesc)) {
                        // Cut to at most 2000 characters. A 2500-character text keeps its first
                        // 2000.
                        ruleLog.set("opdesc", opDesc.length() < 2000 ? opDesc : opDesc.substring(0, 2000));
                    }
                    records.add(ruleLog);
                });
            }
            // Records are inserted before the possible throw below, so the failing rule's log rows
            // are written first. Rules after it are not run, and the result map is never returned.
            LogORM.create().insert(records);

            if (throwException) {
                throw new KDBizException(CommonErrorCode.RULE_EXECUTE_ERROR.create());
            }
        }
        return result;
    }

    private static String getExecuteParam(Long modelId, Map<String, Object> args) {
        // Returns null when there is no common execution parameter. In that case no parameter JSON
        // is built.
        if (args == null || args.get("bizRuleExecCommonParam") == null) {
            return null;
        }
        BizRuleExecParam.BizRuleExecCommonParam param = (BizRuleExecParam.BizRuleExecCommonParam) args.get("bizRuleExecCommonParam");
        Map<String, List<Pair<Long, String>>> ruleParams = new HashMap<>(16);
        // Each single Pair is wrapped in a one-element list so that convertToRuleParam can be
        // reused.
        for (Map.Entry<String, Pair<Long, String>> kv : param.getParams().entrySet()) {
            ruleParams.put(kv.getKey(), Lists.newArrayList(kv.getValue()));
        }
        return SerializationUtils.toJsonString(convertToRuleParam(modelId, ruleParams));
    }

    /**
     * 如果是折算规则 需要判断币种维度的值和对应组织的默认币种编码是否一致 如果一致 则跳过该规则
     */
    private static boolean skipPcRule(Map<String, Object> args, Rules bizRule) {
        // Only CONFIG_PCCALC rules are checked. Every other type is never skipped here.
        if (bizRule.getType() == RuleTypeEnum.CONFIG_PCCALC.getType()) {
            BizRuleExecParam.BizRuleExecCommonParam commonParam = (BizRuleExecParam.BizRuleExecCommonParam) args.get("bizRuleExecCommonParam");
            if (commonParam != null) {
                EpbsModelCache epbsModelCache = EpbsModelCacheHelper.get(bizRule.getModelId());
                Long entityId = null;
                String entityDimNumber = null;
                String currencyNumber = null;
                for (Map.Entry<String, Pair<Long, String>> entry : commonParam.getParams().entrySet()) {
                    String k = entry.getKey();
                    Pair<Long, String> v = entry.getValue();

                    // The dimension type of each parameter key decides whether its pair supplies
                    // the entity id (p1) or the currency number (p2).
                    DimTypeEnum dimTypeEnum = epbsModelCache.getDimension(k).getDimType().getDimTypeEnum();

                    //如果组织还没取到 取第一个组织的
                    if (entityId == null && dimTypeEnum == DimTypeEnum.Entity) {
                        entityId = v.p1;
                        entityDimNumber = k;
                    }
                    //如果币种还没取到 取第一个币种的
                    if (currencyNumber == null && dimTypeEnum == DimTypeEnum.Currency) {
                        currencyNumber = v.p2;
                    }

                }
                // The rule is skipped only when both an entity and a currency were found. If
                // either is missing, it runs.
                if (entityId != null && currencyNumber != null) {

                    String defaultCurrencyNumber = EpbsMemberCacheHelper.get(bizRule.getModelId(), entityDimNumber).getMember(entityId).getDefCurrencyBean().getNumber();
                    // For example, currency "CNY" with an entity whose default currency is "CNY"
                    // logs the skip message under key 0 and returns true.
                    if (currencyNumber.equals(defaultCurrencyNumber)) {
                        String msg = String.format(ResManager.loadKDString("指定的组织%1$s中默认币和指定的币种%2$s一致，跳过折算处理。", "RuleExecuteServiceHelper_2", "epm-epbs-business", new Object[0]), entityId, currencyNumber);
                        RuleUtil.doExecuteLog(msg, bizRule.getId(), 0L);
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * 执行业务规则
     * @param bizRule 业务规则
     * @return Map<Long, String> 业务规则ID与出错信息
     */
    public static Map<Long, String> executeBizRules(Rules bizRule) {
        // The single-rule form without arguments defaults the log type to RULE_DEBUG.
        Map<String, Object> params = new HashMap<>();
        params.put("ruleLogType", RuleLogTypeEnum.RULE_DEBUG);
        return executeBizRules(bizRule, params);
    }

    public static Map<Long, String> executeBizRules(Rules bizRule, Map<String, Object> args) {
        // Wrapped in a one-element list, which the list entry point copies while filtering out
        // empty rules.
        return executeBizRules(Collections.singletonList(bizRule), args);
    }

    public static Map<Long, String> executeBizRuleScript(RuleScriptBuilder ruleScriptBuilder) {
        String script = ruleScriptBuilder.buildScript();
        Rules bizRule = RuleUtil.createRuleScript(ruleScriptBuilder.getModelId(), ruleScriptBuilder.getBizDomainId(), script);
        // Builder arguments are used as given. Without them, the RULE_DEBUG default from the
        // single-rule overload applies.
        if (Objects.nonNull(ruleScriptBuilder.getArgs())) {
            return executeBizRules(bizRule, ruleScriptBuilder.getArgs());
        } else {
            return executeBizRules(bizRule);
        }
    }

    public static void saveRuleTaskParamLog(long modelId, long taskId, Map<String, List<Pair<Long, String>>> params) {
        List<RuleParam> ruleParams = convertToRuleParam(modelId, params);
        // Nothing is logged when no key matched a dimension or the map was empty.
        if (CollectionUtils.isEmpty(ruleParams)) {
            return;
        }
        String metaDataEntity = EpbsModelCacheHelper.get(modelId).getMetaDataEntity("emr_rule_log");
        DynamicObject ruleLog = BusinessDataServiceHelper.newDynamicObject(metaDataEntity);
        ruleLog.set("triggerid", taskId);
        // Unlike the per-rule logs, this parameter JSON is stored without compression. opdate and
        // endtime share one timestamp.
        ruleLog.set("param", SerializationUtils.toJsonString(ruleParams));
        long currentTimeMillis = System.currentTimeMillis();
        ruleLog.set("opdate", currentTimeMillis);
        ruleLog.set("endtime", currentTimeMillis);
        ruleLog.set("type", RuleLogTypeEnum.TASK_PARAM.getValue());
        // 执行成功状态
        ruleLog.set("executestatus", ExecuteStatusEnum.SUCCESS.getIndex());
        ruleLog.set("username", getUserName());
        LogORM.create().insert(Collections.singletonList(ruleLog));
    }

    private static String getUserName() {
        long currUserId = RequestContext.get().getCurrUserId();
        QFilter filter = new QFilter("id", "=", currUserId);
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache("bos_user", "name", new QFilter[]{filter});
        // An empty string is stored as the user name when no user record is found.
        return dynamicObject != null ? dynamicObject.getString("name") : "";
    }

    public static List<RuleParam> convertToRuleParam(long modelId, Map<String, List<Pair<Long, String>>> params) {
        if (MapUtils.isEmpty(params)) {
            return Collections.emptyList();
        }
        EpbsModelCache epbsModelCache = EpbsModelCacheHelper.get(modelId);
        // Keys that do not match a dimension are dropped, and only the p1 ids are kept. For
        // example, {"Entity": [(10,"A"), (11,"B")]} gives RuleParam(entity dimension id, [10,
        // 11]).
        List<RuleParam> ruleParams = params.entrySet().stream().map(kv -> {
            DimensionBean dimension = epbsModelCache.getDimension(kv.getKey());
            if (dimension != null) {
                return new RuleParam(dimension.getId(), kv.getValue().stream().map(e -> e.p1).collect(Collectors.toList()));
            }
            return null;
        }).filter(Objects::nonNull).collect(Collectors.toList());
        return ruleParams;
    }

    public static List<RuleParam> serializeRuleParam(String param) {
        try {
            // Malformed JSON is logged and returns an empty list instead of throwing.
            return SerializationUtils.fromJsonStringToList(param, RuleParam.class);
        } catch (Exception e) {
            LOG.error("参数转换出错，可以忽略。param=" + param, e);
            return Collections.emptyList();
        }
    }

    /**
     * 可以支持多组参数来分组执行业务规则
     * @param params 业务规则参数列表
     * @param executeParams 执行参数网格的内容，每组参数单独执行一次
     */
    public static List<Map<Long, String>> executeBizRules(List<RuleExecuteRequestParam> params, List<BizRuleExecParam> executeParams) {
        // An empty rule list returns an empty result without checking executeParams. A missing
        // executeParams with rules present throws.
        if (params.isEmpty()) {
            LOG.warn("没有需要执行的规则内容");
            return new ArrayList<>();
        }
        if (CollectionUtils.isEmpty(executeParams)) {
            throw new KDBizException(ResManager.loadKDString("执行参数不允许为空", "RuleExecuteServiceHelper_3", "epm-epbs-business", new Object[0]));
        }
        // The list is synchronized because tasks add to it concurrently. Its order follows task
        // completion, not the order of executeParams.
        List<Map<Long, String>> resultList = Collections.synchronizedList(new ArrayList<>());
        List<Runnable> tasks = new ArrayList<>(executeParams.size());
        for (BizRuleExecParam executeParam : executeParams) {
            tasks.add(() -> {
                // Each parameter set is one remote call with the full rule list. Empty results are
                // not added, so the list can be shorter than executeParams, and its positions do
                // not map back to the parameter sets.
                Map<Long, String> perExecuteParamResult = new LinkedHashMap(
                        (Map<Long, String>) DispatchUtils.invokeEmrService("RuleExecuteMsService",
                        "executeBizRules",
                        params,
                        executeParam));
                if (!perExecuteParamResult.isEmpty()) {
                    resultList.add(perExecuteParamResult);
                }
            });
        }
        // resultList is read only after this call returns.
        ThreadPoolService.getInstance(EpbsThreadPoolDefEnum.EPBS_RULE_EXECUTE_POOLS)
                .batchExecute4Await(tasks);
        return resultList;
    }

    public static Map<Long, String> executeBizRules(List<Rules> rules, BizRuleExecParam execParam) {
        // Converts the parameter object to the map form that executeRealBizRules reads.
        return executeBizRules(rules, execParam.toMap());
    }

}
