/*
 * Static helpers for the rule engine that turn rule scopes and expression items into script text,
 * expand members through the model, property and member caches, and coerce and validate field
 * values against business model field definitions. Row reads go through the query service page by
 * page, with an optional inner join done in memory over two row data sets. Scope dimensions become
 * QFilter conditions that isInScope later evaluates against single values. Year and period offsets
 * share one index routine that either wraps or reports out-of-range results, and data clearing
 * dispatches to the MDDX, OLAP or relational path by model kind. Per-thread state lives in the
 * date formatter array, ThreadCache keys and a TraceLogCache entry per rule id.
 */
package kd.epm.epbs.business.rules.support;

import com.google.common.base.Joiner;
import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.StringJoiner;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.JoinDataSet;
import kd.bos.algo.JoinType;
import kd.bos.algo.RowMeta;
import kd.bos.algo.RowMetaFactory;
import kd.bos.algo.dataset.AbstractRow;
import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.olap.dataSources.AbstractLambdaExpressionItem;
import kd.bos.olap.dataSources.ComputingCommandInfo;
import kd.bos.olap.dataSources.DimensionFilterItem;
import kd.bos.olap.dataSources.FelLambdaExpressionItem;
import kd.bos.olap.dataSources.IExpressionItem;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.business.computing.fel.FelEngine;
import kd.epm.epbs.business.datatrace.DataTraceHelper;
import kd.epm.epbs.business.datatrace.model.TraceInfoParam;
import kd.epm.epbs.business.model.bizmodel.BizModelMemberServiceHelper;
import kd.epm.epbs.business.model.bizmodel.BizModelServiceHelper;
import kd.epm.epbs.business.model.bizmodel.er.BizModelErInitHelper;
import kd.epm.epbs.business.mservice.AppBizServiceHelper;
import kd.epm.epbs.business.mservice.EPDMFilter;
import kd.epm.epbs.business.mservice.EmrBizCommonMsService;
import kd.epm.epbs.business.olap.OlapServiceHelper;
import kd.epm.epbs.business.relation.IRdQueryService;
import kd.epm.epbs.business.relation.IRdSaveService;
import kd.epm.epbs.business.relation.RdRuleSaveService;
import kd.epm.epbs.business.relation.RdServiceFactory;
import kd.epm.epbs.business.relation.model.RdColumn;
import kd.epm.epbs.business.relation.model.RdQueryComInfo;
import kd.epm.epbs.business.relation.model.RdResultSave;
import kd.epm.epbs.business.relation.model.RdResultSet;
import kd.epm.epbs.business.relation.model.RdResultSetMetaData;
import kd.epm.epbs.business.relation.model.RdRow;
import kd.epm.epbs.business.relation.model.RdSaveComInfo;
import kd.epm.epbs.business.relation.storage.filter.DataCompareUtils;
import kd.epm.epbs.business.rules.api.EpbsRulesFactory;
import kd.epm.epbs.business.rules.api.Rules;
import kd.epm.epbs.business.rules.core.BizRuleExecParam;
import kd.epm.epbs.business.rules.core.ComputingContext;
import kd.epm.epbs.business.rules.enums.FieldConditionEnum;
import kd.epm.epbs.business.rules.enums.MemberRangeEnum;
import kd.epm.epbs.business.rules.enums.ScopeMemberTypeEnum;
import kd.epm.epbs.business.rules.exception.RuleException;
import kd.epm.epbs.business.rules.function.RelationDimensionFilterItem;
import kd.epm.epbs.business.rules.function.RelationScopeInfo;
import kd.epm.epbs.business.rules.function.ScopeInfo;
import kd.epm.epbs.business.rules.models.RuleComputeVO;
import kd.epm.epbs.business.rules.models.RuleExpressionItem;
import kd.epm.epbs.business.rules.models.RuleFactor;
import kd.epm.epbs.business.rules.models.RuleMember;
import kd.epm.epbs.business.rules.models.RuleScopeDim;
import kd.epm.epbs.business.rules.support.dataset.RdRowDataSet;
import kd.epm.epbs.business.rules.support.formulas.CFormula;
import kd.epm.epbs.business.rules.support.formulas.DimMemberFormula;
import kd.epm.epbs.business.rules.support.formulas.ExcludeFormula;
import kd.epm.epbs.business.rules.support.formulas.Formula;
import kd.epm.epbs.business.rules.support.formulas.FormulaRegister;
import kd.epm.epbs.business.rules.support.formulas.IFormula;
import kd.epm.epbs.business.rules.support.formulas.IncludeFormula;
import kd.epm.epbs.business.rules.support.formulas.ParamItem;
import kd.epm.epbs.business.rules.support.formulas.ScopeFormula;
import kd.epm.epbs.business.rules.support.parse.DefaultRuleParser;
import kd.epm.epbs.business.rules.support.scriptbuild.RuleScriptElement;
import kd.epm.epbs.business.rules.support.scriptbuild.RuleScriptElementEnum;
import kd.epm.epbs.business.rules.support.vo.MemberParam;
import kd.epm.epbs.business.rules.trace.TraceLogCache;
import kd.epm.epbs.common.annotation.StableApi;
import kd.epm.epbs.common.constant.DimConstant;
import kd.epm.epbs.common.constant.SystemSeparator;
import kd.epm.epbs.common.enums.AppTypeEnum;
import kd.epm.epbs.common.enums.BizModelErDataTypeEnum;
import kd.epm.epbs.common.enums.DataQueryGroupActionEnum;
import kd.epm.epbs.common.enums.EventTypeEnum;
import kd.epm.epbs.common.enums.RangeEnum;
import kd.epm.epbs.common.enums.RuleExpressionNodeEnum;
import kd.epm.epbs.common.enums.RuleFactorFlagEnum;
import kd.epm.epbs.common.enums.RuleLogTypeEnum;
import kd.epm.epbs.common.enums.RuleTypeEnum;
import kd.epm.epbs.common.enums.model.DimTypeEnum;
import kd.epm.epbs.common.enums.model.MDDimTypeEnum;
import kd.epm.epbs.common.enums.model.ProcessPreMemberEnum;
import kd.epm.epbs.common.error.CommonErrorCode;
import kd.epm.epbs.common.formula.ICustomerFormat;
import kd.epm.epbs.common.formula.expr.BinaryOperationExpr;
import kd.epm.epbs.common.formula.expr.Expression;
import kd.epm.epbs.common.formula.expr.FunctionExpr;
import kd.epm.epbs.common.formula.expr.OperationExpr;
import kd.epm.epbs.common.formula.expr.OperationType;
import kd.epm.epbs.common.formula.expr.UnaryOperationExpr;
import kd.epm.epbs.common.model.bean.BaseBean;
import kd.epm.epbs.common.model.bean.BizModelBean;
import kd.epm.epbs.common.model.bean.BizModelFieldBean;
import kd.epm.epbs.common.model.bean.DimensionBean;
import kd.epm.epbs.common.model.bean.EnumValueBean;
import kd.epm.epbs.common.model.bean.IBizModelDim;
import kd.epm.epbs.common.model.bean.MemberBean;
import kd.epm.epbs.common.model.bean.PropBean;
import kd.epm.epbs.common.model.bean.ViewBean;
import kd.epm.epbs.common.model.cache.EpbsEnumCache;
import kd.epm.epbs.common.model.cache.EpbsEnumCacheHelper;
import kd.epm.epbs.common.model.cache.EpbsMemberCache;
import kd.epm.epbs.common.model.cache.EpbsMemberCacheHelper;
import kd.epm.epbs.common.model.cache.EpbsModelCache;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;
import kd.epm.epbs.common.model.cache.EpbsPropCache;
import kd.epm.epbs.common.model.cache.EpbsPropCacheHelper;
import kd.epm.epbs.common.util.ArrayUtils;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.EpbsOperationResult;
import kd.epm.epbs.common.util.LongUtil;
import kd.epm.epbs.common.util.MapUtils;
import kd.epm.epbs.common.util.NumberUtil;
import kd.epm.epbs.common.util.Pair;
import kd.epm.epbs.common.util.StringUtils;
import kd.epm.epbs.common.util.ThrowableHelper;

import org.jetbrains.annotations.NotNull;
import org.mozilla.javascript.RhinoException;

/**
 * 规则工具类
 */
public class RuleUtil {

    /**
     * Logger used for the info message when a dynamic calculation member blocks a write, the
     * warning when writing is skipped for step consolidation, and the warning for an empty formula
     * in findFormula.
     */
    private static final Log LOG = LogFactory.getLog(RuleUtil.class);
    /**
     * Private so the class is reached only through its static members.
     */
    private RuleUtil() {
    }

    /**
     * Upper-cases a function name in place with Locale.ENGLISH, so the result does not depend on
     * the default locale; any expression that is not a FunctionExpr is left as is.
     * getExprFormatOperate calls it both before and after each node is written.
     */
    private static void restoreFunctionExpr(Expression ex) {
        if (ex instanceof FunctionExpr) {
            FunctionExpr functionExpr = ((FunctionExpr) ex);
            functionExpr.setFuncionName(functionExpr.getFuncionName().toUpperCase(Locale.ENGLISH));
        }
    }

    /**
     * Highest decimal scale kept by handleMeasure; a value with more places is rounded HALF_UP to
     * this many.
     */
    public static final int MAX_OLAP_SCALE = 15;

    /**
     * Matches one or more operator characters in a row, so replaceLinkSymbol sees a run such as
     * ">=" as a single match.
     */
    public static final Pattern PATTERN = Pattern.compile("[+\\-*/><=]+");
    /**
     * checkCodeNumber requires the whole code to match, and the "+" means an empty code fails as
     * well.
     */
    public static final Pattern CODE_NUMBER_PATTERN = Pattern.compile("[0-9a-zA-Z_-]+");

    /**
     * SimpleDateFormat is not thread safe, so each thread gets its own array. parseDate tries the
     * patterns in this order and the first parse that succeeds wins; DateFormat.parse only needs a
     * leading part of the text to match, so longer patterns must come before shorter ones of the
     * same style. Example: text holding only year, month and day fails every pattern with hours,
     * because each expects a space after the day, and is then read by "yyyy-MM-dd"; were "yyyy-MM"
     * earlier, the day would be dropped.
     */
    public static final ThreadLocal<DateFormat[]> DATE_TIME_FORMATTERS = ThreadLocal.withInitial(() -> new SimpleDateFormat[]{
            new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS"), new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"),
            new SimpleDateFormat("yyyy-MM-dd HH:mm"), new SimpleDateFormat("yyyy-MM-dd HH"), new SimpleDateFormat("yyyy-MM-dd"), new SimpleDateFormat("yyyy-MM"),
            new SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSS"), new SimpleDateFormat("yyyy/MM/dd HH:mm:ss"),
            new SimpleDateFormat("yyyy/MM/dd HH:mm"), new SimpleDateFormat("yyyy/MM/dd HH"), new SimpleDateFormat("yyyy/MM/dd"), new SimpleDateFormat("yyyy/MM")});

    /**
     * ThreadCache keys: putFunctionContent writes the changed content under RULE_DATA_CHANGED and
     * the model bean under RULE_DATA_MODEL_BEAN, and saveDataTraceLog reads RULE_DATA_OBJECT from
     * each log map, treating a RuleComputeVO and a Long differently.
     */
    public static final String RULE_DATA_CHANGED = "RuleDataChanged";
    public static final String RULE_DATA_OBJECT = "RuleDataObject";
    public static final String RULE_DATA_VALUE_MAP = "RuleDataValueMap";
    public static final String RULE_DATA_MODEL_BEAN = "RuleDataModelBean";

    /**
     * Row ceiling for the paged read in getAllRdRows: when the first page reports more rows than
     * this and the row limit is on, a RuleException is thrown before more pages are read.
     */
    public static final int SELECT_MAX_ROW = 500000;

    /**
     * 叶子主体合并过程
     */
    public static final List<String> LEAF_CONSOLIDATION_ENTITY_PROCESSES = Arrays.asList(
            ProcessPreMemberEnum.IRPT.getNumber(),
            ProcessPreMemberEnum.RADJ.getNumber(),
            ProcessPreMemberEnum.EIRPT.getNumber(),
            ProcessPreMemberEnum.ERADJ.getNumber());

    /**
     * 非叶子主体合并过程
     */
    public static final List<String> NON_LEAF_CONSOLIDATION_ENTITY_PROCESSES = Arrays.asList(
            ProcessPreMemberEnum.CADJ.getNumber(),
            ProcessPreMemberEnum.EJE.getNumber(),
            ProcessPreMemberEnum.ADJ.getNumber(),
            ProcessPreMemberEnum.SRPT.getNumber(),
            ProcessPreMemberEnum.ERADJ.getNumber());

    /**
     * 范围维度转换为SCOPE公式
     *
     * @param ruleScopeDims
     * @return
     */
    @StableApi
    public static String convertScope2Js(List<RuleScopeDim> ruleScopeDims) {
        // For each scope dimension the include formula is added before the exclude formula, and a
        // dimension with neither members nor excepts adds nothing. Any failure, including one from
        // the formula builders, is rethrown as a KDBizException that keeps only the message.
        try {
            ScopeFormula scopeFormula = new ScopeFormula();
            ruleScopeDims.forEach(ruleScopeDim -> {
                Formula param = buildFormula(ruleScopeDim, true);
                if (Objects.nonNull(param)) {
                    scopeFormula.paramItem(param);
                }
                param = buildFormula(ruleScopeDim, false);
                if (Objects.nonNull(param)) {
                    scopeFormula.paramItem(param);
                }
            });
            return scopeFormula.convertToRuleFormula();
        } catch (Exception e) {
            throw new KDBizException(e.getMessage());
        }
    }

    /**
     * 范围维度转换为SCOPE函数脚本，排除的成员拼接为except
     *
     * @param bizModelNum
     * @param ruleScopeDims
     * @return
     */
    @StableApi
    public static String convertScope2Js(String bizModelNum, List<RuleScopeDim> ruleScopeDims) {

        // Every dimension's members go into one comma-separated list, and a dimension whose
        // members render as empty text is skipped. Example: dimensions ENT with member E1 in the
        // only-this-member range and ACC with no members, under model M, give
        // SCOPE('M',D_ENT('v','E1')), where v is the member's view number.
        StringJoiner stringJoiner = new StringJoiner(",");
        for (RuleScopeDim ruleScopeDim : ruleScopeDims) {
            String jsScope = format2JsScope(ruleScopeDim, ruleScopeDim.getMembers());
            if (StringUtils.isEmpty(jsScope)) {
                continue;
            }
            stringJoiner.add(jsScope);
        }
        // When no dimension yields any member text the bare SCOPE call is returned and excepts are
        // not looked at, so excepts alone never produce an except clause.
        if (stringJoiner.length() == 0) {
            return String.format("SCOPE('%s')", bizModelNum);
        }
        String format = String.format("SCOPE('%s',%s)", bizModelNum, stringJoiner);

        // Excepts are rendered with the same templates and chained as one call, e.g.
        // SCOPE('M',D_ENT('v','E1')).except(D_ENT('v','E2')).
        StringJoiner exceptStringJoiner = new StringJoiner(",");
        for (RuleScopeDim ruleScopeDim : ruleScopeDims) {
            if (CollectionUtils.isNotEmpty(ruleScopeDim.getExcepts())) {
                String jsScope = format2JsScope(ruleScopeDim, ruleScopeDim.getExcepts());
                if (StringUtils.isEmpty(jsScope)) {
                    continue;
                }
                exceptStringJoiner.add(jsScope);
            }
        }
        if (exceptStringJoiner.length() > 0) {
            format = format + String.format(".except(%s)", exceptStringJoiner);
        }
        return format;
    }

    /**
     * 把规则范围转换为JS范围
     * @param ruleScopeDim
     * @param members
     * @return
     */
    private static String format2JsScope(RuleScopeDim ruleScopeDim, List<RuleMember> members) {
        // Each member becomes one script call chosen by its type: a custom property, a dimension
        // member, or otherwise a field condition. Example for dimension ENT and view V: property P
        // gives MEMBERLIST(D_ENT('V','ENT'),'H','P','IN','P'); member E1 in the only range gives
        // D_ENT('V','E1'); member E1 in any other range gives MEMBERLIST(D_ENT('V','E1'),'<name>')
        // with the MemberRangeEnum constant name.
        String memberlistTemplateWithAttr = "MEMBERLIST(%s,'H','%s','IN','%s')";
        String memberlistTemplate = "MEMBERLIST(%s,'%s')";
        String dimMemberTemplate = "D_%s('%s','%s')";
        // 例如 IN('FIELD','01')
        String relationMemberListTemplate = "%s('%s',%s)";

        StringJoiner stringJoiner = new StringJoiner(",");

        String dimNumber = ruleScopeDim.getNumber();
        for (RuleMember member : members) {
            String memberNumber = member.getNumber();
            String range = member.getRange();
            String type = member.getType();
            String viewNumber = member.getViewNumber();

            // For a custom property the dimension number fills the member slot of the inner call,
            // and the member number is passed twice, as the property and as its value.
            if (ScopeMemberTypeEnum.CUSTOM_PROPERTY.getType().equals(type)) {
                stringJoiner.add(
                        String.format(memberlistTemplateWithAttr,
                                String.format(dimMemberTemplate, dimNumber, viewNumber, dimNumber)
                                , memberNumber, memberNumber));
                continue;
            }

            if (ScopeMemberTypeEnum.MEMBER.getType().equals(type)) {
                // The only-this-member range needs no MEMBERLIST wrapper; every other range value
                // is mapped to its MemberRangeEnum name.
                RangeEnum rangeEnum = RangeEnum.getRangeByVal(range);
                if (rangeEnum == RangeEnum.ONLY) {
                    stringJoiner.add(String.format(dimMemberTemplate, dimNumber, viewNumber, memberNumber));
                    continue;
                }
                MemberRangeEnum memberRangeEnum = MemberRangeEnum.getMemberRangeEnumFromRangeEnum(rangeEnum);
                stringJoiner.add(String.format(memberlistTemplate,
                        String.format(dimMemberTemplate, dimNumber, viewNumber, memberNumber),
                        memberRangeEnum.name())
                );
                continue;
            }
            // 明细
            FieldConditionEnum fieldConditionEnum = FieldConditionEnum.getEnumFromCode(memberNumber);
            String functionName = fieldConditionEnum.name();
            if (fieldConditionEnum == FieldConditionEnum.EQUAL) {
                functionName = FieldConditionEnum.IN.name();
            }

            //数字类型的扩展字段不加引号
            if (BizModelErDataTypeEnum.isDecimal(member.getDataType())) {
                stringJoiner.add(String.format(relationMemberListTemplate, functionName, dimNumber, range));
            } else {
                stringJoiner.add(String.format(relationMemberListTemplate, functionName, dimNumber, String.format("'%s'", range)));
            }
        }
        // An empty member list yields an empty string, which convertScope2Js treats as a dimension
        // to skip.
        return stringJoiner.toString();
    }


    /**
     * 规则表达式转换为JS脚本，每个等式包装为RUNS脚本
     *
     * @param ruleExpressionItem
     * @return
     */
    @StableApi
    public static String convertExpression2Js(List<RuleExpressionItem> ruleExpressionItem) {
        // Dimension nodes are turned into C formulas and all other nodes are copied as raw text,
        // so the concatenated text is the whole script, with statements separated by ';'. Each
        // statement must be an equation and is then reparsed by formatExpression without operator
        // quoting and wrapped in a RUNS script element. An empty or null list returns an empty
        // string.
        try {
            if (CollectionUtils.isEmpty(ruleExpressionItem)) {
                return "";
            }
            StringBuilder jsBuilder = new StringBuilder();

            for (RuleExpressionItem expressionItem : ruleExpressionItem) {
                if (isDim(expressionItem)) {
                    // Target items are built without the model number, while source items carry
                    // their model number as the first formula parameter.
                    Formula formula = buildFormula(expressionItem, expressionItem.getFactorFlag() == RuleFactorFlagEnum.Target);
                    if (formula != null) {
                        jsBuilder.append(formula.convertToRuleFormula());
                    }
                } else {
                    jsBuilder.append(expressionItem.getText());
                }
            }

            // String.split drops trailing empty pieces, so a final ';' adds no statement, but an
            // empty statement in the middle, as in "a=b;;c=d", yields "" and fails the equation
            // check.
            String[] expressions = jsBuilder.toString().split(";");
            List<String> jsFormulas = new ArrayList<>(expressions.length);
            for (String expression : expressions) {
                // 检查是否是等式
                checkExpression(expression);
                jsFormulas.add(expression);
            }

            // The builder is cleared and reused for the output script.
            jsBuilder.setLength(0);

            RuleScriptElement<String> ruleScriptElement = RuleScriptElementEnum.SCRIPT_ELEMENT_RUNS;
            for (String jsFormula : jsFormulas) {
                String formulaJs = formatExpression(jsFormula, false, IFormula::convertToRuleFormula);
                jsBuilder.append(ruleScriptElement.supplyScript(formulaJs));
                jsBuilder.append(";");
            }

            return jsBuilder.toString();
        } catch (KDBizException e) {
            throw new KDBizException(e.getMessage());
        }
    }

    /**
     * 格式化JS方程式
     * @param jsFormula
     * @return
     */
    @NotNull
    public static String formatExpression(String jsFormula) {
        // Operator runs are quoted here, unlike convertExpression2Js, which passes false.
        return formatExpression(jsFormula, true, IFormula::convertToRuleFormula);
    }

    /**
     * 格式化JS方程式
     *
     * @param jsFormula
     * @param replaceLinkSymbol
     * @param function
     * @return
     */
    @NotNull
    public static String formatExpression(String jsFormula, boolean replaceLinkSymbol, Function<IFormula, String> function) {
        // The parser returns the text with each formula replaced by its UUID, plus the formulas.
        // Each UUID gets a numbered placeholder {{1}}, {{2}} and so on, and each placeholder the
        // text the given function produces. Operator quoting runs on the UUID form, before any
        // formula text is inserted, so operators inside formulas are never quoted.
        Pair<String, List<IFormula>> formulaPair = DefaultRuleParser.getInstance().parse(jsFormula);
        String formulaUUID = formulaPair.p1;
        Map<String, String> uuid2Temp = new HashMap<>(formulaPair.p2.size());
        //1.通过formula获取新的js方程式；2.通过formula获取uuid
        Map<String, String> uuid2Formula = new HashMap<>(formulaPair.p2.size());
        int count = 1;
        for (IFormula formula : formulaPair.p2) {
            String uuid = formula.getUUID();
            uuid2Temp.put(uuid, String.format("{{%s}}", count));
            uuid2Formula.put(String.format("{{%s}}", count), function.apply(formula));
            count++;
        }
        //表达式中的运算符特殊处理，不能以原始格式输出
        if (replaceLinkSymbol) {
            formulaUUID = replaceLinkSymbol(formulaUUID);
        }

        //需要把占位符中的表达式还原出来
        String formulaJs = formulaUUID;
        // 替换AST公式为占位符
        for (Map.Entry<String, String> entry : uuid2Temp.entrySet()) {
            // replaceFirst swaps only the first occurrence of each UUID, and the key is read as a
            // regular expression.
            formulaJs = formulaJs.replaceFirst(entry.getKey(), entry.getValue());
        }

        // 替换占位符为公式
        for (Map.Entry<String, String> entry : uuid2Formula.entrySet()) {
            // Placeholders are closed by "}}", so {{1}} never matches inside {{11}} and the
            // HashMap iteration order does not change the result.
            formulaJs = formulaJs.replace(entry.getKey(), entry.getValue());
        }
        return formulaJs;
    }

    /**
     * 运算符两侧加引号拼接，“<>”替换为“!=”
     *
     * @param formulaUUID
     * @return
     */
    @NotNull
    private static String replaceLinkSymbol(String formulaUUID) {
        // PATTERN is greedy, so a run of operator characters is one token. ">=" and "<>" are each
        // rewritten as a whole, not as two single characters, and "<>" is written out as "!=".
        // Each token is rewritten where it stands, so inserted text is never rewritten again.
        // Example: a>b becomes a+">"+b.
        Matcher matcher = PATTERN.matcher(formulaUUID);
        // quoteReplacement keeps any '$' or '\' in the replacement from being read as a group
        // reference.
        StringBuffer replaced = new StringBuffer();
        while (matcher.find()) {
            String sortedLink = matcher.group();
            String replacedSortedLink = sortedLink;
            if ("<>".equals(sortedLink)) {
                replacedSortedLink = "!=";
            }
            matcher.appendReplacement(replaced, Matcher.quoteReplacement("+\"" + replacedSortedLink + "\"+"));
        }
        matcher.appendTail(replaced);
        return replaced.toString();
    }

    /**
     * 检查表达式是否为左右等式
     *
     * @param expression 等式
     */
    public static void checkExpression(String expression) {
        // Only a '=' followed by some text is required: String.split drops trailing empty pieces,
        // so "a=" gives one piece and fails, while "a>=b" and "a==b" pass.
        String[] split = expression.split("=");
        if (split.length < 2) {
            throw new KDBizException(String.format(ResManager.loadKDString("表达式%s必须是左右等式。", "RuleUtil_2",
                    "epm-epbs-business", new Object[0]), expression));
        }
    }

    /**
     * Empty text is never a function; otherwise the text must be registered in FormulaRegister.
     */
    private static boolean isFunction(RuleExpressionItem expressionItem) {
        if (StringUtils.isEmpty(expressionItem.getText())) {
            return false;
        }
        return FormulaRegister.existFormula(expressionItem.getText());
    }

    private static boolean isDim(RuleExpressionItem expressionItem) {
        return RuleExpressionNodeEnum.Dim == expressionItem.getNodeType();
    }

    /**
     * 根据范围维度构建包含或排除公式
     *
     * @param ruleScopeDim
     * @param include      是否为包含范围
     * @return
     */
    private static Formula buildFormula(RuleScopeDim ruleScopeDim, boolean include) {
        // true selects the members list and false the excepts; an empty list returns null so
        // callers add nothing. Each member becomes a DimMemberFormula with view, number, range and
        // type in that order.
        if (include) {
            if (CollectionUtils.isNotEmpty(ruleScopeDim.getMembers())) {
                Formula includeFormula = new IncludeFormula();
                includeFormula.paramItem(ruleScopeDim.getNumber());
                ruleScopeDim.getMembers().forEach(f -> {
                    String converJsNumber = f.getConverJsNumber();
                    String range;
                    // A member with no id but with a range takes its converted script number as
                    // the range value; in every other case the member's own range is used. The
                    // except branch below applies the same rule.
                    if (f.getId() == null && f.getRange() != null) {
                        range = converJsNumber;
                    } else {
                        range = f.getRange();
                    }
                    Formula dimMember = new DimMemberFormula().paramItem(f.getViewNumber())
                            .paramItem(f.getNumber()).paramItem(range).paramItem(f.getType());
                    includeFormula.paramItem(dimMember);
                });
                return includeFormula;
            }
        } else {
            if (CollectionUtils.isNotEmpty(ruleScopeDim.getExcepts())) {
                Formula excludeFormula = new ExcludeFormula();
                excludeFormula.paramItem(ruleScopeDim.getNumber());
                ruleScopeDim.getExcepts().forEach(f -> {
                    String converJsNumber = f.getConverJsNumber();
                    String range;
                    if (f.getId() == null && f.getRange() != null) {
                        range = converJsNumber;
                    } else {
                        range = f.getRange();
                    }
                    Formula dimMember = new DimMemberFormula().paramItem(f.getViewNumber())
                            .paramItem(f.getNumber()).paramItem(range).paramItem(f.getType());
                    excludeFormula.paramItem(dimMember);
                });
                return excludeFormula;
            }
        }
        return null;
    }

    /**
     * 构建方程式对象
     *
     * @param expressionItem
     * @param isTarget
     * @return
     */
    private static Formula buildFormula(RuleExpressionItem expressionItem, boolean isTarget) {
        // Dimension nodes become a C formula whose last parameter lists factor@member pairs;
        // non-target items get the model number first. Example: factor ACC with members A1 and A2
        // and factor ENT with E1 give "ACC@A1,ACC@A2,ENT@E1", using each member's converted script
        // number. Registered function text is instantiated through its no-argument constructor,
        // and anything else returns null. The only caller, convertExpression2Js, calls this just
        // for dimension nodes, so from there the function branch is not reached.
        Formula formula = null;
        if (RuleExpressionNodeEnum.Dim == expressionItem.getNodeType()) {
            formula = new CFormula();
            if (!isTarget) {
                formula.paramItem(expressionItem.getModel().getNumber());
            }
            StringJoiner stringJoiner = new StringJoiner(",");
            for (RuleFactor ruleFactor : expressionItem.getRuleFactors()) {
                for (RuleMember member : ruleFactor.getMembers()) {
                    stringJoiner.add(String.format("%s@%s", ruleFactor.getNumber(), member.getConverJsNumber()));
                }
            }
            formula.paramItem(stringJoiner.toString());
        } else if (isFunction(expressionItem)) {
            Class<? extends IFormula> formulaModelClazz = FormulaRegister
                    .getRuleSupportFormulaModelClazz(expressionItem.getText());
            try {
                // Any failure to instantiate the registered class becomes a RuleException with the
                // formula expression error code.
                formula = (Formula) formulaModelClazz.newInstance();
            } catch (Exception e) {
                throw new RuleException(CommonErrorCode.FORMULA_EXPRESSION_ERROR.create(new Object[0]));
            }
        }
        return formula;
    }

    /**
     * 根据范围找下层
     *
     * @param memberParam
     * @return
     */
    public static List<String> findAllMembers(MemberParam memberParam) {
        // 先找维度和视图，再找下面的成员
        EpbsPropCache epbsPropCache = EpbsPropCacheHelper.get(memberParam.getModelId(), memberParam.getDimNumber());
        // Both caches are fetched first because the property branch needs the view id and the
        // member branch needs the dimension. A custom property resolves to the numbers of the
        // members the property cache lists for that property and view, and a missing property
        // throws. Otherwise a missing range returns the given number unchecked, and a known range
        // expands the member, which must exist in the view, through the member cache.
        EpbsModelCache epbsModelCache = EpbsModelCacheHelper.get(memberParam.getModelId());
        ViewBean viewBean = epbsModelCache
                .getView(memberParam.getDimNumber(), memberParam.getViewNumber());

        if (memberParam.isCustomProperty()) {
            PropBean prop = epbsPropCache.getProp(memberParam.getMemberNumber());
            if (prop == null) {
                throw new RuleException(String.format(
                        ResManager.loadKDString("视图“%1$s”下的自定义属性成员“%2$s”不存在。", "RuleUtil_3",
                                "epm-epbs-business", new Object[0]),
                        memberParam.getViewNumber(), memberParam.getMemberNumber()));
            }
            long propId = prop.getId();
            List<MemberBean> members = epbsPropCache.getMembers(propId, viewBean.getId());
            return members.stream().map(BaseBean::getNumber).collect(Collectors.toList());
        } else {
            DimensionBean dimensionBean = epbsModelCache
                    .getDimension(memberParam.getDimNumber());

            long dimensionId = dimensionBean.getId();
            EpbsMemberCache emrMemberCache = EpbsMemberCacheHelper.get(memberParam.getModelId(), dimensionId);
            RangeEnum rangeEnum = RangeEnum.getRangeByVal(memberParam.getRangeNumber());
            // With no range the number is returned without a lookup, so a member that does not
            // exist passes here.
            if (rangeEnum == null) {
                //只取当前成员
                return Collections.singletonList(memberParam.getMemberNumber());
            } else {
                MemberBean member = emrMemberCache
                        .getMember(memberParam.getViewNumber(), memberParam.getMemberNumber());
                if (member == null) {
                    throw new RuleException(String.format(
                            ResManager.loadKDString("视图%1$s下的成员%2$s不存在。", "RuleUtil_4",
                                    "epm-epbs-business", new Object[0]),
                            memberParam.getViewNumber(), memberParam.getMemberNumber()));
                }

                long memberId = member.getId();
                List<MemberBean> members = emrMemberCache.getMembers(memberId, rangeEnum);
                return members.stream().map(BaseBean::getNumber).collect(Collectors.toList());
            }
        }
    }

    /**
     * Same range expansion for a caller that already knows the dimension id: there is no property
     * branch and no dimension lookup, and the member cache is only loaded when a range is given.
     */
    public static List<String> findAllMembers(MemberParam memberParam, long dimensionId) {
        RangeEnum rangeEnum = RangeEnum.getRangeByVal(memberParam.getRangeNumber());
        if (rangeEnum == null) {
            //只取当前成员
            return Collections.singletonList(memberParam.getMemberNumber());
        } else {
            EpbsMemberCache emrMemberCache = EpbsMemberCacheHelper.get(memberParam.getModelId(), dimensionId);
            MemberBean member = emrMemberCache
                    .getMember(memberParam.getViewNumber(), memberParam.getMemberNumber());
            if (member == null) {
                throw new RuleException(String.format(
                        ResManager.loadKDString("视图%1$s下的成员%2$s不存在。", "RuleUtil_4",
                                "epm-epbs-business", new Object[0]),
                        memberParam.getViewNumber(), memberParam.getMemberNumber()));
            }

            long memberId = member.getId();
            List<MemberBean> members = emrMemberCache.getMembers(memberId, rangeEnum);
            return members.stream().map(BaseBean::getNumber).collect(Collectors.toList());
        }
    }


    /**
     * 判断所给成员是否在给定范围内
     *
     * @param numbers 范围
     * @param number  给定成员
     * @return boolean
     */
    @StableApi
    public static boolean existNumber(List<String> numbers, String number) {
        // Plain List.contains: a linear scan using equals, so case and surrounding spaces must
        // match exactly.
        return numbers.contains(number);
    }

    /**
     * 获取表达式参数的格式化输出，函数名统一转为大写
     *
     * @param expression
     * @return
     */
    public static String getExprFormatOperate(ParamItem expression) {
        // Operation and function expressions are written through custom formatters that keep
        // operators as typed and upper-case function names; any other parameter becomes a plus
        // sign followed by its double-quoted text, e.g. +"abc". All spaces are removed from the
        // result at the end, including spaces inside quoted text.
        StringBuffer sb = new StringBuffer();
        if (expression.getParam() instanceof OperationExpr) {
            OperationExpr operationExpr = (OperationExpr) expression.getParam();
            operationExpr.output(sb, new ICustomerFormat() {
                @Override
                public void beforeOutput(Expression ex, StringBuffer sb) {
                    restoreFunctionExpr(ex);
                    if (ex instanceof UnaryOperationExpr && ((UnaryOperationExpr) ex).getOperationType() == 1) {
                        if (sb.length() > 0) {//因为一元取负数，Operation前面已经多加了个,删除它
                            // The space written here is dropped by the final replace, so in effect
                            // the character before the unary operator is deleted.
                            sb.setCharAt(sb.length() - 1, ' ');
                        }
                    }
                }

                @Override
                public void afterOutput(Expression ex, StringBuffer sb) {
                    restoreFunctionExpr(ex);
                }

                @Override
                public String formatOP(String op) {
                    return op;//不改变原来的符号。
                }

                @Override
                public boolean needBracket(BinaryOperationExpr myself, BinaryOperationExpr expression) {
                    // Brackets are added only when comparePRI of the two operation types is
                    // positive; operations of equal priority are written without them.
                    if (OperationType.comparePRI(myself.getOperationType(), expression.getOperationType()) > 0) {
                        return true;
                    } else {
                        return false;
                    }
                }
            });
        } else if (expression.getParam() instanceof FunctionExpr) {
            ((FunctionExpr) expression.getParam()).output(sb, new ICustomerFormat() {
                @Override
                public void beforeOutput(Expression ex, StringBuffer sb) {
                    restoreFunctionExpr(ex);
                }

                @Override
                public void afterOutput(Expression ex, StringBuffer sb) {
                    restoreFunctionExpr(ex);
                }

                @Override
                public String formatOP(String op) {
                    return op;//不改变原来的符号。
                }
            });
        } else {//对于普通的字符也要形成公式
            sb.append("+").append(wrapQuote(expression.toString()));
        }
        return sb.toString().replace(" ", "");
    }

    public static String wrapQuote(String str) {
        return "\"" + str + "\"";
    }

    /**
     * Any Exception from the supplier is replaced by the given exception and the original is not
     * attached; Errors are not caught and pass through.
     */
    public static <T> T checkAndThrowEx(Supplier<T> condition, RuntimeException exception) {
        try {
            return condition.get();
        } catch (Exception e) {
            throw exception;
        }
    }

    /**
     * Each createRuleScript overload delegates to the EpbsRulesFactory singleton and differs only
     * in how the rule is identified.
     */
    @StableApi
    public static Rules createRuleScript(long modelId, long ruleId) {
        return EpbsRulesFactory.getInstance().createRule(modelId, ruleId);
    }

    @StableApi
    public static Rules createRuleScript(long modelId, long ruleId, boolean isDebug) {
        return EpbsRulesFactory.getInstance().createRule(modelId, ruleId, isDebug);
    }

    @StableApi
    public static Rules createRuleScript(long modelId, long domainId, String content) {
        return EpbsRulesFactory.getInstance().createRule(modelId, domainId, content);
    }

    @StableApi
    public static Rules createRuleScript(long id, Long modelId, Long domainId, String number, int seq, int type) {
        return EpbsRulesFactory.getInstance().createRule(id, modelId, domainId, number, seq, type);
    }

    public static BizModelBean getBizModelFromScope(ScopeInfo scopeInfo) {
        // A bizmodel id of 0 returns a new empty BizModelBean instead of a cache lookup.
        if (scopeInfo.getBizmodelId() == 0L) {
            return new BizModelBean();
        } else {
            return EpbsModelCacheHelper.get(scopeInfo.getModelId()).getBizModelById(scopeInfo.getBizmodelId());
        }
    }

    /**
     * 统一度量大数精度
     *
     * @param v 度量值
     * @return Object
     */
    public static Object handleMeasure(Object v) {
        // A BigDecimal stays a BigDecimal, but any other Number is converted through its text,
        // rounded and returned as a double; null and non-numbers come back unchanged. Example: the
        // BigDecimal 1.23456789012345678, with 17 decimals, becomes 1.234567890123457.
        if (v instanceof BigDecimal) {
            BigDecimal bg = (BigDecimal) v;
            if (bg.scale() > MAX_OLAP_SCALE) {
                bg = bg.setScale(MAX_OLAP_SCALE, RoundingMode.HALF_UP);
            }
            return bg;
        } else if (v instanceof Number) {
            // Going through toString keeps a double's shortest decimal form, so 0.1 becomes 0.1
            // rather than the long binary expansion new BigDecimal(0.1) would give.
            BigDecimal bg = new BigDecimal(v.toString());
            if (bg.scale() > MAX_OLAP_SCALE) {
                bg = bg.setScale(MAX_OLAP_SCALE, RoundingMode.HALF_UP);
            }
            return bg.doubleValue();
        } else {
            return v;
        }
    }

    public static void checkHasModifiedGlobalScopeInfo(ScopeInfo scope, BizRuleExecParam.BizRuleExecCommonParam commonParam) {
        // Without execution parameters there is nothing to compare against. For each execution
        // parameter whose dimension is also filtered in the scope, the filter must hold exactly
        // one value equal to the parameter's member number; any other value list, or an empty one,
        // throws. Example: parameter ENT=E1 with filter ENT in [E1] passes, [E1,E2] throws naming
        // E1,E2, and an empty filter throws with the empty marker.
        if (commonParam == null) {
            return;
        }
        if (scope instanceof RelationScopeInfo) {
            // A relation scope checks its relation filters first; if two filters share a name, the
            // later one replaces the earlier in the map and is the one checked.
            Map<String, RelationDimensionFilterItem> filterMap = new HashMap<>(((RelationScopeInfo) scope).getRelationFilters().size());
            for (RelationDimensionFilterItem dimFilter : ((RelationScopeInfo) scope).getRelationFilters()) {
                filterMap.put(dimFilter.getName(), dimFilter);
            }

            for (Map.Entry<String, Pair<Long, String>> e : commonParam.getParams().entrySet()) {
                if (filterMap.containsKey(e.getKey())) {
                    RelationDimensionFilterItem dimFilter = filterMap.get(e.getKey());
                    if (dimFilter != null && !CollectionUtils.isEmpty(dimFilter.getValues())) {
                        // size() <= 1 together with the non-empty check above means exactly one
                        // value.
                        if (dimFilter.getValues().size() <= 1 && dimFilter.getValues().get(0).equals(e.getValue().p2)) {
                            continue;
                        }
                        throw new RuntimeException(
                                String.format(ResManager.loadKDString("RUNS或GETDATASET函数执行时，在scope中不允许重新定义执行参数中“%1$s”的成员“%2$s”为“%3$s”。",
                                        "RuleUtil_5", "epm-epbs-business", new Object[0]), e.getKey(), e.getValue().p2, Joiner.on(',').join(dimFilter.getValues())));
                    } else {
                        throw new RuntimeException(
                                String.format(ResManager.loadKDString("RUNS或GETDATASET函数执行时，在scope中不允许重新定义执行参数中“%1$s”的成员“%2$s”为“%3$s”。",
                                        "RuleUtil_5", "epm-epbs-business", new Object[0]), e.getKey(), e.getValue().p2,
                                        ResManager.loadKDString("空", "RuleUtil_6", "epm-epbs-business", new Object[0])));
                    }
                }
            }
        }
        // The dimension filters are checked for every scope, relation scopes included.
        Map<String, DimensionFilterItem> filterMap = new HashMap<>(scope.getFilters().size());
        for (DimensionFilterItem dimFilter : scope.getFilters()) {
            filterMap.put(dimFilter.getName(), dimFilter);
        }
        for (Map.Entry<String, Pair<Long, String>> e : commonParam.getParams().entrySet()) {
            if (filterMap.containsKey(e.getKey())) {
                DimensionFilterItem dimFilter = filterMap.get(e.getKey());
                if (dimFilter != null && !CollectionUtils.isEmpty(dimFilter.getValues())) {
                    if (dimFilter.getValues().size() <= 1 && dimFilter.getValues().get(0).equals(e.getValue().p2)) {
                        continue;
                    }
                    throw new RuntimeException(
                            String.format(ResManager.loadKDString("RUNS或GETDATASET函数执行时，在scope中不允许重新定义执行参数中“%1$s”的成员“%2$s”为“%3$s”。",
                                    "RuleUtil_5", "epm-epbs-business", new Object[0]), e.getKey(), e.getValue().p2, Joiner.on(',').join(dimFilter.getValues())));
                } else {
                    throw new RuntimeException(
                            String.format(ResManager.loadKDString("RUNS或GETDATASET函数执行时，在scope中不允许重新定义执行参数中“%1$s”的成员“%2$s”为“%3$s”。",
                                    "RuleUtil_5", "epm-epbs-business", new Object[0]), e.getKey(), e.getValue().p2,
                                    ResManager.loadKDString("空", "RuleUtil_6", "epm-epbs-business", new Object[0])));
                }
            }
        }
    }


    /**
     * Same rule as the scope-based overload, over relation filters given by name and a list of
     * fixed dimension filters; either may be empty and is then skipped.
     */
    public static void checkHasModifiedGlobalScopeInfo(Map<String, RelationDimensionFilterItem> relationFixedDimensions,
                                                       List<DimensionFilterItem> fixDimensions, BizRuleExecParam.BizRuleExecCommonParam commonParam) {
        if (commonParam == null) {
            return;
        }
        if (MapUtils.isNotEmpty(relationFixedDimensions)) {
            Map<String, RelationDimensionFilterItem> filterMap = new HashMap<>(relationFixedDimensions);
            commonParam.getParams().entrySet().stream().filter(e -> filterMap.containsKey(e.getKey())).forEach(e -> {
                RelationDimensionFilterItem dimFilter1 = filterMap.get(e.getKey());
                if (dimFilter1 != null && !CollectionUtils.isEmpty(dimFilter1.getValues())) {
                    if (dimFilter1.getValues().size() <= 1 && dimFilter1.getValues().get(0).equals(e.getValue().p2)) {
                        // return only ends this lambda call, so the next parameter is still
                        // checked.
                        return;
                    }
                    throw new RuntimeException(
                            String.format(ResManager.loadKDString("RUNS或GETDATASET函数执行时，在scope中不允许重新定义执行参数中“%1$s”的成员“%2$s”为“%3$s”。",
                                    "RuleUtil_5", "epm-epbs-business", new Object[0]), e.getKey(), e.getValue().p2, Joiner.on(',').join(dimFilter1.getValues())));
                } else {
                    throw new RuntimeException(
                            String.format(ResManager.loadKDString("RUNS或GETDATASET函数执行时，在scope中不允许重新定义执行参数中“%1$s”的成员“%2$s”为“%3$s”。",
                                    "RuleUtil_5", "epm-epbs-business", new Object[0]), e.getKey(), e.getValue().p2,
                                    ResManager.loadKDString("空", "RuleUtil_6", "epm-epbs-business", new Object[0])));
                }
            });
        }

        if (CollectionUtils.isNotEmpty(fixDimensions)) {
            Map<String, DimensionFilterItem> filterMap = Maps.newHashMapWithExpectedSize(fixDimensions.size());
            for (DimensionFilterItem dimFilter : fixDimensions) {
                filterMap.put(dimFilter.getName(), dimFilter);
            }
            commonParam.getParams().entrySet().stream().filter(e -> filterMap.containsKey(e.getKey())).forEach(e -> {
                DimensionFilterItem dimFilter1 = filterMap.get(e.getKey());
                if (dimFilter1 != null && !CollectionUtils.isEmpty(dimFilter1.getValues())) {
                    if (dimFilter1.getValues().size() <= 1 && dimFilter1.getValues().get(0).equals(e.getValue().p2)) {
                        return;
                    }
                    throw new RuntimeException(
                            String.format(ResManager.loadKDString("RUNS或GETDATASET函数执行时，在scope中不允许重新定义执行参数中“%1$s”的成员“%2$s”为“%3$s”。",
                                    "RuleUtil_5", "epm-epbs-business", new Object[0]), e.getKey(), e.getValue().p2, Joiner.on(',').join(dimFilter1.getValues())));
                } else {
                    throw new RuntimeException(
                            String.format(ResManager.loadKDString("RUNS或GETDATASET函数执行时，在scope中不允许重新定义执行参数中“%1$s”的成员“%2$s”为“%3$s”。",
                                    "RuleUtil_5", "epm-epbs-business", new Object[0]), e.getKey(), e.getValue().p2,
                                    ResManager.loadKDString("空", "RuleUtil_6", "epm-epbs-business", new Object[0])));
                }
            });
        }
    }

    /**
     * Any execution parameter on this dimension is rejected, whatever its member.
     */
    public static void checkHasModifiedGlobalScopeInfo(String dimNumber, BizRuleExecParam.BizRuleExecCommonParam commonParam) {
        if (commonParam == null) {
            return;
        }
        if (commonParam.getParams().containsKey(dimNumber)) {
            throw new RuntimeException(String.format(ResManager.loadKDString("RUNS或GETDATASET函数执行时，在scope中不允许重新定义执行参数中“%1$s”的成员“%2$s”。",
                    "RuleUtil_7", "epm-epbs-business", new Object[0]), dimNumber,
                    commonParam.getParams().get(dimNumber)));
        }
    }


    /**
     * Falls back to the exception's full string when its message is empty, and appends the source
     * name and debug line number read from ThreadCache, which print as "null" when unset.
     */
    public static String getBottomMessage(Throwable bottomEx) {
        StringBuilder sb = new StringBuilder();
        String bottomMessage = StringUtils.isEmpty(bottomEx.getMessage()) ? ThrowableHelper.toString(bottomEx) : bottomEx.getMessage();
        sb.append(bottomMessage)
                .append(" ").append(String.format(ResManager.loadKDString("位置 %1$s:%2$s", "RuleUtil_10", "epm-epbs-business", new Object[0]), ThreadCache.get("sourceName"), ThreadCache.get("debugLineNumber")));
        return sb.toString();
    }


    /**
     * Walks down the cause chain. With no cause, or with a KDBizException anywhere below, the
     * original exception is returned; otherwise the deepest cause is. Example: e→A→B returns B,
     * while e→A→K with K a KDBizException returns e.
     */
    public static Throwable getBottomEx(Throwable e) {
        Throwable bottomEx = e.getCause();
        while (bottomEx != null && !(bottomEx instanceof KDBizException)) {
            if (bottomEx.getCause() == null) {
                return bottomEx;
            } else {
                bottomEx = bottomEx.getCause();
            }
        }
        return e;
    }


    /**
     * 获取错误信息
     *
     * @param e
     * @param isDebug
     * @return
     */
    public static String getErrMsg(Throwable e, boolean isDebug) {
        // Null gives an empty string. If any exception in the chain, starting with e itself, is a
        // RhinoException, the script-specific format is used. Otherwise debug mode gives the
        // bottom message with the script location, and normal mode the full string of e.
        Throwable ex = e;
        StringBuilder sb = new StringBuilder();
        if (ex == null) {
            return sb.toString();
        }
        Throwable bottomEx = getBottomEx(e);
        while (ex != null) {
            if (ex instanceof RhinoException) {
                //JS异常特殊处理
                return formatRhinoExceptionErrMsg(e, isDebug, (RhinoException) ex, bottomEx, sb);
            }
            ex = ex.getCause();
        }
        if (isDebug) {
            return sb.append(getBottomMessage(bottomEx)).toString();
        } else {
            return sb.append(ThrowableHelper.toString(e)).toString();
        }
    }

    /**
     * Outside debug mode the full exception string comes first after a line break. A function name
     * on the top script stack frame adds a localized failure prefix naming that function, and the
     * bottom message with its location always closes the text.
     */
    private static String formatRhinoExceptionErrMsg(Throwable e, boolean isDebug, RhinoException ex, Throwable bottomEx, StringBuilder sb) {
        String bottomMessage = getBottomMessage(bottomEx);
        if (!isDebug) {
            sb.append(System.lineSeparator()).append(ThrowableHelper.toString(e));
        }
        if (ex.getScriptStack() != null && ex.getScriptStack().length > 0) {
            if (StringUtils.isNotEmpty(ex.getScriptStack()[0].functionName)) {
                sb.append(String.format(ResManager.loadKDString("%s函数执行失败", "RuleUtil_9", "epm-epbs-business",
                        new Object[0]), ex.getScriptStack()[0].functionName)).append(":");
            }


        }
        return sb.append(bottomMessage).toString();
    }

    /**
     * The value must lie in the field's range. Enum fields compare its text with the enum value
     * names; fields with views look for a member with that number in any listed view of the
     * field's dimension; other fields need a String value that the field itself resolves. Example:
     * Integer 100 on a field with neither enum nor views throws the text-format error even if a
     * member "100" exists.
     */
    public static void checkRelationFieldBean(String col, Object value, IBizModelDim relationFieldBean, Long modelId, String bizModelBeanNumber) {
        AtomicBoolean atomicBoolean = new AtomicBoolean(false);
        if (relationFieldBean.getDataType() == BizModelErDataTypeEnum.ENUMTP) {
            EpbsEnumCache epbsEnumCache = EpbsEnumCacheHelper.get(modelId, relationFieldBean.getEnumId());
            Map<String, EnumValueBean> nameMap = epbsEnumCache.getEnum().getEnumValueBeanByNameMap();
            if (nameMap.containsKey(String.valueOf(value))) {
                atomicBoolean.set(true);
            }
        } else if (CollectionUtils.isNotEmpty(relationFieldBean.getViewIds())) {
            List<Long> views = relationFieldBean.getViewIds();
            // AtomicBoolean lets the lambda record a match; every view is still checked after one
            // matches.
            views.forEach(viewId -> {
                MemberBean member = EpbsMemberCacheHelper.get(modelId, relationFieldBean.getDimensionId())
                        .getMember(viewId, String.valueOf(value));
                if (Objects.nonNull(member)) {
                    atomicBoolean.set(true);
                }
            });
        } else {
            if (value instanceof String) {
                if (Objects.nonNull(relationFieldBean.getMember((String) value))) {
                    atomicBoolean.set(true);
                }
            } else {
                throw new RuleException(String.format(ResManager.loadKDString("指定字段“%s”的成员编码未指定文本格式内容。",
                        "RuleUtil_37", "epm-epbs-business", new Object[0]), col));
            }
        }
        if (!atomicBoolean.get()) {
            throw new RuleException(String.format(ResManager.loadKDString("关系模型%1$s中字段%2$s范围不包含当前成员%3$s。",
                            "RuleUtil_11", "epm-epbs-business", new Object[0]),
                    bizModelBeanNumber, col, value));
        }
    }

    /**
     * Passes when the helper finds no dynamic calculation member; a failure is only logged and
     * returned as false, leaving the decision to the caller.
     */
    public static boolean checkDynamicCalculate(Long modelId, Long bizModelId, String col, Map<String, String> map) {
        boolean passed = new BizModelMemberServiceHelper(modelId, bizModelId).isDynamicCalcMember(map, col) == null;
        if (!passed && LOG.isInfoEnabled()) {
            LOG.info("当前组合存在动态计算的成员，无法新增或者修改数据。");
        }
        return passed;
    }

    public static boolean checkDynamicCalculate(Long modelId, Long bizModelId, Map<String, String> map) {
        boolean passed = new BizModelMemberServiceHelper(modelId, bizModelId).isDynamicCalcMember(map) == null;
        if (!passed && LOG.isInfoEnabled()) {
            LOG.info("当前组合存在动态计算的成员，无法新增或者修改数据。");
        }
        return passed;
    }

    /**
     * 根据字段编码查找关系模型字段
     *
     * @param bizModelBean
     * @param fieldNumber
     * @return
     */
    public static IBizModelDim findRelationFieldBean(BizModelBean bizModelBean, String fieldNumber) {
        // Unlike a plain getBizModelDim call, a missing field throws a RuleException naming the
        // field and the model.
        IBizModelDim bizModelDim = bizModelBean.getBizModelDim(fieldNumber);
        if (Objects.isNull(bizModelDim)) {
            throw new RuleException(
                    String.format(ResManager.loadKDString("字段“%1$s”在关系模型“%2$s”中不存在。", "RuleUtil_12",
                            "epm-epbs-business", new Object[0]), fieldNumber, bizModelBean.getNumber()));
        }
        return bizModelDim;
    }


    /**
     * A Date is returned as is; anything else is turned into text and tried against the thread's
     * patterns in order. Text with a 'T' between date and time fails every pattern with hours and
     * is read by "yyyy-MM-dd", dropping the time, because trailing text is ignored. Null becomes
     * "null", matches nothing and throws.
     */
    public static Date parseDate(Object date) {
        if (date instanceof Date) {
            return (Date) date;
        }
        for (DateFormat dateFormat : DATE_TIME_FORMATTERS.get()) {
            try {
                return dateFormat.parse(String.valueOf(date));
            } catch (Exception e) {
                //ignore
            }
        }

        throw new RuleException(String.format(ResManager.loadKDString("解析日期内容失败，请检查“%s”。", "RuleUtil_18", "epm-epbs-business",
                new Object[0]), date));
    }

    /**
     * Conversion without member checks: decimals are built from the value's text, so null or
     * non-numeric text raises NumberFormatException; date-time values go through parseDate, and
     * any other type is returned unchanged.
     */
    public static Object formatValue(BizModelBean bizModelBean, String fieldNumber, Object value) {
        IBizModelDim bizModelDim = bizModelBean.getBizModelDim(fieldNumber);
        if (bizModelDim == null) {
            throw new RuleException(
                    String.format(ResManager.loadKDString("字段“%1$s”在关系模型“%2$s”中不存在。", "RuleUtil_12",
                            "epm-epbs-business", new Object[0]), fieldNumber, bizModelBean.getNumber()));
        }
        BizModelErDataTypeEnum dataType = bizModelDim.getDataType();
        if (dataType.isDecimal()) {
            return new BigDecimal(String.valueOf(value));
        }
        if (BizModelErDataTypeEnum.DATETIME == dataType) {
            return parseDate(value);
        }
        return value;
    }

    /**
     * 按字段类型格式化并校验字段值
     *
     * @param modelId
     * @param bizModelBean
     * @param fieldNumber
     * @param value
     * @return
     */
    public static Object formatAndCheckValue(long modelId, BizModelBean bizModelBean, String fieldNumber, Object value) {
        // Dimension-backed fields are only checked against their members and returned unconverted.
        // A field with no data type is returned as is; a decimal must parse or a RuleException
        // names the field, and date types go through parseDate.
        IBizModelDim relationFieldBean = findRelationFieldBean(bizModelBean, fieldNumber);
        if (NumberUtil.isNotNull(relationFieldBean.getDimensionId())) {
            checkRelationFieldBean(fieldNumber, value, relationFieldBean, modelId, bizModelBean.getNumber());
            return value;
        }
        BizModelErDataTypeEnum dataType = relationFieldBean.getDataType();
        if (Objects.isNull(dataType)) {
            return value;
        }
        if (dataType.isDecimal()) {
            try {
                return new BigDecimal(String.valueOf(value));
            } catch (Exception e) {
                throw new RuleException(ResManager.loadKDString("数值字段“%s”格式错误，请检查规则内容",
                        "RuleUtil_40", "epm-epbs-business", fieldNumber));
            }
        }
        if (dataType.isDate()) {
            return parseDate(value);
        }
        return value;
    }

    /**
     * The value is first converted by data type; a decimal null becomes zero because
     * String.valueOf(null) is "null". If conversion throws, the text is evaluated by FelEngine,
     * and if that fails too it is returned wrapped in backquotes as expression text. Types other
     * than decimal and date-time are returned unchanged.
     */
    public static Object formatValueByDataType(String dataType, Object value) {
        try {
            if (BizModelErDataTypeEnum.isDecimal(dataType)) {
                String val = String.valueOf(value);
                if ("null".equals(val)) {
                    return BigDecimal.ZERO;
                }
                return new BigDecimal(val);
            } else if (!BizModelErDataTypeEnum.DATETIME.getCode().equals(dataType)) {
                return value;
            } else {
                return parseDate(value);
            }
        } catch (Exception e) {
            try {
                return FelEngine.instance.eval(String.valueOf(value));
            } catch (Exception ex) {
                // 当作表达式文本处理
                return formatValueExpression(String.valueOf(value));
            }
        }
    }

    /**
     * 格式化为表达式
     *
     * @param value
     * @return
     */
    private static String formatValueExpression(String value) {
        // Example: x+y becomes `x+y`.
        return String.format("`%s`", value);
    }

    public static boolean checkBizModelStatus(BizModelBean bizModelBean) {
        // Never returns false; a disabled model throws instead.
        if (!bizModelBean.isEnable()) {
            throw new RuleException(String.format(ResManager.loadKDString("“%s”模型处于禁用状态，请启用模型后重试。", "RuleUtil_13",
                    "epm-epbs-business", new Object[0]), bizModelBean.getNumber()));
        }
        return true;
    }

    public static void checkBizModelIsInCurrentDomain(BizModelBean bizModelBean, Long domainId) {
        // Domain ids are compared with equals, so two Long objects with the same value match.
        if (!bizModelBean.getBizModelDomainId().equals(domainId)) {
            throw new RuleException(String.format(ResManager.loadKDString("“%s”模型不属于当前业务模型，不能执行当前函数。", "RuleUtil_19",
                    "epm-epbs-business", new Object[0]), bizModelBean.getNumber()));
        }
    }

    /**
     * The expression is a comma list of dimension@member pairs or bare field names. Short
     * dimension numbers are first replaced by full ones, each element is checked against the
     * model, and the rewritten list is returned. In an extended multidimensional model at most one
     * metric may appear and it is moved into the measure key dimension. Example: with
     * getMeasureKeyDim giving Metric, "acct@A1,amt" with metric amt becomes "acct@A1,Metric@amt",
     * and a bare non-metric "acct" becomes "acct@ALL".
     */
    public static String checkExpression(BizModelBean bizModelBean, String expression, Long modelId) {
        String[] split = expression.split(",");
        EpbsModelCache epbsModelCache = EpbsModelCacheHelper.get(modelId);
        Map<String, String> shortDimNum2DimNum = epbsModelCache.getShortDimNum2DimNum();
        String metricName = null;
        for (int i = 0; i < split.length; i++) {
            String fieldAndValue = split[i];
            // Limit 2 keeps any further '@' inside the member part.
            String[] dimAndMember = fieldAndValue.split("@", 2);
            if (dimAndMember.length == 2) {
                dimAndMember[0] = shortDimNum2DimNum.getOrDefault(dimAndMember[0], dimAndMember[0]);
                if (bizModelBean.isRelationModel() || bizModelBean.isExtMultiModel()) {
                    // The number-to-field map is rebuilt for each element, and Collectors.toMap
                    // throws if two fields share a number.
                    Map<String, BizModelFieldBean> fields = bizModelBean.getBizModelFieldMap().values().stream()
                            .collect(Collectors.toMap(BaseBean::getNumber, bean -> bean));
                    if (!fields.containsKey(dimAndMember[0])) {
                        throw new RuleException(String.format(ResManager.loadKDString("关系模型“%1$s”指定的“%2$s”字段存在无效的内容。", "RuleUtil_15",
                                "epm-epbs-business", new Object[0]), bizModelBean.getNumber(), fieldAndValue));
                    } else {
                        //字段面板选择了成员编码，需要做合法性校验
                        BizModelFieldBean relationFieldBean = fields.get(dimAndMember[0]);
                        if (NumberUtil.isNotNull(relationFieldBean.getDimensionId())) {
                            checkRelationFieldBean(dimAndMember[0], dimAndMember[1], relationFieldBean, modelId, bizModelBean.getNumber());
                        }

                        // The member given with a metric is discarded: "amt@x" becomes "<measure
                        // key dimension>@amt".
                        if (bizModelBean.isExtMultiModel() && bizModelBean.getBizModelDim(dimAndMember[0]).isMetric()) {
                            if (metricName != null) {
                                throw new RuleException(String.format(ResManager.loadKDString("RUNS函数的计算表达式格式不正确，已经存在计算字段“%s”。", "RuleFunctionManager_9", "epm-epbs-business", new Object[0]), metricName));
                            }
                            //处理成多维的指标，做替换
                            dimAndMember[1] = dimAndMember[0];
                            dimAndMember[0] = getMeasureKeyDim(bizModelBean);
                            metricName = dimAndMember[1];
                        }
                    }
                } else {
                    // Multidimensional models need the member among the model's members of that
                    // dimension; an empty member set always fails.
                    Set<MemberBean> members = epbsModelCache.getBizModelAllDimMembers(bizModelBean.getId(), dimAndMember[0]);
                    if (CollectionUtils.isEmpty(members) || members.stream().noneMatch(bean -> bean.getNumber().equals(dimAndMember[1]))) {
                        throw new RuleException(String.format(ResManager.loadKDString("多维模型“%1$s”指定的“%2$s”维度组合存在无效的内容。", "RuleUtil_16",
                                "epm-epbs-business", new Object[0]), bizModelBean.getNumber(), fieldAndValue));
                    }
                }
                // Written back so the returned text carries the full dimension number.
                split[i] = String.join("@", dimAndMember);
            } else {
                // A bare element must be a field number; outside extended multidimensional models
                // it is returned unchanged.
                Map<Long, BizModelFieldBean> relationFieldMap = bizModelBean.getBizModelFieldMap();
                if (relationFieldMap.values().stream().noneMatch(bean -> bean.getNumber().equals(fieldAndValue))) {
                    throw new RuleException(String.format(ResManager.loadKDString("函数指定的“%s”维度成员组合或者维度成员与字段的组合存在无效的内容。", "RuleUtil_17",
                            "epm-epbs-business", new Object[0]), fieldAndValue));
                }
                if (bizModelBean.isExtMultiModel()) {
                    if (!bizModelBean.getBizModelDim(fieldAndValue).isMetric()) {
                        split[i] = String.join("@", fieldAndValue, "ALL");
                    } else {
                        if (metricName != null) {
                            throw new RuleException(String.format(ResManager.loadKDString("RUNS函数的计算表达式格式不正确，已经存在计算字段“%s”。", "RuleFunctionManager_9", "epm-epbs-business", new Object[0]), metricName));
                        }
                        metricName = fieldAndValue;
                        split[i] = String.join("@", getMeasureKeyDim(bizModelBean), fieldAndValue);
                    }
                }
            }
        }
        return String.join(",", split);
    }

    @NotNull
    public static List<String> getUniqueFields(BizModelBean bizModelBean) {
        // The unique check holds comma-separated field ids; ids that resolve to no field are
        // skipped and the listed order is kept.
        List<String> uniqueFields = new ArrayList<>();
        for (String uniqueFieldId : bizModelBean.getUniquecheck().split(",")) {
            IBizModelDim bizModelDim = bizModelBean.getBizModelDim(LongUtil.toLong(uniqueFieldId));
            if (bizModelDim != null) {
                uniqueFields.add(bizModelDim.getNumber());
            }
        }
        return uniqueFields;
    }

    @NotNull
    public static List<BizModelFieldBean> getUniqueFieldBeans(BizModelBean bizModelBean) {
        // With a unique check the listed fields are returned by id, skipping unknown ids; without
        // one every non-metric field counts as unique.
        String uniquecheck = bizModelBean.getUniquecheck();
        if (StringUtils.isNotEmpty(uniquecheck)) {
            return Arrays.stream(uniquecheck.split(",")).map(LongUtil::toLong)
                    .map(id -> (BizModelFieldBean) bizModelBean.getBizModelFieldMap().get(id)).filter(Objects::nonNull)
                    .collect(Collectors.toList());
        } else {
            return bizModelBean.getBizModelDimCollection()
                    .stream().filter(bizModelDim -> !bizModelDim.isMetric()).map(bizModelDim -> {
                        return (BizModelFieldBean) bizModelDim;
                    }).collect(Collectors.toList());
        }
    }

    @NotNull
    public static Set<String> getMustInputFieldBeans(BizModelBean bizModelBean) {
        // Numbers of fields flagged must-input, collected in a set, so order carries no meaning.
        Set<String> mustInputFields = new HashSet<>();
        bizModelBean.getBizModelFieldMap().forEach((k, v) -> {
            if (v.getMustInput()) {
                mustInputFields.add(v.getNumber());
            }
        });
        return mustInputFields;
    }

    public static List<RdRow> getAllRdRows(RdQueryComInfo rdQueryComInfo) {
        // Keeps the row limit on.
        return getAllRdRows(rdQueryComInfo, true);
    }

    /**
     * 从实体中取出所有数据，多维模型指定了join时与关联模型做内连接
     *
     * @param rdQueryComInfo
     * @return
     */
    public static List<RdRow> getAllRdRows(RdQueryComInfo rdQueryComInfo, boolean isLimitQuerySize) {
        //如果是多维主表
        BizModelBean bizModelBean = EpbsModelCacheHelper.get(rdQueryComInfo.getModelId()).getBizModelById(rdQueryComInfo.getBizModelId());
        // Multidimensional models are read through the two-argument overload; when a join filter
        // exists and rows came back, the joined model is queried only for the key values these
        // rows hold and the two row sets are inner-joined in memory. Other models go straight to
        // the paged read.
        if (bizModelBean.isMultiModel()) {
            List<RdRow> allRdRows = getAllRdRows(rdQueryComInfo, RdServiceFactory.getQueryService(rdQueryComInfo));
            //做内连接查询操作
            if (!CollectionUtils.isEmpty(rdQueryComInfo.getJoinFilter()) && !CollectionUtils.isEmpty(allRdRows)) {
                // Only the first join filter is used.
                EPDMFilter joinFilter = (EPDMFilter) rdQueryComInfo.getJoinFilter().get(0);
                String joinModelNumber = joinFilter.getJoinModelNumber();
                RdQueryComInfo rdQueryComInfoJoin = new RdQueryComInfo(rdQueryComInfo.getModelId(), joinModelNumber);
                // Every field of the joined model is selected so that any of them can serve as a
                // join key.
                rdQueryComInfoJoin.setSelects(new ArrayList<>());
                Collection<IBizModelDim> bizModelDimCollection = EpbsModelCacheHelper.get(rdQueryComInfo.getModelId()).getBizModelByNum(joinModelNumber).getBizModelDimCollection();
                bizModelDimCollection.forEach(dim -> rdQueryComInfoJoin.getSelects().add(dim.getNumber()));
                Map<String, String> joinFieldMap = joinFilter.getJoinFieldMap(bizModelBean);
                //构造join的过滤条件
                Map<String, List<Object>> joinField2ValueMap = new HashMap<>();
                // For each main row, the value of each left join field is added to the list for
                // its right field; these lists become the in conditions that narrow the joined
                // query.
                allRdRows.forEach(rdRow -> {
                    joinFieldMap.forEach((key, value) -> joinField2ValueMap.computeIfAbsent(value, k -> new ArrayList<>()).add(rdRow.getValueByType(key)));
                });
                EPDMFilter joinModelFilter = null;
                for (Map.Entry<String, String> entry : joinFieldMap.entrySet()) {
                    String k = entry.getKey();
                    String v = entry.getValue();
                    if (joinModelFilter == null) {
                        joinModelFilter = new EPDMFilter(k, "in", joinField2ValueMap.get(v));
                    } else {
                        joinModelFilter.and(new EPDMFilter(k, "in", joinField2ValueMap.get(v)));
                    }
                    rdQueryComInfoJoin.setCustomFilter(joinModelFilter);
                }
                List<RdRow> joinAllRdRows = getAllRdRows(rdQueryComInfoJoin, RdServiceFactory.getQueryService(rdQueryComInfoJoin));
                // An inner join with an empty right side is empty, so no join is attempted.
                if (CollectionUtils.isEmpty(joinAllRdRows)) {
                    return new ArrayList<>();
                }
                // Joined rows are rebuilt with the main rows' metadata, and the select list of the
                // original query decides which columns are taken.
                RdResultSetMetaData leftMetaData = allRdRows.get(0).getMetaData();
                //在数据集中,根据from和joinModel的数据进行join，然后取对应的数据字段
                RowMeta leftDataSetRowMeta = createRowMeta(allRdRows);
                RowMeta rightDataSetRowMeta = createRowMeta(joinAllRdRows);
                // try-with-resources closes both row data sets, and the selected result below,
                // even when building a row fails.
                try (DataSet leftDataSet = new RdRowDataSet(allRdRows, leftDataSetRowMeta);
                     DataSet rightDataSet = new RdRowDataSet(joinAllRdRows, rightDataSetRowMeta)) {
                    JoinDataSet join = leftDataSet.join(rightDataSet, JoinType.INNER);
                    // 按第一个关联字段连接后取数
                    for (Map.Entry<String, String> entry : joinFieldMap.entrySet()) {
                        String leftField = entry.getKey();
                        String rightField = entry.getValue();
                        join = join.on(leftField, rightField);
                        // distinct drops identical result rows that appear when one main row
                        // matches several joined rows with the same selected values.
                        try (DataSet on = join.select(rdQueryComInfo.getSelects().toArray(new String[]{})).finish().distinct()) {
                            List<RdRow> rdRows = new ArrayList<>();
                            on.forEach(data -> {
                                if (data instanceof AbstractRow) {
                                    Object[] values = ((AbstractRow) data).values();
                                    rdRows.add(RdRow.buildRow(leftMetaData, values));
                                }
                            });
                            return rdRows;
                        }
                    }
                }
            } else {
                return allRdRows;
            }
        }
        return getAllRdRows(rdQueryComInfo, RdServiceFactory.getQueryService(rdQueryComInfo), isLimitQuerySize);
    }

    @NotNull
    private static RowMeta createRowMeta(List<RdRow> allRdRows) {
        // Column names and types come from the first row's metadata, so all rows are taken to
        // share it; no rows give a meta with no fields.
        if (CollectionUtils.isEmpty(allRdRows)) {
            return new RowMeta(new Field[]{});
        }
        List<RdColumn> colMetaDatas = allRdRows.get(0).getMetaData().getColMetaDatas();
        int size = colMetaDatas.size();
        List<String> fields = new ArrayList<>(size);
        List<DataType> types = new ArrayList<>(size);
        for (RdColumn colMetaData : colMetaDatas) {
            fields.add(colMetaData.getMdName());
            types.add(colMetaData.rowMetaDataType());
        }
        return RowMetaFactory.createRowMeta(fields.toArray(new String[]{}), types.toArray(new DataType[]{}));
    }

    @NotNull
    public static RowMeta createRowMeta(BizModelBean bizModelBean, List<String> fields) {
        // Types come from each field's data type in the model, and fields map one to one to
        // columns in list order.
        if (CollectionUtils.isEmpty(fields)) {
            return new RowMeta(new Field[]{});
        }
        List<DataType> types = new ArrayList<>(fields.size());
        for (String field : fields) {
            types.add(bizModelErDataTypeEnum2DataType(bizModelBean.getBizModelDim(field).getDataType()));
        }
        return RowMetaFactory.createRowMeta(fields.toArray(new String[]{}), types.toArray(new DataType[]{}));
    }


    @NotNull
    public static RowMeta createRowMeta(RdRow rdRow) {
        List<RdColumn> colMetaDatas = rdRow.getMetaData().getColMetaDatas();
        int size = colMetaDatas.size();
        List<String> fields = new ArrayList<>(size);
        List<DataType> types = new ArrayList<>(size);
        for (RdColumn colMetaData : colMetaDatas) {
            fields.add(colMetaData.getMdName());
            types.add(colMetaData.rowMetaDataType());
        }
        return RowMetaFactory.createRowMeta(fields.toArray(new String[]{}), types.toArray(new DataType[]{}));
    }

    private static DataType bizModelErDataTypeEnum2DataType(BizModelErDataTypeEnum bizModelErDataTypeEnum) {
        // Numeric kinds map to BigDecimal, date-time to Date, and every other kind, enums
        // included, to String.
        switch (bizModelErDataTypeEnum) {
            case NUMBER:
            case CURRENCY:
            case RATIO:
            case LONG:
            case INTEGER:
                return DataType.BigDecimalType;
            case DATETIME:
                return DataType.DateType;
            default:
                return DataType.StringType;
        }
    }

    /**
     * 从实体中取出所有数据，按每页1万行分页查询
     *
     * @param rdQueryComInfo
     * @param rdQueryService
     * @return
     */
    public static List<RdRow> getAllRdRows(RdQueryComInfo rdQueryComInfo, IRdQueryService rdQueryService) {
        // Keeps the row limit on.
        return getAllRdRows(rdQueryComInfo, rdQueryService, true);
    }

    /**
     * 从实体中取出所有数据，按每页1万行分页查询
     *
     * @param rdQueryComInfo
     * @param rdQueryService
     * @param isLimitQuerySize 是否限制最大查询行数
     * @return
     */
    public static List<RdRow> getAllRdRows(RdQueryComInfo rdQueryComInfo, IRdQueryService rdQueryService, boolean isLimitQuerySize) {
        // There are three ways to read. A model for which isRdModelAndStoreByMDD holds is read in
        // one page of the query size, or Integer.MAX_VALUE when none is set, without the row
        // limit. A positive query size gives one page of that size. Otherwise pages of 10000 are
        // read up to the last page. Example: 25000 rows give pages 1, 2 and 3; 600000 rows with
        // the limit on throw after the first page. Pages with null rows add nothing.
        List<RdRow> rdRows = new ArrayList<>();
        if (BizModelServiceHelper.isRdModelAndStoreByMDD(rdQueryComInfo.getModelId(), rdQueryComInfo.getBizModelId())) {
            try (RdResultSet rdResultSet = rdQueryService.queryData(rdQueryComInfo, 1,
                    rdQueryComInfo.getQuerySize() > 0 ? rdQueryComInfo.getQuerySize() : Integer.MAX_VALUE)) {
                if (Objects.nonNull(rdResultSet.getRows())) {
                    Collections.addAll(rdRows, rdResultSet.getRows());
                }
                return rdRows;
            }
        }

        if (rdQueryComInfo.getQuerySize() > 0) {
            try (RdResultSet rdResultSet = rdQueryService.queryData(rdQueryComInfo, 1, rdQueryComInfo.getQuerySize())) {
                if (Objects.nonNull(rdResultSet.getRows())) {
                    Collections.addAll(rdRows, rdResultSet.getRows());
                }
                return rdRows;
            }
        }

        int bizPageSize = 10000;
        try (RdResultSet rdResultSet = rdQueryService.queryData(rdQueryComInfo, 1, bizPageSize)) {
            if (isLimitQuerySize && rdResultSet.getPager().getTotal() > SELECT_MAX_ROW) {
                throw new RuleException(ResManager.loadKDString("查询返回的数据量超过最大限制%s，请增加条件减少数据量。", "RuleUtil_23",
                        "epm-epbs-business", SELECT_MAX_ROW));
            }
            if (Objects.nonNull(rdResultSet.getRows())) {
                Collections.addAll(rdRows, rdResultSet.getRows());
            }
            // The last page number is taken from the first result only.
            int lastPage = rdResultSet.getPager().getLast();
            for (int page = 2; page <= lastPage; page++) {
                try (RdResultSet nextResultSet = rdQueryService.queryData(rdQueryComInfo, page, bizPageSize)) {
                    if (Objects.nonNull(nextResultSet.getRows())) {
                        Collections.addAll(rdRows, nextResultSet.getRows());
                    }
                }
            }
            return rdRows;
        }
    }

    public static List<Long> getRdRowIdsExcludeDynamicCalc(RdQueryComInfo rdQueryComInfo) {
        // Reads every page of 10000 with no row limit and returns the primary key of each row in
        // page order.
        IRdQueryService rdQueryService = RdServiceFactory.getQueryService(rdQueryComInfo);
        List<RdRow> rdRows = new ArrayList<>();

        int bizPageSize = 10000;
        try (RdResultSet rdResultSet = rdQueryService.queryData(rdQueryComInfo, 1, bizPageSize)) {
            Collections.addAll(rdRows, rdResultSet.getRows());
            for (int page = 2; page <= rdResultSet.getPager().getLast(); page++) {
                try (RdResultSet nextResultSet = rdQueryService.queryData(rdQueryComInfo, page, bizPageSize)) {
                    Collections.addAll(rdRows, nextResultSet.getRows());
                }
            }
        }
        return rdRows.stream().map(RdRow::getPkId).collect(Collectors.toList());
    }

    /**
     * 找到涉及的模型字段，并翻译成为数据库对应的字段名称
     *
     * @param scopeModel
     * @param joinModel
     * @param conditions
     * @param function
     * @return
     */
    public static EPDMFilter createJoinFilter(BizModelBean scopeModel, BizModelBean joinModel, String conditions, Function<String, String> function) {
        // Conditions look like "S.a=J.b,S.c=J.d"; each side names a model and a field and is
        // translated to cube.field, and the pairs are joined with and. The join table and join
        // model number are set on the filter after each pair. An empty condition string fails the
        // format check because it yields a single piece without '='.
        String[] conditionArr = conditions.split(",");
        EPDMFilter epdmFilter = null;
        for (String join : conditionArr) {
            String[] split = join.split("=");
            // "a=b=c" gives three pieces and is rejected.
            if (split.length != 2) {
                throw new RuleException(ResManager.loadKDString("join条件格式错误，请检查。", "RuleUtil_25", "epm-epbs-business", new Object[0]));
            }
            String left = split[0].trim();
            String right = split[1].trim();
            String leftExpression = replaceModelAndField2DB(scopeModel, joinModel, function, left);
            String rightExpression = replaceModelAndField2DB(scopeModel, joinModel, function, right);
            if (epdmFilter == null) {
                epdmFilter = new EPDMFilter(leftExpression, "=", rightExpression);
            } else {
                epdmFilter = epdmFilter.and(new EPDMFilter(leftExpression, "=", rightExpression));
            }
            epdmFilter.setJoinTable(joinModel.getCube());
            epdmFilter.setJoinModelNumber(joinModel.getNumber());
        }
        return epdmFilter;
    }

    private static String replaceModelAndField2DB(BizModelBean scopeModel, BizModelBean joinModel, Function<String, String> function, String s2) {
        // Splits at the first '.' only, so a field part may itself contain dots, and the function
        // is applied to the model and field parts separately. The model must be the scope or the
        // join model; when both have the same number the join cube is used. The field is kept as
        // written when the scope model is multidimensional and otherwise converted by
        // convertFieldName, for both sides alike.
        String[] split1 = s2.split("\\.", 2);
        if (split1.length == 1) {
            throw new RuleException(ResManager.loadKDString("join的条件必须指定模型。", "RuleUtil_26", "epm-epbs-business", new Object[0]));
        }
        String content1 = function.apply(split1[0]);
        String cube = "";
        if (content1.equals(scopeModel.getNumber())) {
            cube = scopeModel.getCube();
        }
        if (content1.equals(joinModel.getNumber())) {
            //from 和join 模型
            cube = joinModel.getCube();
        }
        if (StringUtils.isEmpty(cube)) {
            throw new RuleException(
                    String.format(ResManager
                                    .loadKDString("当前指定模型“%s”不符合要求，必须是SCOPE函数和JOIN函数的数据模型。", "RuleUtil_27", "epm-epbs-business", new Object[0]), content1));
        }

        String content2 = function.apply(split1[1]);

        String field = scopeModel.isMultiModel() ? content2 :
                BizModelErInitHelper.convertFieldName(content2);
        return String.join(".", cube, field);
    }


    public static boolean isBizModelMulti(EpbsModelCache modelCache, String bizModelNumber) {
        return modelCache.getBizModelByNum(bizModelNumber).isMultiModel();
    }

    /**
     * 是关系型数据存储条件
     *
     * @param modelId
     * @param bizModelNumber
     * @return
     */
    public static boolean isRelationModel(long modelId, String bizModelNumber) {
        // Any model that is not multidimensional counts as relational here.
        return !isBizModelMulti(EpbsModelCacheHelper.get(modelId), bizModelNumber);
    }

    public static boolean isMddxModel(long modelId, String bizModelNumber) {
        return EpbsModelCacheHelper.get(modelId).getBizModelByNum(bizModelNumber).isMddx();
    }

    /**
     * 查询字段的编码
     *
     * @param modelCache
     * @param bizModelNumber
     * @return
     */
    public static List<String> queryMultiBizModelFields(EpbsModelCache modelCache, String bizModelNumber) {
        // Numbers of all non-metric fields, in model order.
        return modelCache.getBizModelByNum(bizModelNumber)
                .getBizModelDimCollection().stream().filter(bizModelDim -> !bizModelDim.isMetric()).map(IBizModelDim::getNumber).collect(Collectors.toList());
    }

    public static void addGlobalFilter(Map<String, Map<String, List<Object>>> filterMap, RuleComputeVO ruleComputeVO) {
        // Builds a parameterized condition: for each field and operator, the converted field name,
        // the operator and one '?' per value inside parentheses, joined by "and". Parameters are
        // added in the same loop as their placeholders, so both stay aligned. Example: amt > [5]
        // and name in [a,b] give "<amt> > ( ? ) and <name> in ( ? , ? ) " with parameters 5, a, b;
        // cutting the trailing "and" leaves a final space. An empty map leaves the condition
        // unset.
        StringJoiner conditionJoiner = new StringJoiner(" ");
        if (MapUtils.isNotEmpty(filterMap)) {
            filterMap.forEach((field, condition) -> {
                condition.forEach((link, value) -> {
                    conditionJoiner.add(BizModelErInitHelper.convertFieldName(field));
                    conditionJoiner.add(link).add("(");
                    //添加参数占位符及参数
                    for (int i = 0; i < value.size(); i++) {
                        Object v = value.get(i);
                        conditionJoiner.add("?");
                        if (v instanceof Number) {
                            // Numbers are sent as BigDecimal built from their text and everything
                            // else as a String; the type tag is the simple class name of the
                            // DataType constant.
                            ruleComputeVO.addConditionParamVO(new RuleComputeVO.ConditionParamVO(DataType.BigDecimalType.getClass().getSimpleName(), new BigDecimal(String.valueOf(v))));
                        } else {
                            ruleComputeVO.addConditionParamVO(new RuleComputeVO.ConditionParamVO(DataType.StringType.getClass().getSimpleName(), String.valueOf(v)));
                        }

                        if (i != value.size() - 1) {
                            conditionJoiner.add(",");
                        }
                    }
                    conditionJoiner.add(")");
                    conditionJoiner.add("and");
                });
            });
            ruleComputeVO.setCondition(conditionJoiner.toString().substring(0, conditionJoiner.length() - "and".length()));
        }
    }

    private static QFilter createQfilter(String key, Map.Entry<String, List<Object>> valueEntry) {
        return new QFilter(key, valueEntry.getKey(), IntStream.range(0, valueEntry.getValue().size()).mapToObj(i -> "?").collect(Collectors.toList()));
    }

    /**
     * 兼容维度编码
     * 维度成员串字符串维度编码@成员编码
     *
     * @param modelId
     * @param dimCode D_001@D001,D_002@D002
     * @return
     */
    public static Map<String, Pair<Long, String>> parseDimStr(long modelId, String dimCode) {
        // Each item is split at the first '@' or '.', so "ENT.E1" equals "ENT@E1". A short
        // dimension number is looked up first, then a full number that must exist, and the member
        // must exist in the dimension's default view. The map is keyed by full dimension number,
        // so a repeated dimension keeps the last item. An empty string gives an empty map.
        Map<String, Pair<Long, String>> dimMap = new HashMap<>(4);
        if (!StringUtils.isEmpty(dimCode)) {
            // 编码可能是维度编码或者简称
            EpbsModelCache epbsModelCache = EpbsModelCacheHelper.get(modelId);
            Collection<DimensionBean> dimensionCollection = epbsModelCache.getDimensionCollection();

            // 维度对象编码兼容
            Map<String, String> shortNumMap = new HashMap<>(16);
            // If two dimensions share a short number, the later one wins.
            dimensionCollection.forEach(dimensionBean -> shortNumMap.put(dimensionBean.getShortNumber(), dimensionBean.getNumber()));
            String[] dims = dimCode.split(",");
            for (String temp : dims) {
                String[] split = temp.split("[@.]", 2);
                if (split.length < 2) {
                    throw new RuleException(
                            String.format(ResManager.loadKDString("维度成员串“%s”格式错误，格式为维度@成员。", "RuleUtil_20",
                                    "epm-epbs-business", new Object[0]), temp));
                }
                String dim = split[0].trim();
                String mem = split[1].trim();
                String key;
                if (shortNumMap.containsKey(dim)) {
                    key = shortNumMap.get(dim);
                } else {
                    if (epbsModelCache.getDimension(dim) == null) {
                        throw new RuleException(
                                String.format(ResManager.loadKDString("维度编码%s不存在", "RuleUtil_21",
                                        "epm-epbs-business", new Object[0]), dim));
                    } else {
                        key = dim;
                    }
                }
                ViewBean defaultView = epbsModelCache.getDefaultView(key);
                EpbsMemberCache epbsMemberCache = EpbsMemberCacheHelper.get(modelId, key);
                MemberBean member = epbsMemberCache.getMember(defaultView.getId(), mem);
                if (member == null) {
                    throw new RuleException(
                            String.format(ResManager.loadKDString("成员编码%s不存在", "RuleUtil_22",
                                    "epm-epbs-business", new Object[0]), mem));
                }
                dimMap.put(key, Pair.onePair(member.getId(), member.getNumber()));
            }
        }
        return dimMap;
    }

    /**
     * 设置数据日志
     *
     * @param content
     * @param modelBean
     */
    public static void putFunctionContent(Object content, BizModelBean modelBean) {
        // Overwrites any earlier values stored for this thread.
        ThreadCache.put(RULE_DATA_CHANGED, content);
        ThreadCache.put(RULE_DATA_MODEL_BEAN, modelBean);
    }

    public static void saveDataTraceLog(List<Map<String, Object>> list, ComputingContext ctx) {
        // Only maps whose data object is a RuleComputeVO get field detail: each job's last metric,
        // minus its first character, names a field, matched case-insensitively to the model's
        // field numbers and kept as is when none matches. The VO's filter map is rebuilt as an
        // and-chained filter, the matching row ids are read, and every field maps to those ids.
        // Then every map, with or without detail, becomes one TraceInfoParam, and all are logged
        // in one call.
        for (Map<String, Object> map : list) {
            Object obj = map.get(RULE_DATA_OBJECT);
            List<Long> dataIds = new ArrayList<>(10);
            if (obj instanceof RuleComputeVO) {
                // A "bean" entry in the map overrides the context's model.
                BizModelBean bizModelBean = (BizModelBean) map.getOrDefault("bean", ctx.getBizModelBean());
                List<String> fields = ((RuleComputeVO) obj).getJobs().stream().map(job -> {
                    String fField = job.getMetrics().get(job.getMetrics().size() - 1).substring(1);
                    Optional<String> first = bizModelBean.getBizModelDimCollection().stream().map(IBizModelDim::getNumber).filter(number -> number.equalsIgnoreCase(fField)).findFirst();
                    return first.orElse(fField);
                }).collect(Collectors.toList());
                //构造filter
                RdQueryComInfo queryComInfo = new RdQueryComInfo(ctx.getModelId(), bizModelBean.getId());
                Map<String, Map<String, List<Object>>> filterMap = ((RuleComputeVO) obj).getFilterMap();
                EPDMFilter qfBuilder = null;
                for (Map.Entry<String, Map<String, List<Object>>> entry : filterMap.entrySet()) {
                    String field = entry.getKey();
                    Map<String, List<Object>> fieldFilter = entry.getValue();
                    for (Map.Entry<String, List<Object>> temp : fieldFilter.entrySet()) {
                        String link = temp.getKey();
                        List<Object> vals = temp.getValue();
                        if (qfBuilder == null) {
                            qfBuilder = new EPDMFilter(field, link, vals);
                        } else {
                            qfBuilder.and(new EPDMFilter(field, link, vals));
                        }
                    }
                }
                queryComInfo.setSelects(Collections.singletonList("id"));
                queryComInfo.setCustomFilter(qfBuilder);
                //获取数据
                List<Long> ids = getRdRowIdsExcludeDynamicCalc(queryComInfo);
                dataIds.addAll(ids);
                Map<String, Set<Long>> updateRowsFieldToIds = new HashMap<>(16);
                for (String field : fields) {
                    // Each field gets its own copy of the id set.
                    updateRowsFieldToIds.put(field, new HashSet<>(dataIds));
                }
                map.put("fieldsMap", updateRowsFieldToIds);
            }
        }
        List<TraceInfoParam> params = list.stream().map(li -> {
            // A missing event type in the context defaults to C1, and a Long data object is
            // recorded as the old id.
            TraceInfoParam param = new TraceInfoParam(ctx.getEventTypeEnum() == null ? EventTypeEnum.C1 : ctx.getEventTypeEnum());
            param.setUpdateFieldMap(li.get("fieldsMap") == null ? null : (Map<String, Set<Long>>) li.get("fieldsMap"));
            param.setUserName(li.get("username") == null ? null : (String) li.get("username"));
            param.setOpDesc(li.get("opdesc") == null ? null : li.get("opdesc"));
            param.setOpDate(li.get("opdate") == null ? null : (Date) li.get("opdate"));
            param.setTraceId(li.get("traceid") == null ? null : (String) li.get("traceid"));
            param.setOlapTraceId(li.get("olaptraceid") == null ? null : (String) li.get("olaptraceid"));
            param.setSourceId(li.get("eventsourceid") == null ? null : (Long) li.get("eventsourceid"));
            if (li.get(RULE_DATA_OBJECT) instanceof Long) {
                param.setOldId((Long) li.get(RULE_DATA_OBJECT));
            }
            return param;
        }).collect(Collectors.toList());
        DataTraceHelper.logDataTrace(params);
    }

    /**
     * 计算扩展字段有哪些字段缺失
     *
     * @param bizModelBean 业务模型
     * @param existFields  存在的字段
     * @return
     */
    public static List<String> missedExtendFields(BizModelBean bizModelBean, List<String> existFields) {
        // Returns the extended fields absent from existFields, in model order.
        List<String> numbers = bizModelBean.getBizModelDimCollection().stream()
                .filter(bizModelDim -> bizModelDim.getMdDimType() == MDDimTypeEnum.EXDEND).map(IBizModelDim::getNumber).collect(Collectors.toList());
        numbers.removeAll(existFields);
        return numbers;
    }

    /**
     * 根据是否跨模型生成取数函数
     *
     * @param cube
     * @param expression
     * @param noCrossCube 是否不跨模型
     * @return
     */
    public static String cubeFunction(String cube, String expression, boolean noCrossCube) {
        // Example: cube C and expression e give v('e') within the same model and cube('C','e')
        // across models.
        if (noCrossCube) {
            return String.format("v('%s')", expression);
        } else {
            return String.format("cube('%s','%s')", cube, expression);
        }
    }

    /**
     * Same v('…') form that cubeFunction uses within one model.
     */
    public static String mddxFunction(String expression) {
        return "v('" + expression + "')";
    }

    /**
     * 获取范围内的成员编码
     *
     * @param modelId
     * @param dimensionId
     * @param condRangeValue
     * @return
     */
    public static Collection<String> getScopeMembers(long modelId, long dimensionId, RuleScopeDim condRangeValue) {
        // Union of each member's range expansion by id, so overlapping ranges add a number once.
        // The result is a mutable HashSet, which buildFilter relies on when it removes excepts.
        Set<String> memberNumbers = new HashSet<>();
        EpbsMemberCache epbsMemberCache = EpbsMemberCacheHelper.get(modelId, dimensionId);
        condRangeValue.getMembers().forEach(member -> epbsMemberCache
                        .getMembers(LongUtil.toLong(member.getId()), RangeEnum.getRangeByVal(member.getRange()))
                        .forEach(memberBean -> memberNumbers.add(memberBean.getNumber()))
        );
        return memberNumbers;
    }

    /**
     * 获取排除的成员编码
     *
     * @param modelId
     * @param dimensionId
     * @param condRangeValue
     * @return
     */
    public static Collection<String> getExceptMembers(long modelId, long dimensionId, RuleScopeDim condRangeValue) {
        // Same expansion over the except list.
        Set<String> memberNumbers = new HashSet<>();
        EpbsMemberCache epbsMemberCache = EpbsMemberCacheHelper.get(modelId, dimensionId);
        condRangeValue.getExcepts().forEach(member -> epbsMemberCache
                        .getMembers(LongUtil.toLong(member.getId()), RangeEnum.getRangeByVal(member.getRange()))
                        .forEach(memberBean -> memberNumbers.add(memberBean.getNumber()))
        );
        return memberNumbers;
    }

    /**
     * 成员是否在规则范围
     *
     * @param modelId
     * @param dimensionId
     * @param ruleScopeDim
     * @param member
     * @return
     */
    public static boolean isMatch(long modelId, long dimensionId, RuleScopeDim ruleScopeDim, String member) {
        // Both empty means nothing matches. Example: scope {A,B} with excepts {B} matches A but
        // not B or C; with only excepts {B}, every member except B matches.
        Collection<String> scopeMembers = getScopeMembers(modelId, dimensionId, ruleScopeDim);
        Collection<String> exceptMembers = getExceptMembers(modelId, dimensionId, ruleScopeDim);
        if (CollectionUtils.isEmpty(scopeMembers) && CollectionUtils.isEmpty(exceptMembers)) {
            return false;
        } else if (CollectionUtils.isEmpty(exceptMembers)) {
            return scopeMembers.contains(member);
        } else if (CollectionUtils.isEmpty(scopeMembers)) {
            return !exceptMembers.contains(member);
        } else {
            return scopeMembers.contains(member) && !exceptMembers.contains(member);
        }

    }

    /**
     * 根据范围维度构建过滤条件
     *
     * @param bizModelDim
     * @param ruleScopeDim
     * @param isMulti
     * @return
     */
    public static QFilter buildFilter(IBizModelDim bizModelDim, RuleScopeDim ruleScopeDim, boolean isMulti) {
        // Conditions of extended fields are joined with or.
        return buildFilter(bizModelDim, ruleScopeDim, false, isMulti);
    }

    /**
     * 根据范围维度构建过滤条件
     *
     * @param bizModelDim
     * @param ruleScopeDim
     * @param isAnd        是否为与运算
     * @param isMulti
     * @return
     */
    public static QFilter buildFilter(IBizModelDim bizModelDim, RuleScopeDim ruleScopeDim, boolean isAnd, boolean isMulti) {
        // hasValidMember also replaces an empty members or excepts list on the scope dimension
        // with an immutable empty list. Normal dimensions become in or not in over the
        // range-expanded numbers; example: scope {A,B,C} with excepts {B} gives in [A,C]. Extended
        // fields turn each member into one condition, members joined per isAnd and excepts always
        // joined with and. Other dimension kinds return null.
        if (!hasValidMember(ruleScopeDim)) {
            return null;
        }
        QFilter filter = null;
        String number = bizModelDim.getNumber();
        if (bizModelDim.getMdDimType() == MDDimTypeEnum.NORMAL) {
            boolean hasMembers = !isEmptyOrFirstNumberMissing(ruleScopeDim.getMembers());
            boolean hasExcepts = !isEmptyOrFirstNumberMissing(ruleScopeDim.getExcepts());

            if (hasMembers && hasExcepts) {
                Collection<String> memberNumbers = getScopeMembers(bizModelDim.getModeId(), bizModelDim.getDimensionId(), ruleScopeDim);
                Collection<String> exceptMemberNumbers = getExceptMembers(bizModelDim.getModeId(), bizModelDim.getDimensionId(), ruleScopeDim);
                memberNumbers.removeAll(exceptMemberNumbers);
                filter = new QFilter(number, "in", memberNumbers);
            } else if (hasMembers) {
                Collection<String> memberNumbers = getScopeMembers(bizModelDim.getModeId(), bizModelDim.getDimensionId(), ruleScopeDim);
                filter = new QFilter(number, "in", memberNumbers);
            } else if (hasExcepts) {
                Collection<String> exceptMemberNumbers = getExceptMembers(bizModelDim.getModeId(), bizModelDim.getDimensionId(), ruleScopeDim);
                filter = new QFilter(number, "not in", exceptMemberNumbers);
            }
        }
        if (bizModelDim.getMdDimType() == MDDimTypeEnum.EXDEND) {
            // A member's number holds the condition code and its range the value text, which is
            // converted to the field's data type.
            Function<RuleMember, QFilter> toQFilter = member -> {
                // 例如>,1,2
                FieldConditionEnum condEnum = FieldConditionEnum.getEnumFromCode(member.getNumber());
                String condition = condEnum.getCondition();
                String range = member.getRange();
                Object value;
                if ("in".equals(condition) || "not in".equals(condition)) {
                    // in and not in split the text at commas into a set, so "1,2,2" gives two
                    // values.
                    value = Arrays.stream(range.split("\\,")).map(item -> DataCompareUtils.trans2GivenDataType(item, bizModelDim.getDataType())).collect(Collectors.toSet());
                } else if ("is null".equals(condition) || "is not null".equals(condition)) {
                    if (isMulti) {
                        value = null;
                    } else {
                        // For relational storage, is null also accepts the data type's default
                        // value and is not null also rejects it; multidimensional data use the
                        // plain null test.
                        if ("is null".equals(condition)) {
                            return new QFilter(number, condition, null).or(number, "=", bizModelDim.getDataType().getDefValue());
                        } else {
                            return new QFilter(number, condition, null).and(number, "!=", bizModelDim.getDataType().getDefValue());
                        }
                    }
                } else {
                    value = DataCompareUtils.trans2GivenDataType(range, bizModelDim.getDataType());
                }
                return new QFilter(number, condition, value);
            };
            // 正常扩展字段
            filter = extendMembersBuildFilter(ruleScopeDim.getMembers(), toQFilter, filter, isAnd);
            // 排除扩展字段
            filter = extendMembersBuildFilter(ruleScopeDim.getExcepts(), toQFilter, filter, true);
        }
        return filter;
    }

    /**
     * 根据扩展字段的多个条件进行组合
     *
     * @param members  多个条件
     * @param toQFilter
     * @param filter
     * @param isAnd    是否为与运算
     * @return
     */
    public static QFilter extendMembersBuildFilter(List<RuleMember> members, Function<RuleMember, QFilter> toQFilter,
                                                   QFilter filter, boolean isAnd) {
        // Conditions are folded into the first member's QFilter with and or or, then joined with
        // and onto the filter built so far. Example: c1, c2, c3 with isAnd false give c1 or c2 or
        // c3. An empty member list returns the filter unchanged.
        if (CollectionUtils.isEmpty(members)) {
            return filter;
        }
        QFilter tempQFilter = null;
        for (RuleMember scopeMember : members) {
            QFilter newFilter = toQFilter.apply(scopeMember);
            if (tempQFilter == null) {
                tempQFilter = newFilter;
            } else {
                if (isAnd) {
                    tempQFilter.and(newFilter);
                } else {
                    tempQFilter.or(newFilter);
                }
            }
        }

        return filter == null ? tempQFilter : filter.and(tempQFilter);
    }

    /**
     * 取决于dataType,来决定范围，和qfilter里面的判定
     *
     * @param memberVal 成员值，如果是数字，则是BigDecimal类型， 如果是日期则是DATETIME类型
     * @param qFilter
     * @param dataType
     * @param isMulti    多维数据集
     * @return
     */
    public static boolean isInScope(Object memberVal, QFilter qFilter, BizModelErDataTypeEnum dataType, boolean isMulti) {
        // A null filter accepts every value. For multidimensional data and date-time fields, the
        // text "null" in any case counts as a real null. Each QFilter is matched by converting its
        // value to the field type and applying its compare operator. With nested filters, the root
        // joins the and or the or group by the first nest's flag and each nest's children join by
        // their own; both groups must hold, an empty group counting as true. Example: a>1 and a<5
        // needs both, a=1 or a=2 needs either.
        if (qFilter == null) {
            return true;
        }
        if ((isMulti || dataType == BizModelErDataTypeEnum.DATETIME) && memberVal != null && "NULL".equals(memberVal.toString().toUpperCase(Locale.ENGLISH))) {
            memberVal = null;
        }
        Object finalMemberVal = memberVal;
        Predicate<QFilter> predicate = qfilter -> DataCompareUtils.matchSuite(finalMemberVal,
                DataCompareUtils.trans2GivenDataType(qfilter.getValue(), dataType),
                qfilter.getCP(), dataType);
        Predicate<QFilter> filterPredicate = qfilter -> {
            //比如date2>1,date3<2
            boolean matched = predicate.test(qfilter);
            List<QFilter.QFilterNest> nests = qFilter.getNests(false);
            if (CollectionUtils.isEmpty(nests)) {
                // 只有一个筛选条件
                return matched;
            } else {
                // 多个筛选条件按与、或分组判断
                List<QFilter> andFilters = new ArrayList<>(16);
                List<QFilter> orFilters = new ArrayList<>(16);
                if (nests.get(0).isAnd()) {
                    andFilters.add(qfilter);
                } else {
                    orFilters.add(qfilter);
                }
                for (QFilter.QFilterNest nest : nests) {
                    QFilter[] children = nest.getFilter().recombine();
                    if (nest.isAnd()) {
                        andFilters.addAll(Arrays.asList(children));
                    } else {
                        orFilters.addAll(Arrays.asList(children));
                    }
                }
                boolean orMatched = orFilters.isEmpty() || orFilters.stream().anyMatch(predicate);
                boolean andMatched = andFilters.isEmpty() || andFilters.stream().allMatch(predicate);
                return orMatched && andMatched;
            }
        };
        return filterPredicate.test(qFilter);
    }

    /**
     * 获取字段名
     *
     * @param fieldNum
     * @return
     */
    public static String getSumFieldName(String fieldNum) {
        // Example: field amt gives "sum_" plus the lower-cased converted field name; Locale.ROOT
        // keeps the lower-casing independent of the default locale.
        String colName = DataQueryGroupActionEnum.SUM.name() + "_"
                + BizModelErInitHelper.convertFieldName(fieldNum);
        colName = colName.toLowerCase(Locale.ROOT);
        return colName;
    }

    /**
     * CURRMEMBER处理函数，仅支持财年和期间类型两种维度进行偏移
     * 叶子成员在叶子成员之间偏移，非叶子成员在同级成员之间偏移，期间维度循环偏移
     *
     * @param offset          偏移量
     * @param epbsModelCache  模型缓存
     * @param dimNumber       维度编码
     * @param member          当前成员
     * @param epbsMemberCache 成员缓存
     * @return
     */
    public static MemberBean getMemberBean(String offset, EpbsModelCache epbsModelCache, String dimNumber, MemberBean member, EpbsMemberCache epbsMemberCache) {
        // The offset must be an integer string or parseInt throws, and zero returns the member
        // without any dimension check. Example: twelve leaf periods ordered by dseq, the last at
        // index 11, with offset +1 wrap to index 0; for a year, the last year with +1 throws
        // instead of wrapping.
        int offsetValue = Integer.parseInt(offset);
        if (offsetValue != 0) {
            DimTypeEnum dimTypeEnum = epbsModelCache.getDimension(dimNumber).getDimType().getDimTypeEnum();
            //期间（周期类型） 财年(财政年度)
            if (DimTypeEnum.Period == dimTypeEnum || DimTypeEnum.Year == dimTypeEnum) {
                //判断当前成员是否为叶子
                if (member.isLeaf()) {
                    List<MemberBean> members = epbsMemberCache.getMembers(member.getViewId()).stream()
                            .filter(MemberBean::isLeaf)
                            .sorted(Comparator.comparing(MemberBean::getDseq, Integer::compareTo))
                            .collect(Collectors.toList());
                    member = findMemberByOffset(members, member, offsetValue, DimTypeEnum.Period == dimTypeEnum);
                } else {
                    MemberBean finalMember = member;
                    List<MemberBean> members = epbsMemberCache.getMembers(member.getViewId()).stream()
                            .filter(bean -> bean.getLevel().equals(finalMember.getLevel()))
                            .sorted(Comparator.comparing(MemberBean::getDseq, Integer::compareTo))
                            .collect(Collectors.toList());
                    member = findMemberByOffset(members, member, offsetValue, DimTypeEnum.Period == dimTypeEnum);
                }
            } else {
                throw new RuleException(
                        ResManager.loadKDString("CURRMEMBER函数只能支持财年和期间类型的维度进行偏移。", "RuleFunctionManager_28",
                                "epm-epbs-business", new Object[0]));
            }
        }
        return member;
    }

    /**
     * 获取期间的偏移量
     * 获取财年
     *
     * @param modelId
     * @param yearDimIdAndMemberId
     * @param periodDimIdAndMemberId
     * @param offset
     * @return
     */
    public static String getYearAndPeriodByOffset(long modelId, Pair<Long, Long> yearDimIdAndMemberId,
                                                  Pair<Long, Long> periodDimIdAndMemberId, int offset) {
        // 先判断期间是否进位
        EpbsMemberCache periodEpbsMemberCache = EpbsMemberCacheHelper.get(modelId, periodDimIdAndMemberId.p1);
        EpbsMemberCache yearEpbsMemberCacheYear = EpbsMemberCacheHelper.get(modelId, yearDimIdAndMemberId.p1);
        //存放周期类型的同类成员
        List<MemberBean> periodMembers = new ArrayList<>();
        // Fills periodMembers as a side effect and returns the unwrapped index, which may fall
        // outside the list.
        int periodOffsetIndex = getOffsetIndex(periodDimIdAndMemberId, offset, periodEpbsMemberCache, periodMembers);
        //期间偏移指针落在当前财年的期间之外
        int yearOffset = Math.floorDiv(periodOffsetIndex, periodMembers.size());
        // Example: 12 periods, the last at index 11, offset +1 gives 12, so the year moves by one
        // and floorMod picks index 0, the first period of the next year; an index inside the list
        // keeps the current year.
        if (yearOffset != 0) {
            List<MemberBean> yearMembers = new ArrayList<>();
            // An index outside the periods moves one year per full round of periods and wraps
            // the period. Example: 12 periods, current index 1, offset -3 gives -2, which is the
            // eleventh period of the previous year; offset -14 gives the same period two years back.
            int yearOffsetIndex = getOffsetIndex(yearDimIdAndMemberId, yearOffset, yearEpbsMemberCacheYear, yearMembers);
            // When there is no such year, an empty string is returned instead of a year@period
            // pair.
            if (yearOffsetIndex < 0 || yearOffsetIndex >= yearMembers.size()) {
                return "";
            }
            //返回 年@期间
            return yearMembers.get(yearOffsetIndex).getNumber() + "@" + periodMembers.get(Math.floorMod(periodOffsetIndex, periodMembers.size())).getNumber();
        } else {
            //返回 年@期间
            return yearEpbsMemberCacheYear.getMember(yearDimIdAndMemberId.p2).getNumber() + "@" + periodMembers.get(periodOffsetIndex).getNumber();
        }
    }

    /**
     * 获取财年
     *
     * @param modelId
     * @param yearDimIdAndMemberId
     * @param offset
     * @return
     */
    public static String getYearByOffset(long modelId, Pair<Long, Long> yearDimIdAndMemberId, int offset) {
        // Example: five years, current index 2, offset -3 gives index -1, so the result is empty.
        EpbsMemberCache yearEpbsMemberCacheYear = EpbsMemberCacheHelper.get(modelId, yearDimIdAndMemberId.p1);
        //存放财年的同类成员
        List<MemberBean> yearMembers = new ArrayList<>();
        // Year offsets never wrap; an index outside the year members returns an empty string.
        int yearOffsetIndex = getOffsetIndex(yearDimIdAndMemberId, offset, yearEpbsMemberCacheYear, yearMembers);
        if (yearOffsetIndex < 0 || yearOffsetIndex >= yearMembers.size()) {
            return "";
        }
        //返回 年
        return yearMembers.get(yearOffsetIndex).getNumber();
    }

    /**
     * 获取同级成员中最后一个期间
     *
     * @param modelId
     * @param periodDimIdAndMemberId
     * @return
     */
    public static String getLastPeriod(long modelId, Pair<Long, Long> periodDimIdAndMemberId) {
        // Members are ordered by dseq and reduce keeps the last one; a leaf is compared with all
        // leaves of the view and any other member with those on its level. No such member gives an
        // empty string.
        EpbsMemberCache periodEpbsMemberCache = EpbsMemberCacheHelper.get(modelId, periodDimIdAndMemberId.p1);
        MemberBean periodMember = periodEpbsMemberCache.getMember(periodDimIdAndMemberId.p2);
        Optional<MemberBean> memberBean;
        if (periodMember.isLeaf()) {
            memberBean = periodEpbsMemberCache.getMembers(periodMember.getViewId()).stream()
                    .filter(MemberBean::isLeaf)
                    .sorted(Comparator.comparing(MemberBean::getDseq, Integer::compareTo))
                    .reduce((first, second) -> second);
        } else {
            memberBean = periodEpbsMemberCache.getMembers(periodMember.getViewId()).stream()
                    .filter(bean -> bean.getLevel().equals(periodMember.getLevel()))
                    .sorted(Comparator.comparing(MemberBean::getDseq, Integer::compareTo))
                    .reduce((first, second) -> second);
        }
        if (memberBean.isPresent()) {
            return memberBean.get().getNumber();

        }
        return "";
    }

    /**
     * 计算索引偏移
     *
     * @param dimIdAndMemberId
     * @param offset
     * @param epbsMemberCache
     * @param members
     * @return
     */
    private static int getOffsetIndex(Pair<Long, Long> dimIdAndMemberId, int offset, EpbsMemberCache epbsMemberCache, List<MemberBean> members) {
        // Adds to the caller's list rather than replacing it, so callers pass a new list. The
        // result is the current index plus the offset without wrapping, or -1 when the member is
        // not found among its peers.
        MemberBean periodMember = epbsMemberCache.getMember(dimIdAndMemberId.p2);
        if (periodMember.isLeaf()) {
            members.addAll(epbsMemberCache.getMembers(periodMember.getViewId()).stream()
                    .filter(MemberBean::isLeaf)
                    .sorted(Comparator.comparing(MemberBean::getDseq, Integer::compareTo))
                    .collect(Collectors.toList()));
        } else {
            members.addAll(epbsMemberCache.getMembers(periodMember.getViewId()).stream()
                    .filter(bean -> bean.getLevel().equals(periodMember.getLevel()))
                    .sorted(Comparator.comparing(MemberBean::getDseq, Integer::compareTo))
                    .collect(Collectors.toList()));
        }
        return offSetMemberIndex(members, periodMember, offset, false);

    }

    /**
     * 通过当前成员找到偏移的成员
     *
     * @param members     成员集合
     * @param member      当前成员
     * @param offsetValue 偏移数量
     * @param isRecycle   是否支持循环
     */
    private static MemberBean findMemberByOffset(List<MemberBean> members, MemberBean member, int offsetValue, boolean isRecycle) {
        // Any index outside the list throws; with wrapping that only happens when the member is
        // not in the list.
        int index = offSetMemberIndex(members, member, offsetValue, isRecycle);
        if (index >= 0 && index <= members.size() - 1) {
            return members.get(index);
        } else {
            throw new RuleException(ResManager.loadKDString("CURRMEMBER函数无法获取财年维度当前成员的偏移量，超出了财年维度成员的范围。",
                    "RuleUtil_28", "epm-epbs-business", new Object[0]));
        }
    }

    /**
     * 获取偏移的成员索引
     *
     * @param members     成员集合
     * @param member      当前成员
     * @param offsetValue 偏移数量
     * @param isRecycle   是否支持循环
     */
    private static int offSetMemberIndex(List<MemberBean> members, MemberBean member, int offsetValue, boolean isRecycle) {
        // Ids are compared with Objects.equals and the first match is used. One correction
        // suffices: the remainder lies within [-(size-1), size-1] and the index within [0,
        // size-1], so their sum lies within [-(size-1), 2·size-2]. An empty list returns -1 before
        // any remainder is taken, so there is no division by zero.
        int index = -1;
        for (int i = 0; i < members.size(); i++) {
            if (Objects.equals(members.get(i).getId(), member.getId())) {
                if (!isRecycle) {
                    index = i + offsetValue;
                } else {
                    // For a recycling offset, a position outside the list is moved back into it by
                    // the list size. Example: 12 periods, current index 1, offset -3:
                    // -3 % 12 + 1 = -2, then +12 gives index 10.
                    int pos = offsetValue % members.size() + i;
                    if (pos < 0) {
                        pos += members.size();
                    } else if (pos >= members.size()) {
                        pos -= members.size();
                    }
                    index = pos;
                }
                break;
            }
        }
        return index;
    }

    /**
     * 转换为RuleExecParam中的公共参数
     *
     * @param args
     * @return
     */
    public static RuleExecParam.RuleExecCommonParam getRuleExecCommonParam(Map<String, Object> args) {
        // Copies every parameter pair from the "bizRuleExecCommonParam" entry; a missing entry
        // yields an empty common parameter, and an entry of another type fails the cast.
        BizRuleExecParam.BizRuleExecCommonParam commonParam = (BizRuleExecParam.BizRuleExecCommonParam) args
                .get("bizRuleExecCommonParam");
        RuleExecParam.RuleExecCommonParam ruleExecCommonParam = new RuleExecParam.RuleExecCommonParam();
        if (commonParam != null) {
            commonParam.getParams().forEach(ruleExecCommonParam::addCommonParamPair);
        }
        return ruleExecCommonParam;
    }

    /**
     * 创建传递对象
     *
     * @param leftExpression  左表达式
     * @param rightExpression 右表达式
     * @param filters         字段和成员
     * @return
     */
    public static ComputingCommandInfo buildComputingCommandInfo(List<String> leftExpression, List<String> rightExpression, List<DimensionFilterItem> filters) {
        // Null unless both lists are non-empty and of equal length; the i-th left expression is
        // paired with the i-th right one, and the filter list is attached as given.
        if (CollectionUtils.isEmpty(leftExpression)
                || CollectionUtils.isEmpty(rightExpression)
                || leftExpression.size() != rightExpression.size()) {
            return null;
        }
        ComputingCommandInfo command = new ComputingCommandInfo();
        command.setMainMeaName("FMONEY");
        for (int i = 0; i < leftExpression.size(); i++) {
            AbstractLambdaExpressionItem item = new FelLambdaExpressionItem();
            item.setExpressLeft(leftExpression.get(i));
            item.setExpression(rightExpression.get(i));
            command.getExpressionItems().add(item);
        }
        command.setFilter(filters);
        return command;
    }

    /**
     * 多维模型根据字段id获取维度id，其他模型返回原字段id
     *
     * @param modelId
     * @param bizModel
     * @param filedId
     * @return
     */
    public static long getDimensionIdByFieldId(long modelId, long bizModel, long filedId) {
        // Only multidimensional models that are not extended map a field id to its dimension id;
        // in every other case, or when no field has that id, the input id is returned.
        long newFiledId = filedId;
        //如果是多维的模型类型，那么需要做处理
        BizModelBean bizModelBean = EpbsModelCacheHelper.get(modelId).getBizModelById(bizModel);
        boolean multiAndNotExtModel = bizModelBean.isMultiAndNotExtModel();
        if (multiAndNotExtModel) {
            //查询对应的字段
            for (IBizModelDim bizModelDim : bizModelBean.getBizModelDimCollection()) {
                if (bizModelDim.getId().equals(filedId)) {
                    newFiledId = bizModelDim.getDimensionId();
                    break;
                }
            }
        }
        return newFiledId;
    }

    public static String getValue(RuleScopeDim scopeDim) {
        // Needs at least one member; the first member's number is used, or its text when the
        // number is empty.
        String number = scopeDim.getMembers().get(0).getNumber();
        if (StringUtils.isEmpty(number)) {
            return scopeDim.getMembers().get(0).getText();
        }
        return number;
    }

    public static boolean hasValidMember(RuleScopeDim ruleScopeDim) {
        // Null, or both lists empty by isEmptyOrFirstNumberMissing, means no valid member.
        // Otherwise an empty side is replaced on the scope dimension by an immutable empty list,
        // so later code can iterate it but not add to it.
        if (ruleScopeDim == null) {
            return false;
        }

        List<RuleMember> members = ruleScopeDim.getMembers();
        List<RuleMember> excepts = ruleScopeDim.getExcepts();
        boolean memberEmpty = isEmptyOrFirstNumberMissing(members);
        boolean exceptEmpty = isEmptyOrFirstNumberMissing(excepts);

        if (memberEmpty && exceptEmpty) {
            return false;
        }
        if (memberEmpty) {
            ruleScopeDim.setMembers(Collections.emptyList());
        }
        if (exceptEmpty) {
            ruleScopeDim.setExcepts(Collections.emptyList());
        }
        return true;
    }

    /**
     * 判断成员集合是否为空或第一个成员的编码和文本都为空
     *
     * @param list
     * @return boolean
     */
    public static boolean isEmptyOrFirstNumberMissing(List<RuleMember> list) {
        // Only the first member is inspected: [blank, M2] counts as empty, while [M1, blank] does
        // not.
        return CollectionUtils.isEmpty(list)
                || (StringUtils.isEmpty(list.get(0).getNumber()) && StringUtils.isEmpty(list.get(0).getText()));
    }

    /**
     * 清除参数所在范围内的数据
     */
    public static void clearData(ComputingContext context, ScopeInfo scopeInfo, String deleteMeasureFields) {
        // 判断数据模型类型
        BizModelBean bizModelBean = getBizModelFromScope(scopeInfo);
        // Each named field must exist, and in an extended multidimensional model must be a metric,
        // before any data is touched. MDDX models are checked before multidimensional ones, and
        // the rest use relational storage. A null field list clears all measures.
        if (deleteMeasureFields != null) {
            for (String deleteMeasureField : deleteMeasureFields.split(",")) {
                IBizModelDim bizModelDim = bizModelBean.getBizModelDim(deleteMeasureField);
                if (bizModelDim == null) {
                    throw new RuleException(ResManager.loadKDString("当前指定的字段【%s】在模型中不存在。", "RuleFunctionManager_83",
                            "epm-epbs-business", new Object[]{deleteMeasureField}));
                }
                if (bizModelBean.isExtMultiModel() && !bizModelDim.isMetric()) {
                    throw new RuleException(ResManager.loadKDString("当前指定的清除字段【%s】在模型中不是度量。", "RuleFunctionManager_84",
                            "epm-epbs-business", new Object[]{deleteMeasureField}));
                }
            }
        }
        if (bizModelBean.isMddx()) {
            clearMddxData(context, scopeInfo, deleteMeasureFields);
        } else if (bizModelBean.isMultiModel()) {
            clearOlapData(context, scopeInfo, deleteMeasureFields);
        } else {
            // 关系型
            clearOrmData(context, scopeInfo, deleteMeasureFields);
        }
    }


    /**
     * 清除数据，数据立方
     *
     * @param context
     * @param scopeInfo
     * @param deleteMeasureFields 清除的度量字段，为空则清除所有度量
     */

    private static void clearMddxData(ComputingContext context, ScopeInfo scopeInfo, String deleteMeasureFields) {

        // 获取SCOPE范围内的所有成员
        ScopeInfo runtimeScope = scopeInfo.scope(context.getRuntimeScope());
        // The scope is narrowed by the context's runtime scope, and each measure to clear becomes
        // a "Measures@<field>" expression set to null under the scope filters, all sent in one
        // command. Without field names every metric field of the model is cleared.
        BizModelBean bizModelBean = EpbsModelCacheHelper.get(context.getModelId()).getBizModelById(runtimeScope.getBizmodelId());

        String cube = bizModelBean.getCube();
        // 调用OLAP插件的清除数据接口
        ComputingCommandInfo commandInfo = new ComputingCommandInfo();
        OlapServiceHelper.setTraceId(commandInfo, false);
        commandInfo.setFilter(new ArrayList<>(runtimeScope.getFilters()));
        if (StringUtils.isEmpty(deleteMeasureFields)) {
            // 未指定清除字段时，清除当前模型的所有度量字段
            bizModelBean.getMetricFields().forEach(metricField -> {
                FelLambdaExpressionItem felLambdaExpressionItem = new FelLambdaExpressionItem();
                felLambdaExpressionItem.setExpressLeft(String.join("@", "Measures", metricField.getNumber()));
                felLambdaExpressionItem.setExpression("null");
                commandInfo.getExpressionItems().add(felLambdaExpressionItem);
            });
        } else {
            String[] deleteMeasureFieldArr = deleteMeasureFields.split(",");
            for (String deleteMeasureField : deleteMeasureFieldArr) {
                FelLambdaExpressionItem felLambdaExpressionItem = new FelLambdaExpressionItem();
                felLambdaExpressionItem.setExpressLeft(String.join("@", "Measures", deleteMeasureField));
                felLambdaExpressionItem.setExpression("null");
                commandInfo.getExpressionItems().add(felLambdaExpressionItem);
            }
        }

        OlapServiceHelper.executeMddxCommandInfo(context.getModelId(), cube, commandInfo);
    }


    private static void clearOlapData(ComputingContext context, ScopeInfo scopeInfo, String deleteMeasureFields) {
        // With field names each becomes "Metric@<field>" set to null under all scope filters.
        // Without names, one expression per member of the filter with the fewest values is set to
        // null and that filter leaves the filter list. Example: filters ENT with 3 values, ACC
        // with 1 and PER with 12 give one expression ACC@<value>, with ENT and PER as filters.
        ScopeInfo runtimeScope = scopeInfo.scope(context.getRuntimeScope());
        String cube = EpbsModelCacheHelper.get(context.getModelId()).getBizModelById(runtimeScope.getBizmodelId()).getCube();
        ComputingCommandInfo commandInfo = new ComputingCommandInfo();
        OlapServiceHelper.setTraceId(commandInfo, false);
        commandInfo.setMainMeaName(DimConstant.MEASURE_KEY);
        if (StringUtils.isEmpty(deleteMeasureFields)) {
            // 取成员数量最少的维度逐个成员生成表达式，其余维度作为过滤条件
            Map<Integer, DimensionFilterItem> dim2Count
                    = runtimeScope.getFilters().stream().collect(Collectors.toMap(filterItem -> filterItem.getValues().size(), filerItem -> filerItem, (v1, v2) -> v1, TreeMap::new));
            // The TreeMap is keyed by value count, so its first entry holds the fewest values;
            // among filters with equal counts the first one met is kept.
            DimensionFilterItem filterItem = new DimensionFilterItem();
            if (MapUtils.isNotEmpty(dim2Count)) {
                filterItem = dim2Count.entrySet().iterator().next().getValue();
            }
            List<String> expressions = new ArrayList<>();
            for (String value : filterItem.getValues()) {
                expressions.add(filterItem.getName() + "@" + value);
            }
            List<DimensionFilterItem> filterItems = new ArrayList<>(runtimeScope.getFilters());
            // 移除已经循环处理的维度成员
            filterItems.remove(filterItem);
            commandInfo.setFilter(filterItems);

            List<IExpressionItem> felLambdaExpressionItems = expressions.stream().map(expressionItem -> {
                FelLambdaExpressionItem felLambdaExpressionItem = new FelLambdaExpressionItem();
                felLambdaExpressionItem.setExpressLeft(expressionItem);
                felLambdaExpressionItem.setExpression("null");
                return felLambdaExpressionItem;
            }).collect(Collectors.toList());
            commandInfo.setExpressionItems(felLambdaExpressionItems);
        } else {
            commandInfo.setFilter(new ArrayList<>(runtimeScope.getFilters()));
            String[] deleteMeasureFieldArr = deleteMeasureFields.split(",");
            List<IExpressionItem> expressionItems = new ArrayList<>(deleteMeasureFieldArr.length);
            for (String deleteMeasureField : deleteMeasureFieldArr) {
                FelLambdaExpressionItem felLambdaExpressionItem = new FelLambdaExpressionItem();
                felLambdaExpressionItem.setExpressLeft(String.format("%s@%s", "Metric", deleteMeasureField));
                felLambdaExpressionItem.setExpression("null");
                expressionItems.add(felLambdaExpressionItem);
            }
            commandInfo.setExpressionItems(expressionItems);
        }

        OlapServiceHelper.executeCommandInfo(context.getModelId(), cube, commandInfo);
    }

    private static void clearOrmData(ComputingContext rulesEngineContext, ScopeInfo scopeInfo, String deleteMeasureFields) {
        // A relation scope adds its narrowed filter as the custom filter. The row holds the fields
        // to clear, zero for decimals and a single space for others, and is saved in rule mode; a
        // rule save service also gets the filter as its delete filter. A failed save becomes a
        // RuleException with the service's message.
        BizModelBean bizModelBean = getBizModelFromScope(scopeInfo);
        RdSaveComInfo rdSaveComInfo = new RdSaveComInfo(rulesEngineContext.getModelId(), bizModelBean.getNumber());
        ScopeInfo scope = scopeInfo.scope(rulesEngineContext.getRuntimeScope());
        if (scope instanceof RelationScopeInfo) {
            RelationScopeInfo runtimeScope = (RelationScopeInfo) scope;
            EPDMFilter customFilter = runtimeScope.outputEpdmFilter();
            rdSaveComInfo.setCustomFilter(customFilter);
        }
        // 设置要清除的度量
        Map<String, Object> rowMap = new HashMap<>();
        if (deleteMeasureFields != null) {
            String[] fields = deleteMeasureFields.split(",");
            for (String field : fields) {
                // clearData, the only caller, has already checked that each field exists, so this
                // lookup is not null.
                IBizModelDim metricField = bizModelBean.getBizModelDim(field);
                if (metricField.isDecimal()) {
                    rowMap.put(field, BigDecimal.ZERO);
                } else {
                    rowMap.put(field, " ");
                }
            }
        }
        // PkId设置不为0即可
        RdRow rdRow = RdRow.buildRow(rowMap);
        rdRow.setPkId(1L);
        rdSaveComInfo.setRdRows(Collections.singletonList(rdRow));

        IRdSaveService saveService = RdServiceFactory.getSaveService(rdSaveComInfo, true);
        if (saveService instanceof RdRuleSaveService) {
            EPDMFilter customFilter = rdSaveComInfo.getCustomFilter();
            if (customFilter != null) {
                ((RdRuleSaveService) saveService).setDeleteFilters(Collections.singletonList(rdSaveComInfo.toEPDMFilter(customFilter)));
            }
        }
        rdSaveComInfo.setEventTypeEnum(EventTypeEnum.C1);
        RdResultSave resultSave = saveService.saveDataMult(rdSaveComInfo);
        if (!resultSave.isOk()) {
            throw new RuleException(resultSave.getMessage());
        }
    }

    public static String getRouteDimensionMember(ComputingContext context, String fromEntityMember) {
        // Consolidation entity, year and period are all needed, while a missing scenario is sent
        // as 0. The EMR service resolves the route member; missing parameters or a failed call
        // give an empty string.
        BizRuleExecParam.BizRuleMergeCommonParam commonParam = context.getMergeCommonParam();
        if (commonParam.getConsolidationEntity() != null && commonParam.getYear() != null
                && commonParam.getPeriod() != null) {
            DimensionBean fromEntityDimension = EpbsModelCacheHelper.get(context.getModelId()).getFromEntityDimension(commonParam.getConsolidationEntity().p1);
            long scenarioId = commonParam.getScenario() == null ? 0L : commonParam.getScenario().p2;
            EpbsOperationResult<String> operationResult = AppBizServiceHelper.proxy(AppTypeEnum.EMR, EmrBizCommonMsService.class).getRouteDimensionMember(context.getModelId(), context.getDomainId(),
                    commonParam.getConsolidationEntity().p1, scenarioId, commonParam.getYear().p2, commonParam.getPeriod().p2,
                    fromEntityDimension.getId(), commonParam.getConsolidationEntity().p2, fromEntityMember);
            if (operationResult.isSuccess()) {
                return operationResult.getData();
            }
        }
        return "";
    }

    public static EpbsOperationResult<Boolean> checkRuleParam(long modelId, long domainId, BizRuleExecParam.BizRuleExecCommonParam ruleParam) {
        // Delegates the parameter check to the EMR service.
        return AppBizServiceHelper.proxy(AppTypeEnum.EMR, EmrBizCommonMsService.class).checkRuleParam(modelId, domainId, ruleParam);
    }

    /**
     * 是否跳过数据写入，主要是合并控制过程时，逐级合并关闭，且当前合并主体维度成员为非明细的不写入
     *
     * @return
     */
    public static boolean skipWriteData(ComputingContext computingContext, BizModelBean bizModelBean) {
        // Only applies when consolidation is enabled. Writing is skipped for a non-leaf
        // consolidation member either during a consolidation process with step consolidation off,
        // or when the process member is CC, and each skip writes a debug log entry for the rule
        // and model. The entity is read before the check but only used inside it.
        Pair<Long, Long> consolidationEntity = computingContext.getMergeCommonParam().getConsolidationEntity();
        if (computingContext.isAbleConsolidation()) {
            MemberBean member = EpbsMemberCacheHelper
                    .get(computingContext.getModelId(), consolidationEntity.p1).getMember(consolidationEntity.p2);
            if (!bizModelBean.isStepConsolidate() && !member.isLeaf() && computingContext.isConsolidationProcess()) {
                LOG.warn("数据模型为逐级合并关闭，当执行参数的合并主体维度成员为非明细时，不执行数据写入");
                doExecuteLog(ResManager.loadKDString("数据模型【%s】的逐级合并关闭，跳过执行。",
                        "RuleUtil_32", "epm-epbs-business"
                        , bizModelBean.getNumber()), computingContext.getRulesId(), LongUtil.toLong(bizModelBean.getId()));
                return true;
            } else if (!member.isLeaf() && ProcessPreMemberEnum.CC.getNumber().equals(computingContext.getMergeCommonParam().getProcess().p2)) {
                doExecuteLog(ResManager.loadKDString("当前过程成员为“EIRPT”或者“CC”，跳过执行。",
                        "RuleUtil_33", "epm-epbs-business"), computingContext.getRulesId(), LongUtil.toLong(bizModelBean.getId()));
                return true;
            }
        }
        return false;
    }

    public static boolean skipWriteData(ComputingContext computingContext) {
        return skipWriteData(computingContext, computingContext.getBizModelBean());
    }

    /**
     * 获取提示信息
     *
     * @param rule
     * @param ruleTypeEnum
     * @return
     */
    public static String getBizMsg(DynamicObject rule, RuleTypeEnum ruleTypeEnum) {
        // Example: number R01 and name Test give "R01 Test", prefixed with the type's menu name
        // when a type is given.
        if (ruleTypeEnum == null) {
            return rule.getString("number") + " " + rule.getString("name");
        }
        return ruleTypeEnum.getMenuName() + rule.getString("number") + " " + rule.getString("name");
    }

    /**
     * 编码检查
     * 支持输入字母、数字、减号和下划线
     *
     * @param number
     */
    public static void checkCodeNumber(String number) {
        // Example: "A_1-b" passes and "A 1" fails.
        if (!CODE_NUMBER_PATTERN.matcher(number).matches()) {
            throw new KDBizException(String.format(ResManager
                    .loadKDString("编码【%s】不符合要求，只能输入数字、字母、减号和下划线。", "RuleUtil_29", "epm-epbs-business",
                            new Object[0]), number));
        }
    }

    public static void doExecuteLog(String msg, long rulesId) {
        // Bizmodel id 0 collects messages not tied to a model.
        doExecuteLog(msg, rulesId, 0L);
    }

    /**
     * 记录调试日志结果
     */
    public static void doExecuteLog(String msg, long rulesId, long bizmodelId) {
        // Messages are grouped per rule id and then per bizmodel id, with lists created on demand
        // and kept in insertion order.
        Map<Long, List<String>> resultMap = TraceLogCache.get(rulesId, HashMap::new);
        List<String> msgs = resultMap.computeIfAbsent(bizmodelId, k -> new ArrayList<>());
        // 避免重复写相同的日志
        if (!msgs.contains(msg)) {
            msgs.add(msg);
        }
    }

    public static void checkValidFromEntity(String consolidationMemberNumber, String consolidationFromEntityNumber, String expressionConsolidationMember, ComputingContext context) {
        // Checked only outside the consolidation process. checkValidFromEntityAndRoute passes the
        // from-entity dimension number as the second argument, so the member may equal the entity
        // member or that number.
        if (context.nonConsolidationProcess() && !expressionConsolidationMember.equals(consolidationMemberNumber) && !expressionConsolidationMember.equals(consolidationFromEntityNumber)) {
            throw new RuleException(ResManager.loadKDString("当前主体和过程组合下，来源主体成员只允许指定为与对应主体维度一致的成员“%1$s”或汇总成员“%2$s”。",
                    "RuleUtil_35", "epm-epbs-business", new Object[]{consolidationMemberNumber, consolidationFromEntityNumber}));
        }
    }

    public static void checkValidRoute(String dimNumber,String routeMember, ComputingContext context) {

        // Outside the consolidation process the route must be RNone or the route dimension's own
        // number.
        if (context.nonConsolidationProcess() && !"RNone".equals(routeMember) && !dimNumber.equals(routeMember)) {
            throw new RuleException(ResManager.loadKDString("当前主体和过程组合下，主体路径成员只允许指定为“不区分|RNone”或“%s”。",
                    "RuleUtil_34", "epm-epbs-business", new Object[]{dimNumber}));
        }
    }

    public static Object getValue(Object[] row, RowMeta rowMeta, String fieldName) {
        // A field missing from the row meta reads as null; setValue likewise ignores missing
        // fields.
        int fieldIndex = rowMeta.getFieldIndex(fieldName, false);
        if (fieldIndex > -1) {
            return row[fieldIndex];
        }
        return null;
    }

    public static void setValue(Object[] row, RowMeta rowMeta, String fieldName, Object newValue) {
        int fieldIndex = rowMeta.getFieldIndex(fieldName, false);
        if (fieldIndex > -1) {
            row[fieldIndex] = newValue;
        }
    }

    /**
     * 校验来源主体和主体路径：
     * 来源主体维度存在值时校验其合法性；为空且为非合并过程时，直接设置为当前主体维度成员；
     * 主体路径存在值时校验其合法性；为空且为非合并过程时设置为“RNone”，否则按合并参数获取路径成员
     *
     * @param rdRow
     * @param rowMeta
     * @param computingContext
     * @param consolidationDims
     * @param consolidationDim2FromEntity
     * @return 自动填充的维度
     */
    public static List<String> checkValidFromEntityAndRoute(Object[] rdRow, RowMeta rowMeta, ComputingContext computingContext
            , Set<String> consolidationDims, Map<String, String> consolidationDim2FromEntity) {
        // consolidationDim2FromEntity is the caller's cache; an empty string is stored for a
        // dimension without a from-entity dimension, so the lookup is not repeated for later rows.
        // Dimensions with an empty entity member in the row are skipped. An empty route is set to
        // RNone outside the consolidation process, and otherwise by the EMR route lookup from the
        // row's from-entity value, staying empty when that lookup returns nothing. Filled columns
        // are listed in fill order.
        List<String> autoFilledDims = new ArrayList<>();
        EpbsModelCache epbsModelCache = EpbsModelCacheHelper.get(computingContext.getModelId());
        boolean nonConsolidationProcess = computingContext.nonConsolidationProcess();
        consolidationDims.forEach(dimNumber -> {
            String consolidationMember = Optional.ofNullable(getValue(rdRow, rowMeta, dimNumber)).map(String::valueOf).orElseGet(() -> "");
            if (StringUtils.isNotEmpty(consolidationMember)) {
                String fromEntityDim = consolidationDim2FromEntity.computeIfAbsent(dimNumber, k -> {
                    DimensionBean fromEntityDimension = epbsModelCache.getFromEntityDimension(epbsModelCache.getDimension(dimNumber).getId());
                    if (Objects.nonNull(fromEntityDimension)) {
                        return fromEntityDimension.getNumber();
                    }
                    return "";
                });
                if (StringUtils.isNotEmpty(fromEntityDim)) {
                    String fromEntityMember = Optional.ofNullable(getValue(rdRow, rowMeta, fromEntityDim)).map(String::valueOf).orElseGet(() -> "");
                    if (StringUtils.isNotEmpty(fromEntityMember)) {
                        checkValidFromEntity(consolidationMember, fromEntityDim, fromEntityMember, computingContext);
                    } else {
                        if (nonConsolidationProcess) {
                            setValue(rdRow, rowMeta, fromEntityDim, consolidationMember);
                            autoFilledDims.add(fromEntityDim);
                        }
                    }
                }
            }
        });
        String routeDim = computingContext.getMergeCommonParam().getRoute();
        String routeMember = Optional.ofNullable(getValue(rdRow, rowMeta, routeDim)).map(String::valueOf).orElseGet(() -> "");
        if (StringUtils.isNotEmpty(routeMember)) {
            checkValidRoute(routeDim, routeMember, computingContext);
        } else if (nonConsolidationProcess) {
            setValue(rdRow, rowMeta, routeDim, "RNone");
            autoFilledDims.add(routeDim);
        } else {
            String routeDimensionMember = getRouteDimensionMember(computingContext, Optional.ofNullable(getValue(rdRow, rowMeta, computingContext.getMergeCommonParam().getFromEntity())).map(String::valueOf).orElseGet(() -> ""));
            if (StringUtils.isNotEmpty(routeDimensionMember)) {
                setValue(rdRow, rowMeta, routeDim, routeDimensionMember);
                autoFilledDims.add(routeDim);
            }
        }
        return autoFilledDims;
    }

    public static String getRootMemberOfRoute(MemberBean mainEntity, String dimensionNumber) {
        // The route view is derived from the entity member's view, and the root member of the
        // given dimension in that view is returned.
        Long viewId = mainEntity.getViewId();
        ViewBean entityRouteView = EpbsModelCacheHelper.get(mainEntity.getModelId()).getEntityRouteView(viewId);
        return EpbsMemberCacheHelper.get(mainEntity.getModelId(), dimensionNumber).getRootMember(entityRouteView.getId()).getNumber();
    }

    public static void checkBizModelStatus(Long modelId, Long bizModelId) {
        // Invalid ids are not checked. Any failure, lookups included, becomes a KDBizException; a
        // RuleException with a cause contributes the cause's message.
        try {
            if (LongUtil.isvalidLong(bizModelId)) {
                checkBizModelStatus(EpbsModelCacheHelper.get(modelId.longValue()).getBizModelById(bizModelId.longValue()));
            }
        } catch (Exception e) {
            if (e instanceof RuleException && e.getCause() != null) {
                throw new KDBizException(e.getCause().getMessage());
            } else {
                throw new KDBizException(e.getMessage());
            }
        }
    }

    public static BizRuleExecParam map2BizRuleExecParam(Map<String, Object> args) {
        // The common parameter is copied only when the entry has the right type. A merge log type
        // without an event type gets S6. A present "bizRuleExecCommonParam" key that leaves the
        // common parameter empty is rejected.
        BizRuleExecParam commonParam = new BizRuleExecParam();
        if(args.get("bizRuleExecCommonParam") instanceof BizRuleExecParam.BizRuleExecCommonParam) {
            commonParam.addCommonParamPair((BizRuleExecParam.BizRuleExecCommonParam) args.get("bizRuleExecCommonParam"));
        }
        if (args.get("ruleLogType") instanceof RuleLogTypeEnum) {
            commonParam.setRuleLogType((RuleLogTypeEnum) args.get("ruleLogType"));
        }
        if (commonParam.getEventType() == null && commonParam.getRuleLogType() == RuleLogTypeEnum.MERGE) {
            commonParam.setEventType(EventTypeEnum.S6);
        }
        if (args.containsKey("bizRuleExecCommonParam") && (commonParam.getCommonParam().isEmpty())) {
            throw new RuleException(
                    ResManager.loadKDString("参数bizRuleExecCommonParam格式错误。", "DefaultRuleExecutor_4",
                            "epm-epbs-business", new Object[0]));
        }
        return commonParam;
    }

    public static String getRootMemberOfFromEntity(IBizModelDim bizModelDim, long modelId) {
        // Returns null when the dimension has no from-entity dimension. The field's first view
        // leads to its group view and that group's from-entity view, whose root member number is
        // returned.
        EpbsModelCache epbsModelCache = EpbsModelCacheHelper.get(modelId);
        DimensionBean fromEntityDimension = epbsModelCache.getFromEntityDimension(bizModelDim.getDimensionId());
        if (fromEntityDimension == null) {
            return null;
        }
        String dimensionNumber = fromEntityDimension.getNumber();
        Long viewId = bizModelDim.getViewIds().get(0);
        ViewBean groupViewBean = epbsModelCache.getViewById(epbsModelCache.getViewById(viewId).getGroupId());
        ViewBean fromEntityView = epbsModelCache.getFromEntityView(groupViewBean);
        return EpbsMemberCacheHelper.get(modelId, dimensionNumber).getRootMember(fromEntityView.getId()).getNumber();
    }


    /**
     * 检查源和目标模型字段是否缺失
     *
     * @param modelId
     * @param targetModel
     * @param targetModelFields
     * @param sourceModel
     * @param sourceModelFields
     */
    public static void checkMissedDims(long modelId, String targetModel, List<String> targetModelFields, String sourceModel, List<String> sourceModelFields) {

        // Nothing is checked when source and target are the same model. Between two
        // multidimensional models, fields only the target has must be named for the target and
        // fields only the source has must be named for the source. Example: target {ENT,ACC,AUD}
        // and source {ENT,ACC,CUR} need AUD on the target side and CUR on the source side. A
        // relational source into a multidimensional target needs every target field whose source
        // counterpart is missing or on another dimension, and a multidimensional source into a
        // relational target is rejected.
        if (Objects.equals(sourceModel, targetModel)) {
            return;
        }

        // 目标模型检查是否漏了维度成员
        BizModelBean targetBizModel = EpbsModelCacheHelper.get(modelId).getBizModelByNum(targetModel);
        BizModelBean sourceBizModel = EpbsModelCacheHelper.get(modelId).getBizModelByNum(sourceModel);

        Map<String, IBizModelDim> targetModelFieldMap = targetBizModel.getBizModelDimMap();
        // 目标是多维数据集
        if (targetBizModel.isMultiModel()) {
            // 目标是多维数据集，如果源是多维则
            if (sourceBizModel.isMultiModel()) {
                Map<String, IBizModelDim> sourceModelFieldMap = sourceBizModel.getBizModelDimMap();
                Collection<String> mustSpecifiedTargetFields
                        = CollectionUtils.subtract(targetModelFieldMap.keySet(), sourceModelFieldMap.keySet());
                // 找到只在目标模型中存在的维度字段
                Collection<String> missedDims = CollectionUtils.subtract(mustSpecifiedTargetFields, targetModelFields);
                if (CollectionUtils.isNotEmpty(missedDims)) {
                    throw new RuleException(ResManager.loadKDString("模型“%1$s”的字段“%2$s”必须指定具体成员", "RuleUtil_36", "epm-epbs-business", new Object[]{
                            targetModel, String.join(",", missedDims)
                    }));
                }
                Collection<String> mustSpecifiedSourceDims
                        = CollectionUtils.subtract(sourceModelFieldMap.keySet(), targetModelFieldMap.keySet());
                Collection<String> missedDims1 = CollectionUtils.subtract(mustSpecifiedSourceDims, sourceModelFields);
                if (CollectionUtils.isNotEmpty(missedDims1)) {
                    throw new KDBizException(ResManager.loadKDString("模型“%1$s”的字段“%2$s”必须指定具体成员", "RuleUtil_36", "epm-epbs-business", new Object[]{
                            sourceModel, String.join(",", missedDims1)
                    }));
                }
            } else {
                Map<String, IBizModelDim> sourceModelFieldMap = sourceBizModel.getBizModelDimMap();
                List<String> mustSpecifiedTargetDims = targetBizModel.getBizModelDimCollection().stream()
                        .filter(bizModelDim -> {
                            IBizModelDim sourceBizModelDim = sourceModelFieldMap.get(bizModelDim.getNumber());
                            return sourceBizModelDim == null || !Objects.equals(sourceBizModelDim.getDimensionId(), bizModelDim.getDimensionId());
                        }).map(IBizModelDim::getNumber).collect(Collectors.toList());
                Collection<String> missedDims = CollectionUtils.subtract(mustSpecifiedTargetDims, targetModelFields);
                if (CollectionUtils.isNotEmpty(missedDims)) {
                    throw new RuleException(ResManager.loadKDString("模型“%1$s”的字段“%2$s”必须指定具体成员", "RuleUtil_36", "epm-epbs-business", new Object[]{
                            targetModel, String.join(",", missedDims)
                    }));
                }
            }
        } else {
            if (sourceBizModel.isMultiModel()) {
                throw new RuleException(ResManager.loadKDString("RUNS函数不支持从多维模型%1$s写入到关系模型%2$s，请检查输入参数是否满足要求。",
                        "RuleUtil_38", "epm-epbs-business",
                        sourceModel, targetModel));
            }
        }
    }

    /**
     * 获取group by 维度字段集合
     * 1.维度存在于目标模型和源模型中
     * 2.维度成员相同
     */
    public static List<String> sourceModelGroupByDims(long modelId, String sourceModel, String targetModel) {
        // Source fields whose number also exists in the target on the same dimension id, in source
        // order.
        Collection<IBizModelDim> sourceModelFields = EpbsModelCacheHelper.get(modelId).getBizModelByNum(sourceModel).getBizModelDimCollection();
        Map<String, IBizModelDim> targetModelFields = EpbsModelCacheHelper.get(modelId).getBizModelByNum(targetModel).getBizModelDimMap();
        return sourceModelFields.stream().filter(sourceField -> {
            if (targetModelFields.containsKey(sourceField.getNumber())) {
                IBizModelDim bizModelDim = targetModelFields.get(sourceField.getNumber());
                return Objects.equals(sourceField.getDimensionId(), bizModelDim.getDimensionId());
            }
            return false;
        }).map(IBizModelDim::getNumber).collect(Collectors.toList());
    }

    public static boolean isMetricField(String[] field) {
        // Example: ["amt"] is true, ["acct","ALL"] and ["acct","all"] are true, and ["acct","A1"]
        // is false; an empty array is false. The ALL form matches what checkExpression writes for
        // bare non-metric fields.
        if (ArrayUtils.isEmpty(field)) {
            return false;
        }
        if (field.length == 1) {
            return true;
        }
        return field[1].equalsIgnoreCase("ALL");
    }

    /**
     * 递归查找C公式
     *
     * @param functionName
     * @param formula      根公式
     * @return
     */
    public static Stream<IFormula> findFormula(String functionName, IFormula formula) {
        // Collects formulas named exactly "C", the root first and then those found in its
        // parameters depth first. A null formula or parameter list gives an empty stream with a
        // warning.
        List<IFormula> formulaList = new ArrayList<>();
        if (Objects.isNull(formula) || Objects.isNull(formula.getParamList())) {
            LOG.warn("formula is empty");
            return formulaList.stream();
        }
        if ("C".equals(formula.getName())) {
            formulaList.add(formula);
        }
        formula.getParamList().forEach(p -> recurseFormula(p, functionName, formulaList));
        return formulaList.stream();
    }

    /**
     * 递归解析参数中的公式，结果加入formulaList
     *
     * @param paramItem
     * @param functionName
     * @param formulaList
     */
    private static void recurseFormula(ParamItem paramItem, String functionName, List<IFormula> formulaList) {
        // Expression, function and StringBuilder parameters are turned back into text and reparsed
        // to reach formulas inside them; nested formula objects are searched directly, and other
        // parameters are ignored.
        Object param = paramItem.getParam();
        if (param instanceof BinaryOperationExpr || param instanceof FunctionExpr || param instanceof StringBuilder) {
            Pair<String, List<IFormula>> formulaPair = DefaultRuleParser.getInstance().parse(param.toString());
            formulaPair.p2.forEach(f -> formulaList.addAll(findFormula(functionName, f).collect(Collectors.toList())));
        } else if (param instanceof IFormula) {
            formulaList.addAll(findFormula(functionName, (IFormula) param).collect(Collectors.toList()));
        }
    }

    // 获取全局函数字符串
    public static String getGlobalFunction(long modelId, long domainId) {
        // Looks up the global function rule for this model and domain and returns the segment
        // expression of the row queryOne yields, or an empty string when there is none.
        QFilter filter = new QFilter("model", "=", modelId).and("domain", "=", domainId).and("ruleType", "=", RuleTypeEnum.GLOBAL_FUNCTION.getValue());
        DynamicObject rule = QueryServiceHelper.queryOne(EpbsModelCacheHelper.get(modelId)
                .getMetaDataEntity("epbs_rule_entity"), "entryentity.segment_expression", filter.toArray());
        if (Objects.isNull(rule)) {
            return "";
        }
        return rule.getString("entryentity.segment_expression");
    }

    public static String getMeasureKeyDim(BizModelBean bizModelBean) {
        // The names match the left sides used when clearing data: Measures in clearMddxData and
        // Metric in clearOlapData. Other models return null.
        if (bizModelBean.isMddx()) {
            return "Measures";
        } else if (bizModelBean.isExtMultiModel()) {
            return "Metric";
        }
        return null;
    }

    public static String[] splitStr(String param) {
        // The account-analysis separator is searched first and wins even when the dimension-member
        // separator comes earlier. The member starts one character after the separator's position,
        // and no separator gives an empty array.
        param = param.trim();
        int first = param.indexOf(SystemSeparator.ACCT_ANALYSIS_NUMBER);
        first = first == -1 ? param.indexOf(SystemSeparator.DIM_MEMB_SEPARATOR) : first;
        if (first == -1) {
            return new String[0];
        } else {
            String dim = param.substring(0, first);
            String member = param.substring(first + 1);
            return new String[]{dim, member};
        }
    }
}
