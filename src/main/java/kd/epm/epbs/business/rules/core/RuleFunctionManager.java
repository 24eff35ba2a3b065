/*
 * Implements the functions that rule scripts call while a rule runs, all working against one
 * shared ComputingContext. There are five groups of functions. Scope functions (include, exclude,
 * scope) build ScopeInfo filters, and runs writes expressions through a RuleSaveDataService; scope
 * and runs both keep the context's scope stack in step. Expression helpers (data, abs, mid, round)
 * mostly return rewritten formula text rather than values. Member functions (member, currmember,
 * memberlist, parent, memberAttr, ishierarchy) resolve ScriptMember objects from the model and
 * member caches. select and the like/in/morethan/lessthan builders serve relational data models,
 * and getRate reads exchange rates through a per-thread cache.
 */
package kd.epm.epbs.business.rules.core;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.Stack;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.olap.dataSources.DimensionFilterItem;
import kd.bos.orm.query.QFilter;
import kd.bos.script.ScriptFunction;
import kd.bos.script.annotations.KSMethod;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.business.log.trace.OlapTraceServiceHelper;
import kd.epm.epbs.business.relation.IRdQueryService;
import kd.epm.epbs.business.relation.RdServiceFactory;
import kd.epm.epbs.business.relation.model.RdQueryComInfo;
import kd.epm.epbs.business.relation.model.RdRow;
import kd.epm.epbs.business.rules.api.RuleFunction;
import kd.epm.epbs.business.rules.cache.ScriptCache;
import kd.epm.epbs.business.rules.enums.FieldConditionEnum;
import kd.epm.epbs.business.rules.enums.MemberRangeEnum;
import kd.epm.epbs.business.rules.enums.ScopeMemberTypeEnum;
import kd.epm.epbs.business.rules.exception.RuleException;
import kd.epm.epbs.business.rules.function.DimMember;
import kd.epm.epbs.business.rules.function.RelationDimensionFilterItem;
import kd.epm.epbs.business.rules.function.RelationScopeInfo;
import kd.epm.epbs.business.rules.function.ScopeInfo;
import kd.epm.epbs.business.rules.models.RelationDataSet;
import kd.epm.epbs.business.rules.support.AbstractSelectFunctionModel;
import kd.epm.epbs.business.rules.support.RuleSaveDataService;
import kd.epm.epbs.business.rules.support.RuleSaveDataServiceFactory;
import kd.epm.epbs.business.rules.support.RuleUtil;
import kd.epm.epbs.business.rules.support.SelectFunctionModelMultiple;
import kd.epm.epbs.business.rules.support.SelectFunctionModelSingle;
import kd.epm.epbs.business.rules.support.log.ScriptDebugLogInfoUtil;
import kd.epm.epbs.business.rules.support.vo.MemberParam;
import kd.epm.epbs.business.rules.support.vo.SaveDataParam;
import kd.epm.epbs.common.enums.RateTypeEnum;
import kd.epm.epbs.common.enums.RuleTypeEnum;
import kd.epm.epbs.common.enums.model.AggoprtEnum;
import kd.epm.epbs.common.enums.model.DimTypeEnum;
import kd.epm.epbs.common.enums.model.MemberStorageTypeEnum;
import kd.epm.epbs.common.model.bean.BaseBean;
import kd.epm.epbs.common.model.bean.BaseMemberBean;
import kd.epm.epbs.common.model.bean.BizModelBean;
import kd.epm.epbs.common.model.bean.DimensionBean;
import kd.epm.epbs.common.model.bean.MemberBean;
import kd.epm.epbs.common.model.bean.MemberPropBean;
import kd.epm.epbs.common.model.bean.PropBean;
import kd.epm.epbs.common.model.bean.ViewBean;
import kd.epm.epbs.common.model.cache.EpbsMemberCache;
import kd.epm.epbs.common.model.cache.EpbsMemberCacheHelper;
import kd.epm.epbs.common.model.cache.EpbsModelCache;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;
import kd.epm.epbs.common.model.cache.EpbsPropCache;
import kd.epm.epbs.common.model.cache.EpbsPropCacheHelper;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.Pair;
import kd.epm.epbs.common.util.QFBuilder;
import kd.epm.epbs.common.util.StringUtils;

import org.apache.commons.collections.comparators.BooleanComparator;

/**
 * description: 计算规则/脚本中的自定义函数 <br>
 */
public class RuleFunctionManager implements RuleFunction {
    private static final Log LOG = LogFactory.getLog(RuleFunctionManager.class);

    /**
     * Execution context shared by every function here: it supplies the model id, the runtime
     * business model, the execution-condition members and the scope stack that scope and runs push
     * to and pop from.
     */
    private final ComputingContext ctx;

    /**
     * Static, so one ScriptCache instance serves loadOrCache for every RuleFunctionManager in the
     * JVM, not just this context.
     */
    private static final ScriptCache cache = new ScriptCache();


    public RuleFunctionManager(ComputingContext ctx) {
        this.ctx = ctx;
    }

    @Override
    public ComputingContext getRulesEngineContext() {
        return this.ctx;
    }

    @KSMethod
    @Override
    public String log(Object args) {
        // A null argument is neither logged nor converted; the script simply gets back an empty
        // string.
        if (args == null) return "";
        // The same message is logged under three keys in turn: the business model id, the rule id
        // taken from the OLAP trace helper, and the domain id. A debug view keyed by any of them
        // can therefore find it.
        ScriptDebugLogInfoUtil.log(String.valueOf(ctx.getBizModelBean().getId()), args);
        long ruleId = OlapTraceServiceHelper.getRuleId();
        ScriptDebugLogInfoUtil.log(String.valueOf(ruleId), args);
        ScriptDebugLogInfoUtil.log(String.valueOf(ctx.getDomainId()), args);
        return args.toString();
    }

    /**
     * Builds an inclusive scope for one dimension. A ScopeInfo is used when the runtime business
     * model is multidimensional, and a RelationScopeInfo otherwise, so that field conditions can
     * be attached. Each DimMember becomes a MemberParam, and its expanded member numbers are
     * collected before a DimensionFilterItem is added.
     */
    @Override
    public ScopeInfo include(String dimNumber, DimMember[] dimMembers) {
        RuleUtil.checkHasModifiedGlobalScopeInfo(dimNumber, ctx.getCommonParam());
        // One set is shared across the whole loop, and the filter item at the end of each pass
        // copies it as it stands then. With members X then Y, the first item holds X's expansion
        // and the second holds X's and Y's together.
        Set<String> allMembers = new HashSet<>();
        boolean isMulti = ctx.isRuntimeBizModelMulti();
        final ScopeInfo scopeInfo;
        if (isMulti) scopeInfo = new ScopeInfo();
        else scopeInfo = new RelationScopeInfo();

        Arrays.stream(dimMembers).forEach(dimMember -> {
            MemberParam memberParam = new MemberParam(dimNumber, dimMember.getViewNumber(), dimMember.getMemberNumber(),
                    dimMember.getRange(), ctx.getModelId(), dimMember.getType());
            if (isMulti) {
                allMembers.addAll(RuleUtil.findAllMembers(memberParam));
            } else {
                findAllMembers(dimNumber, dimMember, memberParam, (RelationScopeInfo) scopeInfo, allMembers);
            }
            scopeInfo.getFilters().add(new DimensionFilterItem(memberParam.getDimNumber(), Lists.newArrayList(allMembers)));
        });
        return scopeInfo;
    }

    /**
     * For the relational scope, a DimMember whose type is FIELD becomes a field condition instead
     * of member numbers. Its member number holds the condition code and its range holds the
     * compared value. Any other type is expanded to member numbers, using the dimension id from
     * the model cache, and added to the shared set.
     */
    private void findAllMembers(String dimNumber, DimMember dimMember, MemberParam memberParam,
                                RelationScopeInfo scopeInfo, Set<String> allMembers) {
        if (ScopeMemberTypeEnum.FIELD.getType().equals(dimMember.getType())) {
            // 字段过滤（同数据模型中的一个，或，并且多个同时的）
            FieldConditionEnum fieldConditionEnum = FieldConditionEnum.getEnumFromCode(memberParam.getMemberNumber());
            String rangeNumber = memberParam.getRangeNumber();
            RelationDimensionFilterItem relationDimensionFilterItem;
            // Only an IN condition with a non-empty range is split on commas. For example, a range
            // of "a,b,c" becomes three values. Every other condition keeps the range as one
            // string, even if that string is empty.
            if (fieldConditionEnum == FieldConditionEnum.IN && StringUtils.isNotEmpty(rangeNumber)) {
                String[] values = rangeNumber.split(",");
                relationDimensionFilterItem = new RelationDimensionFilterItem(memberParam.getDimNumber(), fieldConditionEnum, values);
            } else {
                relationDimensionFilterItem = new RelationDimensionFilterItem(memberParam.getDimNumber(), fieldConditionEnum, rangeNumber);
            }
            scopeInfo.getRelationFilters().add(relationDimensionFilterItem);
        } else {
            // The dimension number is used as given here; a missing dimension would make
            // getDimension return null before getId is read.
            DimensionBean dimension = EpbsModelCacheHelper.get(ctx.getModelId()).getDimension(dimNumber);
            allMembers.addAll(RuleUtil.findAllMembers(memberParam, dimension.getId()));
        }
    }

    /**
     * Collects members exactly as include does, including the growing shared set. It then marks
     * the scope as not inclusive, so that merging in scope(ScopeInfo[]) treats it as a set to
     * subtract.
     */
    @Override
    public ScopeInfo exclude(String dimNumber, DimMember[] dimMembers) {
        RuleUtil.checkHasModifiedGlobalScopeInfo(dimNumber, ctx.getCommonParam());
        Set<String> allMembers = new HashSet<>();
        boolean isMulti = ctx.isRuntimeBizModelMulti();
        final ScopeInfo scopeInfo;
        if (isMulti) scopeInfo = new ScopeInfo();
        else scopeInfo = new RelationScopeInfo();
        Arrays.stream(dimMembers).forEach(dimMember -> {
            MemberParam memberParam = new MemberParam(dimNumber, dimMember.getViewNumber(), dimMember.getMemberNumber(),
                    dimMember.getRange(), ctx.getModelId(), dimMember.getType());
            if (isMulti) {
                allMembers.addAll(RuleUtil.findAllMembers(memberParam));
            } else {
                findAllMembers(dimNumber, dimMember, memberParam, (RelationScopeInfo) scopeInfo, allMembers);
            }
            scopeInfo.getFilters().add(new DimensionFilterItem(memberParam.getDimNumber(), Lists.newArrayList(allMembers)));
        });
        scopeInfo.setInclude(false);
        return scopeInfo;
    }

    /**
     * Only packages its four arguments for include or exclude; nothing is looked up or validated
     * until those functions expand it.
     */
    @KSMethod
    @Override
    public DimMember rangeMember(String viewNumber, String memberNumber, String range, String type) {
        return new DimMember(viewNumber, memberNumber, range, type);
    }

    /**
     * There are two forms. RUNS(scope, expr, ...) writes under a given scope, and RUNS(expr, ...)
     * writes under the current context. An empty call is rejected before anything else.
     */
    @KSMethod
    @Override
    public void runs(Object[] params) {
        if (params.length == 0) {
            throw new RuleException(ResManager.loadKDString("RUNS参数不允许为空。", "RuleFunctionManager_87", "epm-epbs-business"));
        }
        if (params[0] instanceof ScopeInfo) {
            // The skip check uses the business model taken from the scope and runs before the
            // argument count is checked. So RUNS(scope) with no expressions returns silently
            // whenever writing is skipped for that model.
            if (RuleUtil.skipWriteData(ctx,
                    RuleUtil.getBizModelFromScope((ScopeInfo) params[0]))) {
                return;
            }
            if (params.length < 2) {
                throw new RuleException(ResManager.loadKDString("RUNS参数不允许为空。", "RuleFunctionManager_87", "epm-epbs-business"));
            }
            Object expression = params[1];
            Object[] expressions;
            // If the second argument is itself an array, it is the whole expression list, and any
            // further arguments are ignored. For example, (scope, ["a","b"], "c") writes "a" and
            // "b". Otherwise every argument after the scope is copied, so (scope, "a", "b") writes
            // "a" and "b".
            if (expression.getClass().isArray()) {
                expressions = (Object[]) expression;
            } else {
                expressions = new Object[params.length - 1];
                System.arraycopy(params, 1, expressions, 0, params.length - 1);
            }
            runs((ScopeInfo) params[0], expressions);
        } else {
            if (RuleUtil.skipWriteData(ctx)) return;
            writeDataSource(params);
        }
    }


    /**
     * Pushes the scope so that code reading the scope stack during the write sees it, then pops it
     * so later writes go back to the enclosing scope. The pop is reached only when the write
     * returns normally.
     */
    private void runs(ScopeInfo scopeInfo, Object[] expressions) {
        ctx.getScopeStack().push(scopeInfo);
        writeDataSource(scopeInfo, expressions);
        ctx.getScopeStack().pop();
    }


    /**
     * Null expressions are dropped, and each remaining one is turned into a SaveDataParam from its
     * toString text. Any exception from saving, including a RuleException, is wrapped in a new
     * RuleException.
     */
    private void writeDataSource(Object[] expressions) {
        RuleSaveDataService ruleSaveDataService = RuleSaveDataServiceFactory.getRuleSaveDataService(ctx);
        List<SaveDataParam> saveDataParams = Arrays.stream(expressions).filter(Objects::nonNull).map(expression -> new SaveDataParam(expression.toString()))
                .collect(Collectors.toList());
        try {
            ruleSaveDataService.saveData(saveDataParams);
        } catch (Exception e) {
            throw new RuleException(e);
        }
    }


    /**
     * Same as the unscoped write, except that the save service is obtained for the business model
     * that the scope refers to rather than the context's own model.
     */
    private void writeDataSource(ScopeInfo scopeInfo, Object[] expressions) {
        RuleSaveDataService ruleSaveDataService = RuleSaveDataServiceFactory.getRuleSaveDataService(ctx,
                RuleUtil.getBizModelFromScope(scopeInfo));
        List<SaveDataParam> saveDataParams = Arrays.stream(expressions).filter(Objects::nonNull).map(expression -> new SaveDataParam(expression.toString()))
                .collect(Collectors.toList());
        try {
            ruleSaveDataService.saveData(saveDataParams);
        } catch (Exception e) {
            throw new RuleException(e);
        }
    }

    private String data(String bizModelNumber, String expression) {
        BizModelBean bizModelBean = getBizModelBeanByBizModelNumber(bizModelNumber);
        if (bizModelBean.isMultiModel()) {
            expression = RuleUtil.checkExpression(bizModelBean, expression, ctx.getModelId());
            String scopeBizNumber = RuleUtil.getBizModelFromScope(ctx.getRuntimeScope()).getNumber();
            // The final flag to cubeFunction is true when the runtime scope names no business
            // model or names this same one. It is false when DATA reads from a different model
            // than the one the scope is writing.
            return RuleUtil.cubeFunction(bizModelBean.getCube(), expression,
                    StringUtils.isEmpty(scopeBizNumber) || bizModelNumber.equals(scopeBizNumber));
        } else {
            if (expression.contains("@ALL")) {
                expression = expression.replace("@ALL", "");
            }
            return RuleUtil.checkExpression(bizModelBean, expression, ctx.getModelId());
        }
    }

    private String data(String expression) {
        expression = org.apache.commons.lang3.StringUtils.replaceIgnoreCase(expression, "@ALL", "");
        expression = RuleUtil.checkExpression(ctx.getBizModelBean(), expression, ctx.getModelId());
        return expression;
    }

    /**
     * Looks the business model up by number in the model cache for the given model id. It throws a
     * RuleException carrying the caller's message instead of returning null.
     */
    protected BizModelBean getBizModelBeanInDgetFunction(Long modelId, String bizModelNumber, String notFoundMessage) {
        BizModelBean bizModelByNum = EpbsModelCacheHelper.get(modelId).getBizModelByNum(bizModelNumber);
        if (bizModelByNum == null) {
            throw new RuleException(notFoundMessage);
        }
        return bizModelByNum;
    }

    /**
     * Builds the localized "business model %s does not exist" message with the number filled in,
     * then delegates the lookup.
     */
    protected BizModelBean getBizModelBeanByBizModelNumber(String bizModelNumber) {
        return getBizModelBeanInDgetFunction(ctx.getModelId(), bizModelNumber, String.format(ResManager.loadKDString("函数指定的数据模型%s不存在。", "RuleFunctionManager_13", "epm-epbs-business"), bizModelNumber));
    }

    /**
     * Dispatches on the argument shapes. A leading String is a business model number, and the rest
     * are merged into a new scope for it. An array whose runtime type is ScopeInfo[] merges all
     * the scopes. A leading ScopeInfo absorbs the rest. Any other first argument yields null.
     */
    @KSMethod
    @Override
    public ScopeInfo scope(Object[] params) {
        if (params[0] instanceof String) {
            Object[] scopeInfos = new Object[params.length - 1];
            System.arraycopy(params, 1, scopeInfos, 0, params.length - 1);
            return scope((String) params[0], scopeInfos);
        } else if (params instanceof ScopeInfo[]) {
            return scope((ScopeInfo[]) params);
        } else if (params[0] instanceof ScopeInfo) {
            Object[] scopeInfos = new Object[params.length - 1];
            System.arraycopy(params, 1, scopeInfos, 0, params.length - 1);
            return scope((ScopeInfo) params[0], scopeInfos);
        }
        return null;
    }

    /**
     * 合并全局过滤条件（scope）
     * 1.inClude=true，对应union
     * 2.inClude=false对应except
     * 重点：inClude=true必须在false之前
     * eg: INCLUDE=true维度1@A   INCLUDE=false维度2@B
     */
    private ScopeInfo scope(ScopeInfo[] params) {
        ScopeInfo newScopeInfo = new ScopeInfo();
        BizModelBean bizModelBean = ctx.getBizModelBean();
        newScopeInfo.setModelId(ctx.getModelId());
        newScopeInfo.setBizmodelId(bizModelBean.getId());
        // Arrays.asList is backed by the caller's array, so sorting reorders params in place. The
        // true-first comparator puts every include scope ahead of every exclude scope, which the
        // merge rule in the Javadoc requires.
        List<ScopeInfo> scopeInfos = Arrays.asList(params);
        scopeInfos.sort((s1, s2) -> BooleanComparator.getTrueFirstComparator()
                .compare(s1.isInclude(), s2.isInclude()));
        ScopeInfo scope;
        if (ctx.isRuntimeBizModelMulti()) {
            scope = newScopeInfo.scope(scopeInfos);
        } else {
            // For a relational runtime model, the scopes are merged into a fresh
            // RelationScopeInfo. That instance itself is pushed and returned, whatever its scope
            // call returns.
            scope = new RelationScopeInfo();
            scope.setModelId(ctx.getModelId());
            scope.setBizmodelId(ctx.getBizModelBean().getId());
            scope.scope(scopeInfos);
        }
        // The merged scope replaces the top of the stack instead of being stacked above it. An
        // empty stack simply receives the new scope, and a null result leaves the stack one entry
        // shorter.
        Stack<ScopeInfo> scopeStack = ctx.getScopeStack();
        if (!scopeStack.isEmpty()) {
            scopeStack.pop();
        }
        if (scope != null) {
            scopeStack.push(scope);
        }
        return scope;
    }


    /**
     * Chooses a ScopeInfo only for models that are multidimensional and not external, and a
     * RelationScopeInfo for all others. It also stamps the model and business model ids before the
     * arguments are merged in.
     */
    private ScopeInfo scope(String bizmodelNumber, Object... scopeInfo) {
        BizModelBean bizModelBean = getBizModelBeanByBizModelNumber(bizmodelNumber);
        ScopeInfo scope;
        if (bizModelBean.isMultiAndNotExtModel()) {
            scope = new ScopeInfo();
        } else {
            scope = new RelationScopeInfo();
        }
        scope.setModelId(ctx.getModelId());
        scope.setBizmodelId(bizModelBean.getId());
        return scope(scope, scopeInfo);
    }

    /**
     * Merges the extra arguments into the given scope, then swaps out the stack's top entry. The
     * old top is popped for every rule type, but the new scope is pushed only when the rule is not
     * a SCRIPT rule. So in script rules, each scope call shrinks the stack by one.
     */
    private ScopeInfo scope(ScopeInfo scope, Object... scopeInfo) {
        scope = scope.scope(scopeInfo);
        Stack<ScopeInfo> scopeStack = ctx.getScopeStack();
        if (!scopeStack.isEmpty()) {
            scopeStack.pop();
        }
        if (scope != null &&
                ctx.getRule().getRuleType() != RuleTypeEnum.SCRIPT) {
            scopeStack.push(scope);
        }
        return scope;
    }

    /**
     * With no arguments this returns true. Once the result turns false, the && stops evaluating
     * later elements, so a null after a false is never unboxed. A null before any false raises a
     * NullPointerException.
     */
    @KSMethod
    @Override
    public boolean and(Boolean... condition) {
        boolean result = true;
        for (Boolean one : condition) {
            result = result && one;
        }
        return result;
    }

    /**
     * With no arguments this returns false. Once the result turns true, later elements are
     * skipped, so a null is unboxed only while every earlier element is false.
     */
    @KSMethod
    @Override
    public boolean or(Boolean... condition) {
        boolean result = false;
        for (Boolean one : condition) {
            result = result || one;
        }
        return result;
    }

    /**
     * Returns formula text rather than a number. Arguments are concatenated with no separator, so
     * ("a", "b") gives "abs(ab)"; any commas in the parsed source are not restored.
     */
    @Override
    public String abs(Object... objects) {
        if (objects.length < 1) {
            throw new KDBizException(ResManager.loadKDString("ABS函数必须传入参数。", "RuleFunctionManager_14", "epm-epbs-business"));
        }
        StringBuilder paramBuilder = new StringBuilder();
        for (Object object : objects) {
            paramBuilder.append(object);
        }
        return String.format("abs(%s)", paramBuilder);
    }

    /**
     * Takes text, a 1-based start and a length, like spreadsheet MID. For example, ("ABCDEF", 2,
     * 3) gives "BCD", and a length past the end is cut at the text's end.
     */
    @Override
    public String mid(Object... paramMap) {
        if (paramMap.length != 3) {
            throw new KDBizException(ResManager.loadKDString("MID函数只能传入三个参数。", "RuleFunctionManager_15", "epm-epbs-business"));
        }
        try {
            String text = paramMap[0].toString();
            int cutPos = Integer.parseInt(paramMap[1].toString());
            int cutLength = Integer.parseInt(paramMap[2].toString());
            if (cutPos < 1) {
                throw new KDBizException(ResManager.loadKDString("截取位置应大于1。", "RuleFunctionManager_16", "epm-epbs-business"));
            }
            if (cutLength < 0) {
                throw new KDBizException(ResManager.loadKDString("截取长度不能小于0。", "RuleFunctionManager_17", "epm-epbs-business"));
            }
            // A start beyond the last character gives an empty string rather than an error. For
            // example, a start of 7 on "ABCDEF" returns "".
            if (cutPos > text.length()) {
                return "";
            }
            // The validation exceptions and any parse failure thrown inside the try block are all
            // caught below and rethrown wrapped in a RuleException.
            int beginIndex = cutPos - 1;
            return text.substring(beginIndex, Math.min(text.length(), beginIndex + cutLength));
        } catch (Exception e) {
            throw new RuleException(e);
        }
    }

    /**
     * The last argument is always the scale. When there are more than two arguments, every
     * argument before the last is treated as a fragment of the first parameter, since a data or
     * dimension function inside it contained commas.
     */
    @Override
    public Object round(Object... objects) {
        if (objects.length < 2) {
            throw new RuleException(String.format(ResManager.loadKDString("round函数需要2个参数，但当前设置仅提供了%d个。", "RuleFunctionManager_18", "epm-epbs-business"), objects.length));
        }
        StringBuilder firstParamBuilder = new StringBuilder();
        boolean hasFactor = false;
        // 如果长度大于2，证明第一个参数中有逗号，可能是数据函数或维度函数
        if (objects.length > 2) {
            // Fragments are appended with no separator between them, and hasFactor records whether
            // any fragment begins with "cube(" or "v(".
            for (int i = 0; i < objects.length - 1; i++) {
                firstParamBuilder.append(objects[i]);
                if (!hasFactor && (objects[i].toString().startsWith("cube(")
                        || objects[i].toString().startsWith("v("))) {
                    hasFactor = true;
                }
            }
        } else {
            firstParamBuilder.append(objects[0].toString());
        }
        String firstParam = firstParamBuilder.toString();
        if (StringUtils.isEmpty(firstParam)) {
            throw new RuleException(ResManager.loadKDString("round函数的第1个参数不能为空。", "RuleFunctionManager_19", "epm-epbs-business"));
        }
        int scale;
        try {
            scale = Integer.parseInt(objects[objects.length - 1].toString());
        } catch (Exception e) {
            throw new RuleException(ResManager.loadKDString("round函数的第2个参数必须是整数。", "RuleFunctionManager_20", "epm-epbs-business"));
        }

        // A numeric first argument is rounded at once with HALF_UP; for example, (2.345, 2) gives
        // 2.35. Only objects[0] is used on this path, even when there were more than two
        // arguments.
        if (objects[0] instanceof Number) {
            return new BigDecimal(objects[0].toString()).setScale(scale, RoundingMode.HALF_UP);
        }

        // Non-numeric input is returned as formula text, for example "round(cube(x),2)", so that
        // evaluation happens later.
        return String.format("round(%s,%s)", firstParam, objects[objects.length - 1]);
    }

    /**
     * 结束标示
     */
    @KSMethod
    @Override
    public String end(Object[] params) {
        // The parameters are ignored; the constant marks the end of a script block for whatever
        // reads the result.
        return "end";
    }


    /**
     * Builds a LIKE field condition for a relational scope. Both the field and the pattern are
     * converted with toString, so a null argument fails before the item is built.
     */
    @Override
    public RelationDimensionFilterItem like(Object... params) {
        if (params.length != 2) {
            throw new RuleException(ResManager.loadKDString("函数必须指定两个参数", "RuleFunctionManager_21", "epm-epbs-business"));
        }
        String field = params[0].toString();
        String pattern = params[1].toString();
        return new RelationDimensionFilterItem(field, FieldConditionEnum.LIKE, pattern);
    }

    /**
     * Unlike the other condition builders, the value is passed through as an object, so an array
     * of values reaches RelationDimensionFilterItem unchanged.
     */
    @Override
    public RelationDimensionFilterItem in(Object... params) {
        if (params.length != 2) {
            throw new RuleException(ResManager.loadKDString("函数必须指定两个参数", "RuleFunctionManager_21", "epm-epbs-business"));
        }
        String field = params[0].toString();
        Object pattern = params[1];
        return new RelationDimensionFilterItem(field, FieldConditionEnum.IN, pattern);
    }

    /**
     * Builds a MORETHAN field condition from the field and the value's string form.
     */
    @Override
    public RelationDimensionFilterItem morethan(Object... params) {
        if (params.length != 2) {
            throw new RuleException(ResManager.loadKDString("函数必须指定两个参数", "RuleFunctionManager_21", "epm-epbs-business"));
        }
        String field = params[0].toString();
        String pattern = params[1].toString();
        return new RelationDimensionFilterItem(field, FieldConditionEnum.MORETHAN, pattern);
    }

    /**
     * Builds a LESSTHAN field condition from the field and the value's string form.
     */
    @Override
    public RelationDimensionFilterItem lessthan(Object... params) {
        if (params.length != 2) {
            throw new RuleException(ResManager.loadKDString("函数必须指定两个参数", "RuleFunctionManager_21", "epm-epbs-business"));
        }
        String field = params[0].toString();
        String pattern = params[1].toString();
        return new RelationDimensionFilterItem(field, FieldConditionEnum.LESSTHAN, pattern);
    }

    /**
     * Two arguments mean (dimension, member or members) on the dimension's default view. Three
     * arguments mean (dimension, view, member or members). A String[] in the last position returns
     * a list, and a single String returns one ScriptMember.
     */
    @Override
    public Object member(Object[] params) {
        if (params.length == 2) {
            if (params[1] instanceof String[]) {
                return member((String) params[0], ((String[]) params[1]));
            } else if (params[1] instanceof String) {
                return member((String) params[0], (String) params[1]);
            } else {
                throw new RuleException(String.format(ResManager.loadKDString("D_%s函数参数格式不正确。", "RuleFunctionManager_22", "epm-epbs-business"), params[0]));
            }
        } else if (params.length == 3) {
            if (params[2] instanceof String[]) {
                return member((String) params[0], (String) params[1], (String[]) params[2]);
            } else if (params[2] instanceof String) {
                return member((String) params[0], (String) params[1], (String) params[2]);
            } else {
                throw new RuleException(String.format(ResManager.loadKDString("D_%s函数参数格式不正确。", "RuleFunctionManager_22", "epm-epbs-business"), params[0]));
            }
        } else {
            throw new RuleException(String.format(ResManager.loadKDString("D_%s函数参数个数不正确，只允许指定一个或两个参数。", "RuleFunctionManager_23", "epm-epbs-business"), params[0]));
        }
    }

    /**
     * Resolves the dimension's default view from the model cache and delegates to the
     * three-argument lookup with that view number.
     */
    private ScriptMember member(String dimNumber, String memberNumber) {
        EpbsModelCache epbsModelCache = EpbsModelCacheHelper.get(ctx.getModelId());
        String realDimNumber = getRealDimNumber(dimNumber, epbsModelCache);
        return member(dimNumber, epbsModelCache.getDefaultView(realDimNumber).getNumber(), memberNumber);
    }

    /**
     * The view is found through the full dimension number, and a missing view raises a
     * RuleException. The member is then looked up in the member cache by view id and number. The
     * returned ScriptMember keeps the caller's view number and the full dimension number.
     */
    private ScriptMember member(String dimNumber, String viewNumber, String memberNumber) {
        EpbsModelCache epbsModelCache = EpbsModelCacheHelper.get(ctx.getModelId());
        String realDimNumber = getRealDimNumber(dimNumber, epbsModelCache);
        ViewBean viewBean = RuleUtil.checkAndThrowEx(() -> epbsModelCache.getView(realDimNumber, viewNumber),
                new RuleException(String.format(ResManager.loadKDString("D_%1$s函数指定的视图编码“%2$s”不存在。", "RuleFunctionManager_24", "epm-epbs-business"), dimNumber, viewNumber)));
        long dimensionId = viewBean.getDimensionId();
        long viewId = viewBean.getId();
        //noinspection ConstantConditions
        MemberBean member = EpbsMemberCacheHelper.get(epbsModelCache.getModel().getId(), dimensionId)
                .getMember(viewId, memberNumber);
        // An unknown member number raises an error that names the dimension as the script wrote
        // it, together with the view and member numbers.
        if (member == null) {
            throw new RuleException(String.format(ResManager.loadKDString("D_%1$s函数视图编码“%2$s”下，指定的成员编码“%3$s”不存在。", "RuleFunctionManager_25", "epm-epbs-business"), dimNumber, viewNumber, memberNumber));
        }
        long memberId = member.getId();
        return ScriptMember.create(viewNumber, memberNumber, ScriptDimension.create(realDimNumber, ctx), memberId);
    }

    /**
     * Maps a short dimension code to the full dimension number through the model cache. A code
     * with no mapping, or an empty mapped value, passes through unchanged.
     */
    private static String getRealDimNumber(String dimNumber, EpbsModelCache epbsModelCache) {
        String wholeDimNumber = epbsModelCache.getShortDimNum2DimNum().get(dimNumber);
        if (StringUtils.isEmpty(wholeDimNumber)) {
            wholeDimNumber = dimNumber;
        }
        return wholeDimNumber;
    }

    /**
     * Same default-view resolution as the single-member form, then delegates to the list lookup.
     */
    private List<ScriptMember> member(String dimNumber, String[] memberNumber) {
        EpbsModelCache epbsModelCache = EpbsModelCacheHelper.get(ctx.getModelId());
        String realDimNumber = getRealDimNumber(dimNumber, epbsModelCache);
        return member(dimNumber, EpbsModelCacheHelper.get(ctx.getModelId().longValue()).getDefaultView(realDimNumber).getNumber(), memberNumber);
    }


    /**
     * Fetches every requested member of the view in one cache call and accepts the result only if
     * the count matches the request.
     */
    private List<ScriptMember> member(String dimNumber, String viewNumber, String[] memberNumbers) {
        EpbsModelCache epbsModelCache = EpbsModelCacheHelper.get(ctx.getModelId());
        String realDimNumber = getRealDimNumber(dimNumber, epbsModelCache);
        ViewBean viewBean = RuleUtil.checkAndThrowEx(() -> epbsModelCache.getView(realDimNumber, viewNumber),
                new RuleException(String.format(ResManager.loadKDString("D_%1$s函数指定的视图编码“%2$s”不存在。", "RuleFunctionManager_24", "epm-epbs-business"), dimNumber, viewNumber)));
        long dimensionId = viewBean.getDimensionId();
        long viewId = viewBean.getId();
        List<ScriptMember> scriptMembers = new ArrayList<>();
        List<MemberBean> memberBeans =
                EpbsMemberCacheHelper.get(epbsModelCache.getModel().getId(), dimensionId).getMembers(viewId,
                        Arrays.asList(memberNumbers));

        // When every number was found, members are created in the order the cache returned them,
        // which may differ from the order requested.
        if (memberBeans.size() == memberNumbers.length) {
            for (MemberBean memberBean : memberBeans) {
                scriptMembers.add(ScriptMember.create(viewNumber, memberBean.getNumber(),
                        ScriptDimension.create(realDimNumber, ctx), memberBean.getId()));
            }
            return scriptMembers;
        }

        // On a shortfall, the missing numbers are the requested ones minus those found. They are
        // joined with commas into a single error.
        List<String> memberBeanNumbers = memberBeans.stream().map(BaseBean::getNumber).collect(Collectors.toList());
        Collection<String> notExistMembers = CollectionUtils.subtract(Arrays.asList(memberNumbers),
                memberBeanNumbers);
        throw new RuleException(String.format(ResManager.loadKDString("D_%1$s函数视图编码“%2$s”下，指定的成员编码“%3$s”不存在。", "RuleFunctionManager_25", "epm-epbs-business"), dimNumber, viewNumber, String.join(",", notExistMembers)));
    }

    /**
     * Unlike log, debug output is recorded only under the current rule id, and nothing is
     * returned.
     */
    @Override
    public void debug(Object arg) {
        long ruleId = OlapTraceServiceHelper.getRuleId();
        ScriptDebugLogInfoUtil.debug(String.valueOf(ruleId), arg);
    }

    /**
     * Returns the member that the current execution condition holds for a dimension. A short
     * dimension code is first mapped to its full number. An optional second argument is an integer
     * offset resolved by RuleUtil.getMemberBean.
     */
    @Override
    public ScriptMember currmember(Object[] params) {
        if (params.length != 2 && params.length != 1) {
            throw new RuleException(ResManager.loadKDString("CURRMEMBER函数只允许指定一个或两个参数。", "RuleFunctionManager_26", "epm-epbs-business"));
        }

        Long modelId = ctx.getModelId();
        BizRuleExecParam.BizRuleExecCommonParam commonParam = ctx.getCommonParam();
        EpbsModelCache epbsModelCache = EpbsModelCacheHelper.get(modelId);
        // 先获取维度的全编码
        Map<String, String> shortDimNum2DimNum = epbsModelCache.getShortDimNum2DimNum();
        String wholeDimNumber = shortDimNum2DimNum.get(String.valueOf(params[0]));
        String dimNumber = wholeDimNumber == null ? String.valueOf(params[0]) : wholeDimNumber;

        // 获取当前维度成员情况
        if (commonParam == null || commonParam.getDimMemberPair(dimNumber) == null) {
            throw new RuleException(String.format(ResManager.loadKDString("CURRMEMBER函数无法获取“%s”维度的成员，当前规则的执行条件中不存在指定的维度。", "RuleFunctionManager_27", "epm-epbs-business"), dimNumber));
        }

        // The pair's first element is the member id, which is looked up in the member cache for
        // the dimension.
        Pair<Long, String> dimMemberPair = commonParam.getDimMemberPair(dimNumber);
        EpbsMemberCache epbsMemberCache = EpbsMemberCacheHelper.get(modelId, dimNumber);
        MemberBean member = epbsMemberCache.getMember(dimMemberPair.p1);
        // The view number is taken from the condition's member before any offset is applied. An
        // offset member is therefore reported with that original view number.
        String viewNumber = epbsModelCache.getViewById(member.getViewId()).getNumber();
        // A non-integer offset surfaces as NumberFormatException from the helper, and this is
        // turned into a readable RuleException.
        if (params.length == 2) {
            String offset = String.valueOf(params[1]);
            try {
                member = RuleUtil.getMemberBean(offset, epbsModelCache, dimNumber, member, epbsMemberCache);
            } catch (NumberFormatException e) {
                throw new RuleException(ResManager.loadKDString("CURRMEMBER函数的偏移量参数只能是整数。", "RuleFunctionManager_29", "epm-epbs-business"));
            }
        }
        return ScriptMember.create(viewNumber, member.getNumber(), ScriptDimension.create(dimNumber, ctx), member.getId());
    }

    /**
     * Accepts either (member, range type) or (member, range type, property code, method, values).
     * The first argument must already be a ScriptMember, and the five-argument form needs a
     * String[] as the fifth.
     */
    @KSMethod
    @Override
    public List<ScriptMember> memberlist(Object[] params) {
        if (params == null || (params.length != 2 && params.length != 5)) {
            throw new RuleException(ResManager.loadKDString("MEMBERLIST函数的参数数量不正确，请检查输入参数数据是否满足要求。", "RuleFunctionManager_31", "epm-epbs-business"));
        }
        if (!(params[0] instanceof ScriptMember)) {
            throw new RuleException(ResManager.loadKDString("MEMBERLIST函数第一个参数必须是维度成员对象。", "RuleFunctionManager_32", "epm-epbs-business"));
        }
        if (params.length == 2) {
            return memberList((ScriptMember) params[0], (String) params[1]);
        } else {
            // The second to fourth arguments are cast straight to String, so a non-String there
            // fails with ClassCastException rather than a RuleException.
            if (!(params[4] instanceof String[])) {
                throw new RuleException(ResManager.loadKDString("MEMBERLIST函数第五个参数必须是数组。", "RuleFunctionManager_33", "epm-epbs-business"));
            }
            return memberList((ScriptMember) params[0],
                    (String) params[1], (String) params[2],
                    (String) params[3], (String[]) params[4]);
        }
    }

    /**
     * Expands the range first, then validates the property code and the method, then keeps only
     * those members that have a value for that property matching one of the filter values.
     */
    private List<ScriptMember> memberList(ScriptMember member, String type, String attrCode, String method, String[] filterValues) {
        List<ScriptMember> scriptMembers = memberList(member, type);
        EpbsPropCache epbsPropCache = EpbsPropCacheHelper.get(ctx.getModelId(), member.getDimension().getNumber());
        PropBean prop = epbsPropCache.getProp(attrCode);
        if (prop == null) {
            throw new RuleException(ResManager.loadKDString("MEMBERLIST函数指定的成员属性编码不存在。", "RuleFunctionManager_34", "epm-epbs-business"));
        }
        if (!"IN".equals(method) && !"LIKE".equals(method)) {
            throw new RuleException(ResManager.loadKDString("MEMBERLIST函数指定的成员属性判断方式不存在，仅支持：'IN'，包含；'LIKE'，模糊匹配。", "RuleFunctionManager_35", "epm-epbs-business"));
        }

        // A member with no property map at all is dropped. Otherwise it stays if any of its
        // property entries matches; ifMatch ignores entries for other properties.
        return scriptMembers.stream().filter(scriptMember -> {
            Map<String, MemberPropBean> memberPropMap = epbsPropCache.getMemberPropMap(scriptMember.getId());
            if (memberPropMap == null) return false;
            else {
                return memberPropMap.values().stream()
                        .anyMatch(memberPropBean -> ifMatch(memberPropBean, prop, method, filterValues));
            }
        }).collect(Collectors.toList());
    }


    /**
     * Compares only the entry whose property id equals the requested property. Matching uses the
     * property value's number, not its name.
     */
    private boolean ifMatch(MemberPropBean memberPropBean, PropBean prop, String method, String[] filterValues) {
        boolean sameProp = prop.getId().equals(memberPropBean.getPropBean().getId());
        if (!sameProp) return false;

        // IN is exact, case-sensitive equality against any of the filter values.
        if ("IN".equals(method)) {
            return Arrays.stream(filterValues).anyMatch(filterValue -> {
                return getMemberPropNumber(memberPropBean).equals(filterValue);
            });
        }

        if ("LIKE".equals(method)) {

            // LIKE treats "%" only at the ends of a value. For example, "%ab%" means contains
            // "ab", "%ab" means ends with "ab" and "ab%" means starts with "ab". A value without
            // "%" is also matched as contains.
            return Arrays.stream(filterValues).anyMatch(filterValue -> {
                if (filterValue.startsWith("%") && filterValue.endsWith("%")) {
                    String content = filterValue.substring(1, filterValue.length() - 1);
                    return getMemberPropNumber(memberPropBean).contains(content);
                } else if (filterValue.startsWith("%")) {
                    String content = filterValue.substring(1);
                    return getMemberPropNumber(memberPropBean).endsWith(content);
                } else if (filterValue.endsWith("%")) {
                    String content = filterValue.substring(0, filterValue.length() - 1);
                    return getMemberPropNumber(memberPropBean).startsWith(content);
                } else {
                    return getMemberPropNumber(memberPropBean).contains(filterValue);
                }
            });
        }

        return false;
    }

    /**
     * Single point where a property value is turned into the text that MEMBERATTR and MEMBERLIST
     * compare and return.
     */
    private String getMemberPropNumber(MemberPropBean memberPropBean) {

        return memberPropBean.getPropValueNumber();
    }


    /**
     * The range type must be the exact name of a MemberRangeEnum constant, case included, or a
     * RuleException lists the supported codes. The enum computes the related members from the
     * starting member.
     */
    private List<ScriptMember> memberList(ScriptMember member, String type) {
        MemberRangeEnum memberRangeEnum;
        try {
            memberRangeEnum = MemberRangeEnum.valueOf(type);
        } catch (IllegalArgumentException e) {
            throw new RuleException(ResManager.loadKDString("MEMBERLIST函数指定的层级类型不存在，仅支持：'B'，仅明细；'C'，直接下级；'D'，所有下级；'H'，所有下级含自己。", "RuleFunctionManager_36", "epm-epbs-business"));
        }
        // Each resulting member is rebuilt with its own view number and the dimension that owns
        // that view, found through the model cache. These may differ from the starting member's.
        List<MemberBean> memberBeans = memberRangeEnum.memberList(member.getMemberBean());
        return memberBeans.stream().map(memberBean -> {
            EpbsModelCache epbsModelCache = EpbsModelCacheHelper.get(ctx.getModelId());
            ViewBean viewBean = epbsModelCache.getViewById(memberBean.getViewId());
            String dimNumber = epbsModelCache.getDimensionById(viewBean.getDimensionId()).getNumber();
            return ScriptMember.create(viewBean.getNumber(),
                    memberBean.getNumber(),
                    ScriptDimension.create(dimNumber, ctx),
                    memberBean.getId());
        }).collect(Collectors.toList());
    }

    /**
     * Same expansion as memberList but collected into a set. ishierarchy relies on it for
     * membership tests, which depend on ScriptMember equality.
     */
    private Set<ScriptMember> memberSet(ScriptMember member, String type) {
        MemberRangeEnum memberRangeEnum;
        try {
            memberRangeEnum = MemberRangeEnum.valueOf(type);
        } catch (IllegalArgumentException e) {
            throw new RuleException(ResManager.loadKDString("MEMBERLIST函数指定的层级类型不存在，仅支持：'B'，仅明细；'C'，直接下级；'D'，所有下级；'H'，所有下级含自己。", "RuleFunctionManager_36", "epm-epbs-business"));
        }
        List<MemberBean> memberBeans = memberRangeEnum.memberList(member.getMemberBean());
        return memberBeans.stream().map(memberBean -> {
            EpbsModelCache epbsModelCache = EpbsModelCacheHelper.get(ctx.getModelId());
            ViewBean viewBean = epbsModelCache.getViewById(memberBean.getViewId());
            String dimNumber = epbsModelCache.getDimensionById(viewBean.getDimensionId()).getNumber();
            return ScriptMember.create(viewBean.getNumber(),
                    memberBean.getNumber(),
                    ScriptDimension.create(dimNumber, ctx),
                    memberBean.getId());
        }).collect(Collectors.toSet());
    }

    /**
     * One argument rewrites an expression against the current business model; two arguments name
     * the business model first.
     */
    @Override
    public String data(Object[] params) {
        if (params.length == 1) {
            return data(params[0].toString());
        } else if (params.length == 2) {
            return data(params[0].toString(), params[1].toString());
        } else {
            throw new RuleException(ResManager.loadKDString("函数参数个数不正确，只允许指定一个或两个参数。", "RuleFunctionManager_11", "epm-epbs-business"));
        }
    }

    /**
     * Requires exactly a member and an attribute name. The member is checked before the attribute
     * name is converted to text.
     */
    @Override
    public Object memberAttr(Object[] params) {
        if (params.length != 2) {
            throw new RuleException(ResManager.loadKDString("函数参数个数不正确，只允许指定两个参数。", "RuleFunctionManager_37", "epm-epbs-business"));
        }
        validMember(params[0], "MEMBERATTR");
        return memberAttr((ScriptMember) params[0], params[1].toString());
    }

    /**
     * Rejects anything that is not a ScriptMember, including null, with an error naming the
     * calling function.
     */
    private static void validMember(Object param, String functionName) {
        if (!(param instanceof ScriptMember)) {
            throw new RuleException(String.format(ResManager.loadKDString("%s函数指定的维度成员不存在。", "RuleFunctionManager_38", "epm-epbs-business"), functionName));
        }
    }

    /**
     * Built-in attribute names are matched case-sensitively before custom properties are tried. A
     * custom property with the same name as a built-in is therefore never reached through this
     * function.
     */
    private Object memberAttr(ScriptMember scriptMember, String attrName) {
        MemberBean memberBean = scriptMember.getMemberBean();
        BaseMemberBean baseMemberBean = memberBean.getBaseMemberBean();
        switch (attrName) {
            case "code":
                return memberBean.getNumber();
            case "name":
                return memberBean.getName().getLocaleValue();
            case "shortName":
                return baseMemberBean.getShortName();
            // The aggregation operator is mapped to a one-character symbol: "+" for add, "-" for
            // subtract and "~" for skip. Any other value gives an empty string.
            case "aggOrpt":
                AggoprtEnum aggport = AggoprtEnum.getAggport(memberBean.getAggoprt());
                if (aggport == AggoprtEnum.ADD) {
                    return "+";
                } else if (aggport == AggoprtEnum.SUB) {
                    return "-";
                } else if (aggport == AggoprtEnum.SKIP) {
                    return "~";
                }
                return "";
            // Storage type is mapped to a letter: "L" for label, "S" for stored and "D" for
            // dynamic calculation. Any other value gives an empty string.
            case "storageType":
                MemberStorageTypeEnum storageTypeEnum = MemberStorageTypeEnum.get(memberBean.getStorageType());
                if (storageTypeEnum == MemberStorageTypeEnum.LABEL) {
                    return "L";
                } else if (storageTypeEnum == MemberStorageTypeEnum.STORED) {
                    return "S";
                } else if (storageTypeEnum == MemberStorageTypeEnum.DYNAMIC_CALC) {
                    return "D";
                }
                return "";
            // Description is not cached. Each call queries the base member entity by id, and a
            // missing row gives an empty string.
            case "description":
                DynamicObject dynamicObject = QueryServiceHelper.queryOne(baseMemberBean.getMemberCache()
                                .getDimTypeBean().getBaseMemberModel(), "description",
                        new QFilter[]{new QFilter("id", "=", baseMemberBean.getId())});
                if (Objects.nonNull(dynamicObject)) {
                    return dynamicObject.getString("description");
                }
                return "";
            // Returns the number of the member's default currency, or an empty string when none is
            // set.
            case "DC":
                MemberBean defCurrencyBean = memberBean.getDefCurrencyBean();
                if (defCurrencyBean == null) {
                    return "";
                }
                return defCurrencyBean.getNumber();
            // Any other name must be a property of the member's dimension or a RuleException is
            // raised. A member without a value for that property returns null rather than an empty
            // string.
            default:
                PropBean prop = scriptMember.getDimension().getPropBean().getProp(attrName);
                if (prop == null) {
                    throw new RuleException(String.format(ResManager.loadKDString("MEMBERATTR函数指定的维度成员属性“%s”不存在。", "RuleFunctionManager_39", "epm-epbs-business"), attrName));
                }
                MemberPropBean memberProp = scriptMember.getDimension().getPropBean().getMemberProp(scriptMember.getId(), prop.getNumber());
                if (memberProp == null) {
                    return null;
                }
                return getMemberPropNumber(memberProp);
        }
    }

    /**
     * Two arguments are only valid as (member, "B"), which asks whether the member is a leaf.
     * Three arguments ask whether the first member belongs to the range the third argument gives
     * for the second member.
     */
    @Override
    public Object ishierarchy(Object[] params) {
        if (params.length == 2) {
            // Any second argument other than "B" is rejected, using the message about needing
            // three parameters.
            if (params[1].toString().equals(MemberRangeEnum.B.name())) {
                validMember(params[0], "ISHIERARCHY");
                return (((ScriptMember) params[0]).getMemberBean().isLeaf());
            } else {
                throw new RuleException(ResManager.loadKDString("函数参数个数不正确，必须指定三个参数。", "RuleFunctionManager_40", "epm-epbs-business"));
            }
        } else if (params.length == 3) {
            // The range type is validated before either member is checked, so a bad type is
            // reported first.
            try {
                MemberRangeEnum.valueOf(params[2].toString());
            } catch (IllegalArgumentException e) {
                throw new RuleException(ResManager.loadKDString("ISHIERARCHY函数指定的层级类型不存在，仅支持：'B'，判断是否为明细；'C'，判断是否为直接下级；'D'，判断是否为所有下级；'H'，判断是否为所有下级含自己。", "RuleFunctionManager_41", "epm-epbs-business"));
            }

            validMember(params[0], "ISHIERARCHY");
            validMember(params[1], "ISHIERARCHY");
            // This builds the full set of related members for the second member and tests the
            // first against it.
            Set<ScriptMember> scriptMembers = memberSet((ScriptMember) params[1], params[2].toString());
            return scriptMembers.contains((ScriptMember) params[0]);
        } else {
            throw new RuleException(ResManager.loadKDString("函数参数个数不正确，只允许指定两个或三个参数。", "RuleFunctionManager_42", "epm-epbs-business"));
        }

    }

    /**
     * The optional second argument must be exactly "true" or "false" in lower case after toString;
     * "true" asks for every parent, including those of shared copies.
     */
    @Override
    public Object parent(Object[] params) {
        if (params.length == 1) {
            validMember(params[0], "PARENT");
            return parent((ScriptMember) params[0], false);
        } else if (params.length == 2) {
            validMember(params[0], "PARENT");
            if (params[1].toString().equals(Boolean.TRUE.toString())) {
                return parent((ScriptMember) params[0], true);
            } else if (params[1].toString().equals(Boolean.FALSE.toString())) {
                return parent((ScriptMember) params[0], false);
            } else {
                throw new RuleException(ResManager.loadKDString("PARENT函数的第二个参数类型不正确，只能传入true或false，请检查输入参数是否满足要求。", "RuleFunctionManager_43", "epm-epbs-business"));
            }
        } else {
            throw new RuleException(ResManager.loadKDString("函数参数个数不正确，只允许指定一个或两个参数。", "RuleFunctionManager_11", "epm-epbs-business"));
        }
    }

    /**
     * 格式：SELECT(数据模型编码,字段列表,关联条件,过滤条件,分组字段)
     */
    @Override
    public RelationDataSet select(Object... params) {
        // Needs exactly five arguments, each converted with String.valueOf, so null becomes
        // "null". A comma in the first argument selects the multi-model query builder. All
        // matching rows are read into a RelationDataSet.
        if (params != null && params.length == 5) {
            String relationModels = String.valueOf(params[0]);
            String columns = String.valueOf(params[1]);
            String join = String.valueOf(params[2]);
            String where = String.valueOf(params[3]);
            String groupBy = String.valueOf(params[4]);
            AbstractSelectFunctionModel selectFunctionModel;
            // 多个数据模型
            if (relationModels.split(",").length > 1) {
                // Any comma makes the query multi-model, even if it produces an empty segment.
                selectFunctionModel = new SelectFunctionModelMultiple(relationModels, columns, join, where, groupBy);
            } else {
                // 单个数据模型
                selectFunctionModel = new SelectFunctionModelSingle(relationModels, columns, join, where, groupBy);
            }
            // The query definition is built for the current model; the second argument to
            // getQueryService is passed as true.
            RdQueryComInfo rdQueryComInfo = selectFunctionModel.buildRdQueryComInfo(ctx.getModelId());
            IRdQueryService queryService = RdServiceFactory.getQueryService(rdQueryComInfo, true);
            List<RdRow> rows = RuleUtil.getAllRdRows(rdQueryComInfo, queryService);
            return new RelationDataSet(rows);
        } else {
            throw new RuleException(ResManager.loadKDString("SELECT函数参数缺失，要求必须包含数据模型编码、字段列表、关联条件、过滤条件、分组字段，形如SELECT(数据模型编码，字段列表，关联条件，过滤条件，分组字段)，且‘数据模型编码’和‘字段列表’必需包含有效参数，其他参数可以指定空字符串。", "RuleFunctionManager_79", "epm-epbs-business"));
        }
    }

    /**
     * Stored members resolve their parent from the long number or from the parent id. Other
     * storage types are treated as references, and their parents come from the shared members in
     * the same view.
     */
    private Object parent(ScriptMember scriptMember, boolean returnAllParent) {
        MemberBean memberBean = scriptMember.getMemberBean();

        EpbsMemberCache epbsMemberCache = EpbsMemberCacheHelper
                .get(ctx.getModelId(), scriptMember.getDimension().getNumber());

        // The storage-type comparison uses equals on the stored value, so a member with a null
        // storage type takes the reference branch.
        if (MemberStorageTypeEnum.STORED.getValue().equals(memberBean.getStorageType())) {
            if (returnAllParent) {
                List<ScriptMember> scriptMembers = new ArrayList<>();

                // Shares are looked up by the member's own id and limited to its view. The own
                // parent comes first in the list, followed by the parent of each same-view share.
                List<MemberBean> sameViewRefMembers = getSameViewRefMembers(epbsMemberCache, memberBean, memberBean.getId());
                // 先判断自身的父
                addParent(scriptMember, epbsMemberCache, memberBean, scriptMembers);
                // 自身是共享成员的话，加入父
                sameViewRefMembers.forEach(refMember -> {
                    addParent(scriptMember, epbsMemberCache, refMember, scriptMembers);
                });
                return scriptMembers;
            }

            // The single parent is read from the "!"-separated long number. For example, "A!B!C"
            // gives "A!B" after its last segment is dropped, and its last segment "B" is the
            // parent number.
            String longNumber = memberBean.getLongNumber();
            String subSelf = org.apache.commons.lang3.StringUtils.substringBeforeLast(longNumber, "!");
            // 根节点
            String parentNumber = org.apache.commons.lang3.StringUtils.substringAfterLast(subSelf, "!");
            // A two-level path such as "A!B" leaves "A" with no separator, so substringAfterLast
            // yields empty and "A" itself is used. A one-segment path yields its own number, since
            // substringBeforeLast returns the input when no "!" is present.
            if (StringUtils.isEmpty(parentNumber)) {
                parentNumber = subSelf;
            }
            return ScriptMember.create(scriptMember.getViewNumber(), parentNumber, scriptMember.getDimension(), memberBean.getParentId());
        } else {
            // For a non-stored member, the id of the referenced member is passed as the
            // share key. The result is the parents of the shared members found for that id in this
            // member's view, and it is always a list, possibly empty.
            Long refMemberId = memberBean.getRefMemberId();
            List<MemberBean> sameViewRefMembers = getSameViewRefMembers(epbsMemberCache, memberBean, refMemberId);
            List<ScriptMember> scriptMembers = new ArrayList<>();
            sameViewRefMembers.forEach(refMember -> {
                addParent(scriptMember, epbsMemberCache, refMember, scriptMembers);
            });
            return scriptMembers;
        }
    }

    /**
     * Fetches the parent by parent id from the dimension's member cache. It labels the result with
     * the calling member's view number, not the parent's own view.
     */
    private void addParent(ScriptMember scriptMember, EpbsMemberCache epbsMemberCache,
                           MemberBean memberBean, List<ScriptMember> scriptMembers) {
        MemberBean parentMemberBean = epbsMemberCache.getMember(memberBean.getParentId());
        scriptMembers.add(ScriptMember.create(scriptMember.getViewNumber(),
                parentMemberBean.getNumber(),
                scriptMember.getDimension(),
                parentMemberBean.getId()));
    }


    /**
     * Returns the cached shared members registered under the given id, keeping only those in the
     * same view as the member being examined.
     */
    private List<MemberBean> getSameViewRefMembers(EpbsMemberCache epbsMemberCache, MemberBean memberBean, Long refMemberId) {
        List<MemberBean> refMembers = epbsMemberCache.getShareMembers(refMemberId);
        return refMembers.stream().filter(bean -> Objects.equals(memberBean.getViewId(), bean.getViewId())).collect(Collectors.toList());
    }

    /**
     * Returns the rate as a BigDecimal, or null when the scheme has no row for that currency pair
     * in that year and period. An invalid scheme, currency, rate type or filter raises a
     * RuleException instead.
     */
    @Override
    public BigDecimal getRate(Object[] params) {
        /*
            GETRATE("方案编码","原币币种","目标币种","汇率类型",过滤条件)
            1、过滤条件仅支持财年、期间维度成员组合，未指定时取当前执行条件中的财年、期间
        */
        if (!(params.length == 4 || params.length == 5)) {
            throw new RuleException(ResManager.loadKDString("GETDATASET函数参数有误。", "RuleFunctionManager_70", "epm-epbs-business"));
        }

        // 方案
        Object scheme = params[0];
        // Schemes are restricted to the current model and the context's domain id, which is held
        // here in the variable named bizModelId.
        Long bizModelId = ctx.getDomainId();
        Long modelId = ctx.getModelId();
        Map<Object, DynamicObject> loads = BusinessDataServiceHelper.loadFromCache("emr_exchangeratescheme",
                "id,number", new QFBuilder("model", "=", modelId)
                        .and("domain", "=", bizModelId).toArray());
        // The scheme number is compared with Objects.equals, so it must be passed as a String
        // equal to the stored number; a number of another type never matches.
        Optional<DynamicObject> first = loads.values().stream().filter(load -> Objects.equals(load.get("number"),
                scheme)).findFirst();
        if (!first.isPresent()) {
            throw new RuleException(ResManager.loadKDString("GETRATE函数指定了无效的汇率方案编码。", "RuleFunctionManager_71", "epm-epbs-business"));
        }
        // 原币
        String currencyNum = getDimNum(DimTypeEnum.Currency);
        Long defaultView = EpbsModelCacheHelper.get(ctx.getModelId()).getDefaultView(currencyNum).getId();
        Collection<MemberBean> members =
                EpbsMemberCacheHelper.get(ctx.getModelId(), currencyNum).getMembers(defaultView);
        Object from = params[1];
        Optional<MemberBean> fromPresent = members.stream().filter(bean -> Objects.equals(bean.getNumber(),
                from)).findFirst();
        if (!fromPresent.isPresent()) {
            throw new RuleException(ResManager.loadKDString("GETRATE函数指定了无效的原币币种编码。", "RuleFunctionManager_72", "epm-epbs-business"));
        }

        // 目标币种
        Object to = params[2];
        Optional<MemberBean> toPresent = members.stream().filter(bean -> Objects.equals(bean.getNumber(),
                to)).findFirst();
        if (!toPresent.isPresent()) {
            throw new RuleException(ResManager.loadKDString("GETRATE函数指定了无效的目标币币种编码。", "RuleFunctionManager_73", "epm-epbs-business"));
        }

        // 汇率
        Object rate = params[3];
        RateTypeEnum rateType = null;
        // A rate type given as anything other than a String stays null and is rejected with the
        // same message as an unknown name.
        if (rate instanceof String) {
            rateType = RateTypeEnum.getRateTypeByName((String) rate);
        }
        if (rateType == null) {
            throw new RuleException(ResManager.loadKDString("GETRATE函数指定了无效的汇率，仅支持BEG_RATE（年初汇率），BEG_AVG_RATE（年初平均汇率），BEG_CUS_RATE（年初自定义汇率），END_RATE（期末汇率），AVG_RATE（平均汇率），CUS_RATE（自定义汇率）。", "RuleFunctionManager_74", "epm-epbs-business"));
        }

        // 过滤条件，第五个参数
        Map<String, Pair<Long, String>> map = new HashMap<>(16);
        String yearNum = getDimNum(DimTypeEnum.Year);
        String periodNum = getDimNum(DimTypeEnum.Period);
        // A fifth argument that is not a String is ignored, so year and period fall back to the
        // execution condition. A string filter may name only the year and period dimensions.
        if (params.length == 5 && params[4] instanceof String) {
            map = RuleUtil.parseDimStr(ctx.getModelId(), (String) params[4]);
            boolean match = map.keySet().stream().anyMatch(key -> !key.equals(yearNum)
                    && !key.equals(periodNum));
            if (match) {
                throw new RuleException(ResManager.loadKDString("GETRATE函数指定了无效的过滤条件，仅支持财年期间维度成员组合。", "RuleFunctionManager_75", "epm-epbs-business"));
            }
        }

        // 方案
        DynamicObject schemeObj = first.get();
        QFBuilder qfBuilder = new QFBuilder("ratescheme", "=", schemeObj.getLong("id"));
        // The filter's year wins over the execution condition's year. If neither supplies an id, 0
        // is used, which then takes part in both the query and the cache key.
        Pair<Long, String> yearPair = map.getOrDefault(yearNum, ctx.getCommonParam().getDimMemberPair(yearNum));
        Long yearId = yearPair != null && yearPair.p1 != null ? yearPair.p1 : 0L;
        qfBuilder.and("year", "=", yearId);

        Pair<Long, String> periodPair = map.getOrDefault(periodNum, ctx.getCommonParam().getDimMemberPair(periodNum));
        Long periodId = periodPair != null && periodPair.p1 != null ? periodPair.p1 : 0L;
        qfBuilder.and("period", "=", periodId);

        // Rates are cached per thread under "bizModelNumber|schemeId|yearId|periodId", for example
        // "M|5|10|20". Inside that map each row is keyed "source|target" by currency number.
        Map<String, DynamicObject> curMap = (Map<String, DynamicObject>) ThreadCache.get(String.join(
                "|", ctx.getBizModelBean().getNumber(), String.valueOf(schemeObj.getLong("id")),
                String.valueOf(yearId), String.valueOf(periodId)), () -> {
            // The rate query runs only on a cache miss for this thread and key. Every rate row of
            // the scheme, year and period is loaded at once and indexed for later pairs.
            Map<String, DynamicObject> rateRows = new HashMap<>(16);
            DynamicObjectCollection query = QueryServiceHelper.query("emr_exchangerate",
                    "source.number,target.number,beginyear,boyaveragerate" +
                            ",boyuserdefinedrate,periodend,average,userdefine", qfBuilder.toArray());

            for (DynamicObject dynamicObject : query) {
                rateRows.put(String.format("%s|%s", dynamicObject.getString("source" +
                                ".number"),
                        dynamicObject.getString("target.number")), dynamicObject);
            }

            return rateRows;
        });

        // 当前币制到目标币制的汇率
        DynamicObject object = curMap.get(String.format("%s|%s", fromPresent.get().getNumber(), toPresent.get().getNumber()));
        // A pair with no rate row gives null rather than zero, and so does a row whose selected
        // field is empty.
        if (object == null) {
            return null;
        }
        return object.getBigDecimal(rateType.getFieldNum());
    }

    /**
     * 缓存处理，缓存管理类
     * ScriptCache
     */
    @Override
    public Object loadOrCache(String cacheKey, ScriptFunction f) {
        // A null function is rejected with a localized message before the shared static cache is
        // consulted. ScriptCache decides whether to return a stored value or call the function.
        Objects.requireNonNull(f,
                ResManager.loadKDString("指定的函数不能为空", "ScriptCache_1", "epm-epbs-business"));
        return cache.getCache(cacheKey, f);
    }

    /**
     * Returns the number of the first dimension of the given type in the current model. When the
     * model has none, the enum constant's name is returned, so callers such as getRate go on using
     * that name as a dimension number.
     */
    private String getDimNum(DimTypeEnum dimTypeEnum) {
        EpbsModelCache epbsModelCache = EpbsModelCacheHelper.get(ctx.getModelId());
        List<DimensionBean> dimensionsByDimType = epbsModelCache.getDimensionsByDimType(dimTypeEnum);
        if (dimensionsByDimType.isEmpty()) {
            return dimTypeEnum.name();
        }
        return dimensionsByDimType.get(0).getNumber();
    }

}
