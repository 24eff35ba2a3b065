/*
 * Turns a rule assignment of the form "target = source expression" into a computation and runs it,
 * either as an OLAP computing command or as a job for the remote ComputeService. getNewExpress,
 * recurseFormula and recurseConvertFormula rewrite C, ROUND and ABS calls on the right side into
 * numbered "{{n}}" placeholders and record each placeholder's data expression in a shared
 * count2Formula map. analyseExpression then turns those recorded expressions and the left side
 * into FactorVO lists. invokeComputePlatform builds a RuleComputeVO job from the request, submits
 * it and records what was run. executeOlap builds a single-level batch command from the runtime
 * scope and executes it. Every path reads the ComputingContext and target BizModelBean fixed at
 * construction, and ResultVO's count must be carried through calls so that each placeholder number
 * is used once.
 */
package kd.epm.epbs.business.rules.support;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.StringJoiner;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.olap.dataSources.AbstractLambdaExpressionItem;
import kd.bos.olap.dataSources.BatchCommandInfo;
import kd.bos.olap.dataSources.CommandInfo;
import kd.bos.olap.dataSources.ComputingCommandInfo;
import kd.bos.olap.dataSources.DimensionFilterItem;
import kd.bos.olap.dataSources.FelLambdaExpressionItem;
import kd.bos.olap.dataSources.Level;
import kd.bos.olap.dataSources.OlapCommand;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.epm.epbs.business.log.trace.OlapTraceServiceHelper;
import kd.epm.epbs.business.model.bizmodel.er.BizModelErInitHelper;
import kd.epm.epbs.business.rules.core.ComputingContext;
import kd.epm.epbs.business.rules.exception.RuleException;
import kd.epm.epbs.business.rules.function.RelationDimensionFilterItem;
import kd.epm.epbs.business.rules.function.RelationScopeInfo;
import kd.epm.epbs.business.rules.function.ScopeInfo;
import kd.epm.epbs.business.rules.models.RuleComputeVO;
import kd.epm.epbs.business.rules.support.formulas.ABSFormula;
import kd.epm.epbs.business.rules.support.formulas.CFormula;
import kd.epm.epbs.business.rules.support.formulas.IFormula;
import kd.epm.epbs.business.rules.support.formulas.ParamItem;
import kd.epm.epbs.business.rules.support.formulas.ParamList;
import kd.epm.epbs.business.rules.support.formulas.ROUNDFormula;
import kd.epm.epbs.business.rules.support.parse.DefaultRuleParser;
import kd.epm.epbs.business.rules.support.vo.CalPlatformRequestVO;
import kd.epm.epbs.business.rules.support.vo.FactorVO;
import kd.epm.epbs.business.olap.FacTabFieldDefEnum;
import kd.epm.epbs.common.enums.model.MDDimTypeEnum;
import kd.epm.epbs.common.formula.expr.BinaryOperationExpr;
import kd.epm.epbs.common.formula.expr.FunctionExpr;
import kd.epm.epbs.common.formula.expr.IntExpr;
import kd.epm.epbs.common.formula.expr.NumberExpr;
import kd.epm.epbs.common.model.bean.BizModelBean;
import kd.epm.epbs.common.model.bean.DimensionBean;
import kd.epm.epbs.common.model.bean.IBizModelDim;
import kd.epm.epbs.common.model.cache.EpbsModelCache;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.GlobalIdUtil;
import kd.epm.epbs.common.util.JSONUtils;
import kd.epm.epbs.common.util.NumberUtil;
import kd.epm.epbs.common.util.Pair;
import kd.epm.epbs.common.util.StringUtils;

import org.jetbrains.annotations.NotNull;

/**
 *
 *save data service 抽象类
 *
 */
public abstract  class  AbstractRuleSaveDataService implements RuleSaveDataService {

    /**
     * The logger is created for the interface class RuleSaveDataService, so every subclass logs
     * under that one name.
     */
    protected static final Log LOG = LogFactory.getLog(RuleSaveDataService.class);

    /**
     * Supplies the model id, the runtime scope and the OLAP connection used throughout. It is
     * fixed for the life of the instance.
     */
    protected final ComputingContext rulesEngineContext;

    /**
     * Target data model of the rule; data(...) and findBizModelNumber fall back to it when an
     * expression names no model.
     */
    protected final BizModelBean bizModelBean;

    /**
     * Captures the shortest text between a pair of single quotes, without the quotes.
     */
    private static final Pattern SINGLE_QUOTE_PATTERN = Pattern.compile("'(.*?)'");

    /**
     * Takes the target model from the context itself.
     */
    public AbstractRuleSaveDataService( ComputingContext ctx) {
        this.rulesEngineContext = ctx;
        this.bizModelBean = ctx.getBizModelBean();


    }

    /**
     * Lets the target model differ from the one the context carries.
     */
    public AbstractRuleSaveDataService(final ComputingContext rulesEngineContext, BizModelBean bizModelBean) {
        this.rulesEngineContext = rulesEngineContext;
        this.bizModelBean = bizModelBean;
    }

    /**
     * 是否按MDD维度字段存储
     */
    protected boolean isStoreByMDD() {
        // buildCommandInfo checks this before remapping relation-scope filter names to model field
        // numbers; a subclass returning false skips that remapping.
        return true;
    }

    /**
     * 新表达式的最终值的处理结果
     */
    protected static class ResultVO {

        /**
         * 新表达式
         */
        private String express = "";

        /**
         * 是否包含关系维度
         */
        private boolean hasRelationFactor;

        /**
         * 表达式总数（包含当前表达式）
         */
        private int totalCount = 1;

        /**
         * Holds the rewritten expression: a "{{n}}" placeholder, or a wrapper such as "ROUND(...)"
         * around placeholders.
         */
        public void setExpress(String express) {
            this.express = express;
        }

        public void setHasRelationFactor(boolean hasRelationFactor) {
            this.hasRelationFactor = hasRelationFactor;
        }

        /**
         * totalCount is the next free placeholder number; it starts at 1, so the first C call
         * becomes "{{1}}".
         */
        public void setTotalCount(int totalCount) {
            this.totalCount = totalCount;
        }

        public String getExpress() {
            return express;
        }

        public boolean isHasRelationFactor() {
            return hasRelationFactor;
        }

        public int getTotalCount() {
            return totalCount;
        }
    }

    /**
     * 新表达式的逻辑处理
     * @param formula 表达式
     * @param count2Formula 计算数据源
     * @param result1 最终表达式的值
     */
    protected ResultVO getNewExpress(final IFormula formula, final Map<String, String> count2Formula, ResultVO result1) {
        // Starts from the flag already set, so once a relational source has been seen the flag
        // stays true across later calls.
        boolean hasRelationFactor1 = result1.isHasRelationFactor();
        if (formula instanceof CFormula) {
            ParamList paramList2 = formula.getParamList();
            String express1;
            // A single argument means the target model itself; for example, C('Account@A1')
            // becomes data(targetNumber, "Account@A1", true).
            if (paramList2.size() == 1) {
                express1 = data(getBizModelBean().getNumber(),paramList2.get(0).toString(),true);
            } else if (paramList2.size() > 1) {
                // With two or more arguments, the first names the source model and the second
                // holds its conditions.
                String dataSource = paramList2.get(0).toString();
                if (RuleUtil.isRelationModel(getContext().getModelId(), dataSource)) {
                    hasRelationFactor1 = true;
                }
                express1 = data(dataSource,paramList2.get(1).toString(),true);
            } else {
                // A C call with no arguments cannot name any data and is rejected.
                throw new RuleException(ResManager.loadKDString("RUNS函数的计算表达式格式不正确，请检查输入参数是否满足要求。",
                        "AbstractRuleSaveDataService_16",	"epm-epbs-business", new Object[0]));
            }

            // Example: with totalCount 1, "{{1}}" maps to the data expression and the count
            // becomes 2, so the next C call gets "{{2}}".
            int count = result1.getTotalCount();
            String format1 = String.format("{{%s}}", count);
            count2Formula.put(format1, express1);

            count++;
            // The caller substitutes the placeholder, not the data expression, into the formula
            // text; the data expression lives only in count2Formula.
            result1.setExpress(format1);
            result1.setHasRelationFactor(hasRelationFactor1);
            result1.setTotalCount(count);

            // The same ResultVO instance is returned after being mutated, so callers holding it
            // also see the new count.
            return result1;


        }else if ((formula instanceof ROUNDFormula)) {
            ParamList paramList2 = formula.getParamList();
            // ROUND needs exactly two arguments and a digit-only precision, as in ROUND(C(...),2);
            // anything else is rejected before any placeholder is assigned.
            if (paramList2.size() != 2 || !NumberUtil.isDigits(paramList2.get(1).getParam().toString())) {
                throw new RuleException(ResManager.loadKDString("ROUND函数参数错误。",
                        "AbstractRuleSaveDataService_15",	"epm-epbs-business", new Object[0]));
            }
            Object param = paramList2.get(0).getParam();

            // Produces "ROUND(<inner>,n)". parseInt normalises a precision such as "02" to 2.
            return recurseFormula(count2Formula, result1, param, "ROUND", formatParam -> "ROUND(" + formatParam + ","
                    + Integer.parseInt(paramList2.get(1).getParam().toString()) + ")");
        } else if ((formula instanceof ABSFormula)) {

            // Only the first argument of ABS is used; its result is wrapped as "ABS(<inner>)".
            return recurseFormula(count2Formula, result1, formula.getParamList().get(0).getParam(), "ABS",
                    formatParam -> "ABS(" + formatParam + ")");


        } else {
            // Any function other than C, ROUND or ABS inside RUNS fails here.
            throw new RuleException(ResManager.loadKDString("RUNS函数中只允许定义“C,ROUND,ABS”函数。",
                    "AbstractRuleSaveDataService_13",	"epm-epbs-business", new Object[0]));

        }


    }

    /**
     * 递归处理函数参数并生成新表达式
     */
    private ResultVO recurseFormula(Map<String, String> count2Formula,  ResultVO result,
        Object param, String functionName,
        Function<String, String> formatFunction) {

        // Nested sub-formulas are numbered through their own ResultVO, whose count continues from
        // the caller's; the final expression string and count are written back to the caller's result.
        ResultVO resultVO = new ResultVO();
        // Seeding with the caller's count keeps nested placeholders numbered after those already
        // issued.
        resultVO.setTotalCount(result.getTotalCount());
    // A binary expression such as C(a)+C(b) is re-parsed, and every formula found in it is
    // converted.
    if(param instanceof BinaryOperationExpr){

        // Single quotes become double quotes before parsing, matching how the left side is parsed
        // in invokeComputePlatform.
        Pair<String, List<IFormula>> formulaPair = DefaultRuleParser.getInstance().parse(replaceQuote(param.toString()));
        StringBuilder formulaCalculateExpressionBuilder = recurseConvertFormula(count2Formula, resultVO, formulaPair,
            formulaPair.p2.size());
        String formulaCalculateExpression = formulaCalculateExpressionBuilder.toString();
        String format1 = formatFunction.apply(formulaCalculateExpression);
        result.setExpress(format1);
        // Copies the count back so that placeholders created later in the caller do not reuse the
        // numbers issued here.
        result.setTotalCount(resultVO.getTotalCount());
        return result;
    }else if ((param instanceof FunctionExpr) || (param instanceof StringBuilder)) {
        Pair<String, List<IFormula>> formulaPair = DefaultRuleParser.getInstance().parse(replaceQuote(param.toString()));
        StringBuilder formulaCalculateExpressionBuilder = recurseConvertFormula(count2Formula, resultVO, formulaPair,
            CollectionUtils.isEmpty(formulaPair.p2) ? 0 : 1);
        String formulaCalculateExpression = formulaCalculateExpressionBuilder.toString();
        String format1 = formatFunction.apply(formulaCalculateExpression);
        result.setExpress(format1);
        result.setTotalCount(resultVO.getTotalCount());
        return result;
    } else if ((param instanceof NumberExpr) || (param instanceof IntExpr)) {
        String format1 = formatFunction.apply(param.toString());
        result.setExpress(format1);
        return result;
     } else if(param instanceof IFormula){
         String newExpress = getNewExpress((IFormula)param, count2Formula, result).getExpress();
         String format1 = formatFunction.apply(newExpress);
         result.setExpress(format1);
     return result;
    } else {
        // Any other argument type fails with the function name and the argument text.
        throw new RuleException(ResManager.loadKDString("“%1$s”函数参数“%2$s”错误。",
            "AbstractRuleSaveDataService_18", "epm-epbs-business",new Object[]{functionName,param}));
     }
    }

    /**
     * 递归转换公式
     * @param count2Formula 表达式集合
     * @param resultVO 表达式值
     * @param formulaPair 公式对
     * @param times 计数
     */
    private StringBuilder recurseConvertFormula(Map<String, String> count2Formula, ResultVO resultVO,
                                                Pair<String, List<IFormula>> formulaPair, int times) {
        // Starts from the parsed text, in which each formula appears as its UUID; those UUIDs are
        // replaced one by one with placeholders.
        StringBuilder formulaCalculateExpressionBuilder1 = new StringBuilder(formulaPair.p1);
        // Order matters: getNewExpress mutates resultVO, so the express read on the next line is
        // the one for the formula just processed.
        formulaPair.p2.stream().limit(times).forEach(iFormula -> {
            getNewExpress(iFormula, count2Formula, resultVO);
            replaceFirstSpecifiedExpression(iFormula, formulaCalculateExpressionBuilder1, resultVO.getExpress());
        });
        return formulaCalculateExpressionBuilder1;
    }

    /**
     * Parses a comma-separated list of "field@condition" pieces into one factor. A blank
     * expression yields null.
     */
    private FactorVO createFactor(List<String> uniqueFields, String expr) {
        if (StringUtils.isBlank(expr)) {
            return null;
        }
        String calculateField  = "";
        FactorVO factor = null;
        String[] conditions = expr.split(",");
        for (String condition : conditions) {
            // The limit of 2 keeps any further '@' inside the condition value.
            String[] fieldAndCondition = condition.split("@", 2);
            // A piece with no '@', or whose field is the measure key dimension, is the calculation
            // field; for example, "Account@A1,FMONEY" gives the condition Account=A1 and the
            // calculation field FMONEY.
            if (this.isCalculateField(fieldAndCondition)) {
                // At most one calculation field is allowed per expression; a second one is
                // rejected and the first is named in the message.
                if (StringUtils.isNotEmpty(calculateField)) {
                    throw new RuleException(String.format(ResManager.loadKDString(
                        "RUNS函数的计算表达式格式不正确，已经存在计算字段“%s”。", "RuleFunctionManager_9",
                        "epm-epbs-business",new Object[0]),calculateField));
                }
                calculateField  = fieldAndCondition[0];
                if (factor == null) {
                    factor = new FactorVO();
                }
                factor.setHasCalculateField(true);
            } else {
                if (factor == null) {
                    factor = new FactorVO();
                }
                // The index [1] exists here, because a piece without '@' is always treated as a
                // calculation field above.
                factor.add(Pair.onePair(fieldAndCondition[0], fieldAndCondition[1]));
            }
        }
        // Unique fields and the calculation field are attached only when at least one piece was
        // read.
        if (factor != null) {
            factor.setCalculateField(calculateField);
            factor.setUniqueFields(uniqueFields);
        }
        return factor;

    }

    /**
     * Blank expressions produce no factor and are dropped.
     */
    private void addFactor(List<String> uniqueFields, List<FactorVO> factors, String expr) {
        FactorVO factor = createFactor(uniqueFields,expr);
        if (factor  != null) {
            factors.add(factor);
        }
    }

    /**
     * 计算因子
     * @param uniqueFields 字段集合
     * @param count2Formula 执行表达式
     * @param leftExpression 左值
     * @param factors 因子集合
     */
    protected void analyseExpression(List<String> uniqueFields,  Map<String, String> count2Formula, String leftExpression,
        List<FactorVO> factors) {
        // Each recorded data expression becomes a source factor, in the map's iteration order.
        count2Formula.forEach((k, v) -> {
            addFactor(uniqueFields,factors,v);

        });
        // The left-side factor is added last and must name a target calculation field; a left side
        // with only conditions is rejected.
        FactorVO factor = createFactor(uniqueFields,leftExpression);
        if (factor != null) {
            if (!factor.hasCalculateField() ) {
                throw new RuleException(String.format(ResManager.loadKDString("必须指定目标计算字段",
                        "AbstractRuleSaveDataService_5", "epm-epbs-business",new Object[0]),factor.getCalculateField()));
            }
            factors.add(factor);
        }
    }
    protected BizModelBean getBizModelBean() {
        return this.bizModelBean;
    }
    /**
     * A length of 1 means the piece had no '@'.
     */
    protected boolean isCalculateField(String[] fieldAndCondition) {
            return (fieldAndCondition.length == 1
                || Objects.equals(RuleUtil.getMeasureKeyDim(this.getBizModelBean()), fieldAndCondition[0]));
    }

    /**
     * 执行计算平台服务
     * @param calPlatformRequestVO 计算平台请求对象
     */
    protected void invokeComputePlatform(CalPlatformRequestVO calPlatformRequestVO) {
        List<FactorVO> selectFactors = calPlatformRequestVO.getSelectFactors();
        List<String> uniqueFields = calPlatformRequestVO.getUniqueFields();
        String formulaUUID = calPlatformRequestVO.getFormulaUUID();
        Map<String, String> count2Formula = calPlatformRequestVO.getCount2Formula();
        String[] split = calPlatformRequestVO.getSplit();
        Pair<String, List<IFormula>> formulaPair = calPlatformRequestVO.getFormulaPair();
        Function<String, String> convertField;
        // A multi-model request keeps field names as written; otherwise each name goes through
        // BizModelErInitHelper.convertFieldName before use as a dims or cols entry.
        if (calPlatformRequestVO.isMultiBizModel()) {
            convertField = f -> f;
        } else {
            convertField = BizModelErInitHelper::convertFieldName;
        }
        invokeComputePlatform(selectFactors, uniqueFields, formulaUUID, count2Formula, split, formulaPair, convertField);

    }

    /**
     * 计算平台服务装参
     * @param selectFactors 计算因子
     * @param uniqueFields 字段
     * @param formulaUUID uuid
     * @param count2Formula 表达式集合
     * @param split 左右表达式
     *  @param  formulaPair  转化公式对
     * @param  convertField 字段名转换函数
     */
    private void invokeComputePlatform(List<FactorVO> selectFactors, List<String> uniqueFields, String formulaUUID,
                                       Map<String, String> count2Formula, String[] split, Pair<String, List<IFormula>> formulaPair, Function<String, String> convertField) {
        // split[0] is the left side. Only the first formula parsed from it is used as the target,
        // and it must contain at least one.
        Pair<String, List<IFormula>> leftFormulaPair  = DefaultRuleParser.getInstance().parse(replaceQuote(split[0]));
        if (CollectionUtils.isEmpty(leftFormulaPair.p2)) {
            throw new RuleException(ResManager.loadKDString("目标表达式“%s”执行内容不能为空。", "AbstractRuleSaveDataService_12",    "epm-epbs-business",new Object[]{split[0]}));
        }
        IFormula formula   = leftFormulaPair.p2.get(0);
        ScopeInfo runtimeScope = getContext().getRuntimeScope();

        //目标模型
        RuleComputeVO ruleComputeVO = runtimeScope.outputRuleComputeVO();

        //1、生成model的计算
        final RuleComputeVO.JobVO ruleComputeJobVO = new RuleComputeVO.JobVO();
        // "model" is the default job type; a multi-dimensional target switches it to "olap" below.
        ruleComputeJobVO.setType("model");

        // The update expression comes from the unmodified target formula; for a multi-dimensional
        // target it is overwritten after its parameters are rewritten.
        final RuleComputeVO.ExpressVO update = completeCFormula(formula);
        if (StringUtils.isNotEmpty(update.getExpress())) {
            ruleComputeJobVO.setUpdate(update.getExpress());
        }
        // ROUND wrappers are unwrapped first so that the C calls inside them are found.
        List<IFormula> iFormulas = getNewFormula(formulaPair.p2);
        List<IFormula> cFormulas = iFormulas.stream().flatMap(f -> RuleUtil.findFormula("C", f)).collect(Collectors.toList());
        // params is index-aligned with cFormulas; the loops below rely on position i meaning the
        // same formula in both lists.
        List<RuleComputeVO.ExpressVO> params = cFormulas.stream().map(this::completeCFormula).collect(Collectors.toList());
        List<String> dims = uniqueFields.stream().map(convertField).collect(Collectors.toList());
        ruleComputeJobVO.setDims(dims);
        Set<String> cols = new LinkedHashSet<>();
        Set<String> metrics = new LinkedHashSet<>();
        // Condition fields that are not unique fields become output columns, and calculation
        // fields become metrics; a blank calculation field maps to the money field.
        selectFactors.forEach(factor -> {
            factor.getSpecifiedCondition().forEach(p->{
                if (!factor.getUniqueFields().contains(p.p1)) {
                    cols.add(convertField.apply(p.p1));
                }
            });
            if (!factor.getUniqueFields().contains(factor.getCalculateField())) {
                String apply = StringUtils.isBlank(factor.getCalculateField()) ? FacTabFieldDefEnum.FIELD_MONEY.getField(): convertField.apply(factor.getCalculateField());
                metrics.add(apply);
            }
        });
        ruleComputeJobVO.setCols(new ArrayList<>(cols));
        // The money field is always a metric. The LinkedHashSet keeps first-seen order and drops
        // duplicates.
        metrics.add(FacTabFieldDefEnum.FIELD_MONEY.getField());
        ruleComputeJobVO.setMetrics(new ArrayList<>(metrics));

        String computeExpress = formulaUUID;
        // Each placeholder is replaced once, in the map's iteration order; for example,
        // "{{1}}+{{2}}*2" becomes "?+?*2".
        for (Map.Entry<String, String> entry : count2Formula.entrySet()) {
            String express =entry.getKey();
            computeExpress = StringUtils.replace(computeExpress, express, "?", 1);
        }
        ruleComputeJobVO.setExpress(computeExpress);

        // env holds named service calls referenced from expressions as "olap@env.<key>", such as
        // "olapOut" and "olapIn1".
        Map<String, RuleComputeVO.CommonApiParam> env = new HashMap<>();
        Map<String, String> uuid2EnvKey = new HashMap<>();
        // Numbers the query entries olapIn1, olapIn2 and so on; it is advanced after each entry is
        // added.
        AtomicInteger olapInCount = new AtomicInteger(1);
        // Stays 0 unless the target is multi-dimensional, in which case it also selects what
        // putFunctionContent stores.
        long dataTraceId=0;
        EpbsModelCache epbsModelCache = EpbsModelCacheHelper.get(getContext().getModelId());
        if (getBizModelBean().isMultiModel()) {
            ruleComputeJobVO.setType("olap");
            // The computed result is written back through OlapMsService.saveData into the target
            // cube, tagged with the trace id.
            final RuleComputeVO.CommonApiParam commonApiParam = new RuleComputeVO.CommonApiParam("epm", "epbs", "OlapMsService", "saveData");
            env.put("olapOut", commonApiParam);
            commonApiParam.addParam("cubecatalog", getBizModelBean().getCube());
            commonApiParam.addParam("modelId", getContext().getModelId());
            //本次计算的数据用dataTraceId来区分
            dataTraceId = GlobalIdUtil.genGlobalLongId();
            commonApiParam.addParam("dataTraceId", dataTraceId);
            //当前运行时维度范围
            Collection<DimensionFilterItem> filters = getContext().getRuntimeScope().getFilters();
            // Copies each runtime scope filter as a name and value-array pair, the base for every
            // query's filters.
            List<Pair<String, String[]>> scopeFilterList = new ArrayList<>();
            filters.forEach(filter -> {
                scopeFilterList.add(Pair.onePair(filter.getName(), filter.getValues().toArray(new String[0])));
            });
            //首先处理表达式左侧的目标模型
            ParamList paramList = formula.getParamList();
            List<String> targetModelFields = new ArrayList<>();
            // The target is also read through its own query, with null rows kept (excludeNullData
            // false), so that it can be referenced as "olapIn1".
            if (CollectionUtils.isNotEmpty(paramList)) {
                RuleComputeVO.CommonApiParam commonApiParam1 = new RuleComputeVO.CommonApiParam("epm", "epbs", "OlapMsService", "queryData");
                ParamItem paramItem = paramList.get(0);
                List<Pair<String, String[]>> filterList = new ArrayList<>(scopeFilterList);
                // Merges the target's own conditions into its copy of the scope filters; the
                // resulting field names are later checked against each source.
                this.addExpressionCondition(paramItem, filterList, this.getBizModelBean(),epbsModelCache);
                targetModelFields = collectFields(filterList);
                commonApiParam1.addParam("filters", filterList);
                commonApiParam1.addParam("selector", dims);
                commonApiParam1.addParam("cubecatalog",getBizModelBean().getCube());
                commonApiParam1.addParam("modelId", getContext().getModelId());
                commonApiParam1.addParam("excludeDynaData", true);
                //不过滤null值
                commonApiParam1.addParam("excludeNullData", false);
                env.put("olapIn" + olapInCount.get(), commonApiParam1);
                paramItem.fixParam(String.join(",", "olap@env.olapIn" + olapInCount.get(), paramItem.toString(), FacTabFieldDefEnum.FIELD_MONEY.getField()));
                paramList.clear();
                paramList.add(paramItem);
                formula.initParam(paramList);
                // Double quotes are removed from the rewritten target formula before it is used as
                // the update expression.
                ruleComputeJobVO.setUpdate(removeQuote(formula.toString()));//菲尔表达式
                olapInCount.getAndIncrement();
            }
            //处理表达式右侧函数参数
            for (int i = 0; i < cFormulas.size(); i++) {
                // The index i pairs a flattened right-side C formula with the ExpressVO built at the same
                // position; expressions starting with "C(model@" were rewritten by
                // completeCFormula for a relational source and are left alone here.
                if (params.size() > i && !StringUtils.isEmpty(params.get(i).getExpress()) && !(params.get(i).getExpress().startsWith("C(model@"))) {
                    IFormula iFormula = cFormulas.get(i);
                    if (iFormula instanceof CFormula){
                        final RuleComputeVO.CommonApiParam commonApiParam2 = new RuleComputeVO.CommonApiParam("epm", "epbs", "OlapMsService", "queryData");
                        ParamList paramList1 = iFormula.getParamList();
                        // One argument means the target model; otherwise the first argument is the
                        // model number and the last holds the conditions.
                        String bizmodelNumber = findBizModelNumber(paramList1);
                        ParamItem paramItem = paramList1.get(paramList1.size() -1);
                        // When the map already holds this model number, the argument reuses that
                        // key and no new query is added.
                        if (uuid2EnvKey.containsKey(bizmodelNumber)) {//直接引用该模型数据
                            String olapInKey = uuid2EnvKey.get(bizmodelNumber);
                            paramItem.fixParam(String.join(",", olapInKey, paramItem.toString()));
                        } else {//取出数据
                            final BizModelBean bizModelByNum;
                            // A source that is the target model reads its own cube.
                            if (bizmodelNumber.equals(getBizModelBean().getNumber())) {
                                commonApiParam2.addParam("cubecatalog", getBizModelBean().getCube());
                                bizModelByNum = getBizModelBean();
                            } else if (!RuleUtil.isBizModelMulti(epbsModelCache, bizmodelNumber)) {
                                // A non-multi-dimensional source gets no query entry; its params
                                // expression stays as completeCFormula produced it.
                                continue;//非多维模型，直接交给计算平台处理
                            }else {
                                bizModelByNum = epbsModelCache.getBizModelByNum(bizmodelNumber);
                                commonApiParam2.addParam("cubecatalog",bizModelByNum.getCube());
                            }
                            List<Pair<String, String[]>> filterList = new ArrayList<>(scopeFilterList);
                            // Source filters start from the scope filters, and each condition
                            // replaces any scope filter on the same field.
                            this.addExpressionCondition(paramItem, filterList, bizModelByNum,epbsModelCache);

                            //检查缺少维度
                            List<String> sourceModelFields = collectFields(filterList);
                            // Compares the target's and the source's filtered fields, so that a
                            // mismatch is reported before the job is sent.
                            RuleUtil.checkMissedDims(getContext().getModelId(), getBizModelBean().getNumber(),
                                    targetModelFields, bizmodelNumber, sourceModelFields);

                            commonApiParam2.addParam("filters", filterList);
                            commonApiParam2.addParam("selector", dims);
                            commonApiParam2.addParam("modelId", getContext().getModelId());
                            // Unlike the target query, source queries drop null rows.
                            commonApiParam2.addParam("excludeNullData", true);
                            env.put("olapIn"+olapInCount.get(), commonApiParam2);
                            paramItem.fixParam(String.join(",", "olap@env.olapIn"+olapInCount.get(), paramItem.toString(), FacTabFieldDefEnum.FIELD_MONEY.getField()));
                            paramList1.clear();
                            paramList1.add(paramItem);
                            iFormula.initParam(paramList1);
                            // putIfAbsent keeps the first key recorded for a cube.
                            uuid2EnvKey.putIfAbsent(commonApiParam2.getParams().get("cubecatalog").toString(), "olap@env.olapIn"+olapInCount.get());
                            olapInCount.getAndIncrement();
                        }
                        // The params entry now carries the rewritten formula text instead of the
                        // original.
                        params.get(i).setExpress(removeQuote(iFormula.toString()));
                    }
                }
            }
        }else{
            // A relational target cannot read a multi-dimensional source; the first such C call
            // aborts the whole request.
            for (int i = 0; i < cFormulas.size(); i++) {
                if (params.size() > i && !StringUtils.isEmpty(params.get(i).getExpress()) && !(params.get(i).getExpress().startsWith("model@"))) {
                    IFormula iFormula = cFormulas.get(i);
                    if (iFormula instanceof CFormula){
                        ParamList paramList1 = iFormula.getParamList();
                        String bizmodelNumber = findBizModelNumber(paramList1);
                        if (epbsModelCache.getBizModelByNum(bizmodelNumber).isMultiModel()){
                            throw new RuleException(ResManager.loadKDString("RUNS函数不支持从多维模型%1$s写入到关系模型%2$s，请检查输入参数是否满足要求。","AbstractRuleSaveDataService_10",
                                    "epm-epbs-business",new Object[]{bizmodelNumber,bizModelBean.getNumber()}));
                        }
                    }
                }
            }
        }

        for (RuleComputeVO.ExpressVO param : params) {
            // Only relational sources carry a non-zero bizmodelId (set in completeCFormula). They
            // get their own condition and params from a RelationScopeInfo.
            if(param.getBizmodelId()!=0) {

                List<String> conditionFields = param.getConditionFields() == null ? new ArrayList<>() : param.getConditionFields();
                Collection<DimensionFilterItem> filters = getContext().getRuntimeScope().getFilters();
                List<DimensionFilterItem> newFilters = new ArrayList<>(filters);
                // Scope filters on fields that the formula already conditions are dropped, so that
                // the formula's own values win.
                newFilters.removeIf(item -> conditionFields.contains(item.getName()));
                RuleComputeVO tempRuleComputeVO = new RelationScopeInfo(getContext().getModelId(), param.getBizmodelId(), newFilters, new ArrayList(), new ArrayList(), new ArrayList<>()).outputRuleComputeVO();
                param.setCondition(tempRuleComputeVO.getCondition());
                param.setParams(tempRuleComputeVO.getParams());
            }
            ruleComputeJobVO.getParams().add(param);
        }
        ruleComputeJobVO.setEnv(env);
        ruleComputeVO.addJobVO(ruleComputeJobVO);
        Map<String, Object> param = new HashMap<>();
        // The whole VO is sent as JSON, submitted as a single job from the epbs application.
        param.put("json", JSONUtils.toString(ruleComputeVO));
        param.put("jobType", "SINGLE");
        param.put("sourceApp", "epbs");
        Map<String, Object> response = null;
        try {
            // Any exception from the remote call is logged with the request and rethrown as a
            // RuleException carrying only its message.
            response = (Map<String, Object>) DispatchServiceHelper.invokeBizService("epm", "epdm", "ComputeService", "createAndSubmitRule", new Object[]{param});
        } catch (Exception e) {
            LOG.error("执行计算平台微服务失败，参数：" + param + ",返回值：" + response);
            throw new RuleException(String.valueOf(e.getMessage()));
        }
        // Any code other than "200" counts as a failure, and the service's message is raised.
        if (!"200".equals(String.valueOf(response.get("code")))) {
            LOG.error("执行计算平台微服务失败，参数：" + param + ",返回值：" + response);
            throw new RuleException(String.valueOf(response.get("message")));
        }
        //根据当前模型是否为多维模型存储计算内容
        if (getBizModelBean().isMultiModel()) {
            RuleUtil.putFunctionContent(dataTraceId, getBizModelBean());
        } else {
            RuleUtil.putFunctionContent(ruleComputeVO, getBizModelBean());
        }
    }

    private List<String> collectFields(List<Pair<String, String[]>> filterList) {
        // Keeps filter names in order, including duplicates.
        return filterList.stream().map(pair-> pair.p1).collect(Collectors.toList());
    }

    private String findBizModelNumber(ParamList paramList) {
        if (CollectionUtils.isEmpty(paramList)) {
            throw new RuleException(ResManager.loadKDString("参数不允许为空，请检查表达式内容。","RuleFunctionManager_55",
                    "epm-epbs-business", new Object[0]));
        }
        // One argument means the target model; otherwise the first argument's text is the model
        // number.
        String bizModelNumber = paramList.size() == 1 ? getBizModelBean().getNumber():paramList.get(0).toString();
        return bizModelNumber;
    }

    private BizModelBean getBizModelBeanInDgetFunction(Long modelId, String bizModelNumber, String notFoundMessage) {
        EpbsModelCache epbsModelCache = EpbsModelCacheHelper.get(modelId);
        final BizModelBean bizModelByNum = epbsModelCache.getBizModelByNum(bizModelNumber);
        // An unknown model number fails with the caller's message.
        if (bizModelByNum == null) {
            throw new RuleException(notFoundMessage);
        }
        return bizModelByNum;
    }


    private BizModelBean getBizModelBeanByBizModelNumber(String bizModelNumber) {
        // The message names the requested model number.
        return getBizModelBeanInDgetFunction(getContext().getModelId(), bizModelNumber,
                String.format(ResManager.loadKDString("函数指定的数据模型%s不存在。", "RuleFunctionManager_13", "epm-epbs-business", new Object[0]), bizModelNumber));
    }

    private RuleComputeVO.ExpressVO completeCFormula(IFormula formula) {
        RuleComputeVO.ExpressVO expressVO = new RuleComputeVO.ExpressVO();
        if (formula instanceof CFormula) {
            ParamList paramList =  formula.getParamList();
            String bizModelNumber = findBizModelNumber(paramList);
            // Relational sources are rendered with "model@<dataModelId>" as the first argument, so
            // the platform can address the data model directly.
            if (RuleUtil.isRelationModel(getContext().getModelId(), bizModelNumber)) {
                BizModelBean bizModelBean = getBizModelBeanByBizModelNumber(bizModelNumber);
                String result = "";
                List<String> fields = null;
                if (paramList.size() > 1) {
                    // The first argument is swapped only for rendering and is restored afterwards,
                    // so the formula still names the model number.
                    paramList.get(0).fixParam("model@" + bizModelBean.getDataModelId());
                    // formatFormulaParam rewrites the condition argument in place, so the
                    // converted field names remain in the formula afterwards.
                    fields = formatFormulaParam(paramList.get(1));
                    result = formula.toString().replace("\"", "");
                    paramList.get(0).fixParam(bizModelNumber);
                } else if (paramList.size() == 1) {
                    // The single-argument form gets a temporary model argument at index 0, removed
                    // again once the text is produced.
                    paramList.add(0, new ParamItem("model@" + bizModelBean.getDataModelId()));
                    fields = formatFormulaParam(paramList.get(1));
                    result = formula.toString().replace("\"", "");
                    paramList.remove(0);
                }
                expressVO.setConditionFields(fields);
                expressVO.setExpress(result);
                // Setting the id marks this entry for the relation-scope handling in
                // invokeComputePlatform.
                expressVO.setBizmodelId(bizModelBean.getId());
                return expressVO;
            }
        }
        // Other formulas keep their text with double quotes removed, and their bizmodelId is left
        // untouched.
        String replaced = formula.toString().replace("\"", "");
        expressVO.setExpress(replaced);
        return expressVO;
    }

    private List<IFormula> getNewFormula( List <IFormula> pairFormulas){
        List <IFormula> formulas = new ArrayList<>(10);
        for (IFormula iFormula : pairFormulas) {
            // Only ROUND is unwrapped. Its first argument is re-parsed and flattened recursively;
            // for example, ROUND(C(a)+C(b),2) contributes the formulas parsed from "C(a)+C(b)".
            if(iFormula instanceof ROUNDFormula){
                Object param = iFormula.getParamList().get(0).getParam();
                Pair<String, List<IFormula>> formulaPair = DefaultRuleParser.getInstance().parse(param.toString());
                formulas.addAll(getNewFormula(formulaPair.p2));
                continue;
            }
            formulas.add(iFormula);
        }
        return formulas;
    }
    private List<String> formatFormulaParam(ParamItem p) {
        // A missing argument yields no condition fields.
        if (p == null) {
            return new ArrayList<>();
        }
        // "@ALL" is removed case-insensitively, so a piece like "Entity@ALL" becomes a bare field.
        String[] split = StringUtils.replaceIgnoreCase(p.toString(), "@ALL", "").replace("\"", "").split(",");
        // The comparator ranks a piece containing '@' before whatever it is compared with.
        Arrays.sort(split, (p1, p2) -> {
            if (p1.contains("@")) {
                return - 1;
            }
            if (p1.equals(p2)) {
                return 0;
            }
            return 1;
        });
        List<String> fields = new ArrayList<>();
        for (int i = 0; i < split.length; i++) {
            String s = split[i];
            String[] split1 = s.split("@", 2);
            // Condition fields are collected under their original names, before conversion.
            if (split1.length == 2) {
                fields.add(split1[0]);
            }
            // Only the field part is converted; the condition value after '@' is kept as written.
            split1[0] = BizModelErInitHelper.convertFieldName(split1[0]);
            split[i] = String.join("@", split1);
        }
        // Writes the converted, re-ordered pieces back into the argument.
        p.fixParam(String.join(",", split));
        return fields;
    }
    @NotNull
    private String removeQuote(String expression) {
        return expression.replace("\"", "");
    }

    /**
     * 根据数据模型判断是否需要修改维度名为维度编码
     * @param inputField 维度标识
     * @param bizModelBean  数据模型
     * @param epbsModelCache 模型基础数据
     * @return 维度编码
     */
    private String transferFieldNumber(String inputField, BizModelBean bizModelBean,final EpbsModelCache epbsModelCache ) {

        // A field the model already knows is kept; otherwise a short dimension number is mapped to
        // its full number; failing both, the input is returned unchanged.
        if (bizModelBean.getBizModelDim(inputField) != null) {
            return inputField;
        }
        final Map<String, String> shortDimNum2DimNum = epbsModelCache.getShortDimNum2DimNum();
        if (shortDimNum2DimNum.containsKey(inputField)) {
            return shortDimNum2DimNum.get(inputField);
        }
        return inputField;
    }

    private void addExpressionCondition(ParamItem paramItem, List<Pair<String, String[]>> filterList, BizModelBean bizModelBean, EpbsModelCache epbsModelCache) {
        StringJoiner newParam = new StringJoiner(",");
        // Example: with Amount a metric, "Account@A1,Amount" becomes "Account@A1,Metric@Amount",
        // with filters Account=[A1] and Metric=[Amount].
        String[] split = paramItem.toString().split(",");
        for (String s : split) {
            String[] split1 = s.split("@", 2);
            if (split1.length == 2) {

                String fieldNumber = transferFieldNumber(split1[0], bizModelBean, epbsModelCache);
                //非度量字段作为过滤条件
                if (!bizModelBean.getBizModelDim(fieldNumber).isMetric()) {
                    filterList.removeIf(pair-> pair.p1.equals(fieldNumber));
                    filterList.add(Pair.onePair(split1[0], new String[]{split1[1]}));
                    newParam.add(split1[0] + "@" + split1[1]);
                } else {
                    // A metric named with a condition is recorded only as a Metric selection; its
                    // condition value is not kept.
                    newParam.add("Metric" + "@" + split1[0]);
                    filterList.add(Pair.onePair("Metric", new String[]{split1[0]}));
                }

            } else {
                // A bare name is always treated as a metric selection.
                filterList.add(Pair.onePair("Metric", new String[]{split1[0]}));
                newParam.add("Metric" + "@" + split1[0]);

            }
        }
        // The argument is rewritten, so later toString calls see the Metric form.
        paramItem.fixParam(newParam);
    }

    /**
     * 将公式中匹配出来的第一个指定表达式替换为指定字符串
     */
    protected void replaceFirstSpecifiedExpression(IFormula formula, StringBuilder formulaCalculateExpressionBuilder,
                                                   String exp) {
        // Quoting makes characters of the UUID match literally instead of as regex syntax.
        String uuidEscaped = java.util.regex.Pattern.quote(formula.getUUID());
        //匹配公式中的每一段uuid
        final Pattern pattern = Pattern.compile(uuidEscaped);
        final Matcher matcher = pattern.matcher(formulaCalculateExpressionBuilder);

        //只取到第一个匹配到的UUID
        if (matcher.find()) {
            //对其进行替换处理
            formulaCalculateExpressionBuilder.replace(matcher.start(), matcher.end(), exp);
        }
    }

    protected void executeOlap(String leftExpression, String rightExpression) {
        // Runs with the runtime scope only, adding no extra filters.
        executeOlap(leftExpression, rightExpression, new ArrayList<>());
    }

    protected void executeOlap(String leftExpression, String rightExpression, List<DimensionFilterItem> filters) {
        CommandInfo commands = buildCommandInfo(leftExpression, rightExpression, filters);
        //执行OLAP指令
        executeOlapCommand(commands);

        // The command is recorded only after it executes; a failed execution records nothing.
        RuleUtil.putFunctionContent(commands, getBizModelBean());
    }

    /**
     * 构造Olap写指令
     * @param  leftExpression 左表达式
     * @param  rightExpression 右表达式
     * @param filters 范围过滤条件
     * @return commands CommandInfo
     */
    protected CommandInfo buildCommandInfo(String leftExpression, String rightExpression, List<DimensionFilterItem> filters) {
        ComputingCommandInfo command = new ComputingCommandInfo();
        ScopeInfo runtimeScope = getContext().getRuntimeScope();
        // Starts from the runtime scope filters; relation filters and the extra filters are added
        // onto this list.
        command.setFilter((List<DimensionFilterItem>) runtimeScope.getFilters());

        // Filter names in a relational scope may be dimension numbers; they are remapped to this
        // model's field numbers below.
        if (isStoreByMDD() && runtimeScope instanceof RelationScopeInfo) {
            BizModelBean bizModelBean = getBizModelBean();
            Collection<IBizModelDim> bizModelDimCollection = bizModelBean.getBizModelDimCollection();
            // Maps dimension number to field number; an extension dimension without a
            // DimensionBean maps its own number. When two fields share a dimension, the first is
            // kept.
            Map<String, String> refDimensionNumber2FieldNumber = bizModelDimCollection.stream().collect(Collectors.toMap(bizModelDim -> {
                DimensionBean dimensionBean = bizModelDim.getDimensionBean();
                if (dimensionBean != null) {
                    return dimensionBean.getNumber();
                } else {
                    // 扩展维度
                    return bizModelDim.getNumber();
                }
            }, IBizModelDim::getNumber, (v1, v2) -> v1));
            Collection<RelationDimensionFilterItem> relationFilters = ((RelationScopeInfo) runtimeScope).getRelationFilters();
            // Relation filter values are converted to strings before being added.
            relationFilters.forEach(filter -> command.addFilter(filter.getName(), filter.getValues().stream().map(Object::toString).toArray(String[]::new)));
            //维度问题处理
            command.getFilter().forEach(filterItem -> {
                IBizModelDim bizModelDim = bizModelBean.getBizModelDim(filterItem.getName());
                if (bizModelDim == null) {
                    // 可能是引用维度
                    String fieldNumber = refDimensionNumber2FieldNumber.get(filterItem.getName());
                    if (fieldNumber != null) {
                        filterItem.setName(fieldNumber);
                        if (bizModelBean.getBizModelDim(fieldNumber).isMetric()) {
                            throw new RuleException(String.format(ResManager.loadKDString("runs函数的范围里面不允许指定度量字段“%s”。",
                                    "AbstractRuleSaveDataService_4", "epm-epbs-business",new Object[0]),filterItem.getName()));
                        }
                    }
                } else {
                    if (bizModelDim.isMetric()) {
                        throw new RuleException(ResManager.loadKDString("runs函数的范围里面不允许指定度量字段“%s”。",
                                "AbstractRuleSaveDataService_4", "epm-epbs-business",new Object[]{bizModelDim.getNumber()}));
                    }
                }
            });
        }
        // Caller filters are added last, after any remapping, so they are not renamed or checked.
        filters.forEach(filter -> command.addFilter(filter.getName(),filter.getValues().toArray(new String[0])));
        // FMONEY is the main measure, and a single Fel expression assigns the right side to the
        // left side.
        command.setMainMeaName("FMONEY");
        AbstractLambdaExpressionItem item = new FelLambdaExpressionItem();
        item.setExpressLeft(leftExpression.trim());
        item.setExpression(rightExpression.trim());
        command.getExpressionItems().add(item);

        // Wraps the command as the only command of a single level.
        Level level = new Level();
        level.addCommand(command);
        BatchCommandInfo commands = new BatchCommandInfo();
        commands.addLevel(level);
        return commands;
    }

    private void executeOlapCommand(CommandInfo command) {
        // The trace span is closed by try-with-resources even when execution throws.
        try(TraceSpan ts = Tracer.create("olap-compute", "olap-compute")){
            OlapCommand cmd = new OlapCommand(getContext().getOlapConnection(getBizModelBean()), command);
            // Trace logging is attached before execution.
            OlapTraceServiceHelper.setTraceLog(command);
            cmd.executeNonQuery();
        }
    }

    protected ComputingContext getContext() {
        return rulesEngineContext;
    }

    /**
     * 将单引号替换为双引号
     * @param leftExpression 表达式
     * @return String
     */
    protected String replaceQuote(String leftExpression) {
        // Only single quotes change; existing double quotes are kept.
        return leftExpression.replace("'", "\"");
    }
    /**
     * 抽取出表达中的内容，并生成符合语法的索引数据源表达式
     *
     * @param expression
     * 表达式
     * @return 符合语法的索引数据源表达式
     */
    protected String data(String expression) {
        // The "@ALL" conditions are dropped case-insensitively before the expression is checked
        // against the target model.
        expression = StringUtils.replaceIgnoreCase(expression, "@ALL", "");
        expression = RuleUtil.checkExpression(getBizModelBean(), expression, getContext().getModelId());
        return expression;
    }

    /**
     * 抽取出表达中的内容，并生成符合语法的索引数据源表达式
     *
     * @param expression
     * 表达式
     * @return 符合语法的索引数据源表达式
     */
    protected String data(String bizModelNumber, String expression) {
        EpbsModelCache epbsModelCache = EpbsModelCacheHelper.get(getContext().getModelId());
        BizModelBean bizModelBean = epbsModelCache.getBizModelByNum(bizModelNumber);
        // A multi-dimensional source is wrapped as a cube function; the last flag tells whether
        // the source is the target model.
        if (bizModelBean.isMultiModel()) {
            expression = RuleUtil.checkExpression(bizModelBean, expression, getContext().getModelId());
            return RuleUtil.cubeFunction(bizModelBean.getCube(), expression,bizModelNumber.equals(getBizModelBean().getNumber()));
        } else {
            // A relational source drops only the upper-case "@ALL" and is checked without cube
            // wrapping.
            if (expression.contains("@ALL")) {
                expression = expression.replace("@ALL", "");
            }
            return RuleUtil.checkExpression(bizModelBean, expression,getContext().getModelId());
        }
    }

    protected String data(String bizModelNumber, String expression, boolean completeExpression) {
        EpbsModelCache epbsModelCache = EpbsModelCacheHelper.get(getContext().getModelId());
        BizModelBean bizModelBean = epbsModelCache.getBizModelByNum(bizModelNumber);
        if (bizModelBean.isMultiModel()) {
            String formattedExpression = RuleUtil.checkExpression(bizModelBean, expression, getContext().getModelId());
            // For an extended multi-dimensional source in complete mode, each extension field not
            // named in the expression is appended as "field@ALL", except those the target also has
            // as extension dimensions.
            if (bizModelBean.isExtMultiModel() && completeExpression) {
                String[] split = expression.split(",");
                // Field names are the text before the first '@' of each comma piece.
                List<String> fields = Arrays.stream(split).map(s -> s.split("@")[0]).collect(Collectors.toList());
                List<String> missedExtendFields = RuleUtil.missedExtendFields(bizModelBean, fields);
                getBizModelBean().getBizModelDimCollection().stream().filter(bizModelDim -> bizModelDim.getMdDimType() == MDDimTypeEnum.EXDEND).forEach(bizModelDim -> missedExtendFields.remove(bizModelDim.getNumber()));
                StringBuilder stringBuilder = new StringBuilder();
                stringBuilder.append(formattedExpression);
                missedExtendFields.forEach(field -> {
                    stringBuilder.append(",");
                    stringBuilder.append(field).append("@").append("ALL");
                });
                return RuleUtil.cubeFunction(bizModelBean.getCube(), stringBuilder.toString(), bizModelNumber.equals(getBizModelBean().getNumber()));
            }
            return RuleUtil.cubeFunction(bizModelBean.getCube(), formattedExpression, bizModelNumber.equals(getBizModelBean().getNumber()));
        } else {
            // The relational path matches the two-argument data method.
            if (expression.contains("@ALL")) {
                expression = expression.replace("@ALL", "");
            }
            return RuleUtil.checkExpression(bizModelBean, expression, getContext().getModelId());
        }
    }

    /**
     * 将表达式分割为左右两部分
     *
     * @param expression
     * 表达式
     * @return 左右两部分表达式
     */
    protected String[] splitInTowPart(String expression, String splitSymbol) {
        // The symbol is a regular expression, and only the first match splits; for example,
        // "a=b=c" with "=" gives "a" and "b=c".
        String[] split = expression.split(splitSymbol, 2);
        // An expression without the symbol fails, and the message shows the required form.
        if (split.length != 2) {
            throw new RuleException(String.format(ResManager.loadKDString("表达式格式不正确，请检查输入参数是否满足要求，要求形式如：‘a%sb’。",
                    "AbstractRuleSaveDataService_1", "epm-epbs-business",new Object[0]),splitSymbol));
        }
        return split;
    }
}
