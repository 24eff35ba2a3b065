/*
 * Turns the parameters of a SELECT rule function (a comma-separated list of data model numbers,
 * select columns, join, where and group-by text) into an RdQueryComInfo query description.
 * buildRdQueryComInfo sets the call order: initRelationModels first loads each model from
 * EpbsModelCache and fills the model/table/field maps. The format methods then read those maps to
 * check model-qualified names and rewrite them to table columns. formatSelectColumns also records
 * the SUM columns and non-SUM columns that formatGroupBy and the group building read afterwards.
 * Subclasses supply the primary model number and may override isSingleModel, formatJoin and
 * replaceModelField2DbField.
 */
package kd.epm.epbs.business.rules.support;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.epm.epbs.business.model.bizmodel.er.BizModelErInitHelper;
import kd.epm.epbs.business.mservice.EPDMFilter;
import kd.epm.epbs.business.mservice.EPDMGroup;
import kd.epm.epbs.business.mservice.EPDMOrder;
import kd.epm.epbs.business.relation.model.RdQueryComInfo;
import kd.epm.epbs.business.rules.exception.RuleException;
import kd.epm.epbs.common.enums.rules.LogicLinkSymbolEnum;
import kd.epm.epbs.common.model.bean.BizModelBean;
import kd.epm.epbs.common.model.bean.IBizModelDim;
import kd.epm.epbs.common.model.cache.EpbsModelCache;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.MapUtils;
import kd.epm.epbs.common.util.NumberUtil;
import kd.epm.epbs.common.util.Pair;
import kd.epm.epbs.common.util.StringUtils;

public abstract class AbstractSelectFunctionModel {

    protected String selectColumns;

    protected String relationModels;

    protected String join;

    protected String where;

    protected String groupBy;

    protected Map<String, String> relationModel2Table = new HashMap<>();

    protected Map<String, String> table2RelationModel = new HashMap<>();

    protected Map<String, List<String>> relationModel2Fields = new HashMap<>();

    protected Map<String, String> needGroupByFields2Field = new HashMap<>();

    protected Map<String, String> aggregateField2Alias = new HashMap<>();

    protected Map<String, List<String>> aggregateFunction2Fields = new HashMap<>();

    protected static final String JOIN_KEY = "JOIN";
    protected static final String WHERE_KEY = "WHERE";

    /**
     * Matches a whole column that is one function call: group 1 is the function name and group 2
     * the argument text, so "SUM(DM01.amt)" gives "SUM" and "DM01.amt".
     */
    protected static final Pattern SQL_FUNCTION_PATTERN = Pattern.compile("^(\\w+)\\((.*)\\)$");

    /**
     * Finds the first model.field token, so in "(DM01.col1" group 1 is "DM01" and group 2 is
     * "col1".
     */
    protected static final Pattern TABLE_FIELD_PATTERN = Pattern.compile("(\\w+)\\.(\\w+)");

    /**
     * Splits one condition at its first run of =, < or > characters, so "DM01.a>=5" gives
     * "DM01.a", ">=" and "5"; any further operator ends up inside group 3.
     */
    protected static final Pattern COMPARISON_PATTERN = Pattern.compile("([^=<>]+)([=<>]+)(.+)");

    public AbstractSelectFunctionModel(String relationModels, String selectColumns, String join, String where,
            String groupBy) {
        this.relationModels = relationModels;
        this.selectColumns = selectColumns;
        this.join = join;
        this.where = where;
        this.groupBy = groupBy;
    }

    /**
     * Model numbers are split on commas and trimmed, so "DM01, DM02" registers "DM01" and "DM02".
     */
    protected void initRelationModels(long modelId) {
        String[] relationModelNumbers = relationModels.split(",");
        EpbsModelCache epbsModelCache = EpbsModelCacheHelper.get(modelId);
        for (String relationModelNumber : relationModelNumbers) {
            initRelationModel(epbsModelCache, relationModelNumber.trim());
        }
    }

    /**
     * Any failure of the cache lookup is reported as an invalid model number. Multi-dimensional
     * models are rejected. putIfAbsent keeps the first entry when a number is repeated or two
     * models share a cube table. The field list holds the model's dimension numbers, which are the
     * only names later accepted as fields.
     */
    protected void initRelationModel(EpbsModelCache epbsModelCache, String relationModelNumber) {
        BizModelBean bizModelByNum;
        try {
            bizModelByNum = epbsModelCache.getBizModelByNum(relationModelNumber);
        } catch (Exception e) {
            throw new RuleException(
                    String.format(ResManager.loadKDString("SELECT函数指定了无效的数据模型编码“%s”，请检查并修改。",
                                    "AbstractSelectFunctionModel_11", "epm-epbs-business"),
                            relationModelNumber));
        }
        if (bizModelByNum.isMultiModel()) {
            throw new RuleException(
                    String.format(ResManager.loadKDString("SELECT函数不支持多维模型“%s”。",
                            "AbstractSelectFunctionModel_7", "epm-epbs-business"), relationModelNumber));
        }
        relationModel2Table.putIfAbsent(relationModelNumber, bizModelByNum.getCube());
        table2RelationModel.putIfAbsent(bizModelByNum.getCube(), relationModelNumber);
        relationModel2Fields.putIfAbsent(relationModelNumber, bizModelByNum.getBizModelDimCollection().stream().map(IBizModelDim::getNumber)
                .collect(Collectors.toList()));
    }

    /**
     * The primary model: unqualified fields are resolved against it in single-model mode, it is
     * passed to RdQueryComInfo, and its table's fid column orders multi-model results.
     */
    protected abstract String getRelationModelNumber();

    /**
     * Returning false makes every select, where and group-by field need a model prefix.
     */
    protected boolean isSingleModel() {
        return false;
    }

    protected String formatSelectColumns() {
        if (StringUtils.isBlank(selectColumns)) {
            throw new RuleException(ResManager.loadKDString("字段列表参数不允许为空。", "SelectFunctionModel_1",
                    "epm-epbs-business"));
        }
        return replaceSelectColumns();
    }

    /**
     * Example with DM01 mapped to table t_dm01: "DM01.name,SUM(DM01.amt)" gives "t_dm01.name AS
     * DM01_name,SUM(t_dm01.amt) AS SUM_DM01_amt_". It also records "DM01.name"->"t_dm01.name" as a
     * column to group by and "t_dm01.amt"->"DM01_amt_" as a summed column. In single-model mode a
     * bare "amt" stays "amt" with no alias.
     */
    private String replaceSelectColumns() {
        String[] split = selectColumns.split(",");
        StringBuilder selectBuilder = new StringBuilder();
        for (String s : split) {
            s = s.trim();
            boolean isAggregate = this.isAggregate(s);
            // Empty pair for plain columns; only aggregate columns replace it with the argument
            // and the function name.
            Pair<String, String> fieldAndFunctionName = Pair.onePair("", "");
            if (isAggregate) {
                fieldAndFunctionName = this.getAggregateField(s);
                s = fieldAndFunctionName.p1;
            }
            // Limit 2 splits only at the first dot, so everything after it is treated as the field
            // name.
            String[] parts = s.split("\\.", 2);
            String field = null;
            String alias = null;
            if (parts.length == 1) {
                if (!this.isSingleModel()) {
                    throw new RuleException(
                            String.format(ResManager.loadKDString("查询字段“%s”必须指定模型。",
                                    "AbstractSelectFunctionModel_8", "epm-epbs-business"), parts[0]));
                }
                this.checkRelationModelField(this.getRelationModelNumber(), parts[0]);
                field = parts[0];
            } else {
                this.checkRelationModelNumber(parts[0]);
                this.checkRelationModelField(parts[0], parts[1]);
                String table = this.relationModel2Table.get(parts[0]);
                field = joinString(".", table, parts[1]);
                alias = joinString("_", parts[0], parts[1]);
            }
            if (isAggregate) {
                // The alias stored for the group's field content ends with an underscore, matching
                // the suffix of the SUM alias built on the next line.
                this.aggregateField2Alias.put(field, String.format("%s_", getAlias(alias, field)));
                String newAlias = String.format("%s_%s_", fieldAndFunctionName.p2, getAlias(alias, field));
                this.aggregateFunction2Fields.computeIfAbsent(fieldAndFunctionName.p2, k -> new ArrayList<>()).add(field);
                selectBuilder.append(fieldAndFunctionName.p2).append("(").append(field).append(")").append(" AS ").append(newAlias).append(",");
            } else {
                // Keyed by the column text as written, because formatGroupBy compares these keys
                // textually with the group-by parameter.
                this.needGroupByFields2Field.put(s, field);
                if (alias == null) {
                    selectBuilder.append(field).append(",");
                } else {
                    selectBuilder.append(field).append(" AS ").append(alias).append(",");
                }
            }
        }
        // Drops the trailing comma; Math.max keeps substring valid when nothing was appended.
        return selectBuilder.substring(0, Math.max(0, selectBuilder.length() - 1));
    }

    private String getAlias(String alias, String field) {
        return alias == null ? field : alias;
    }

    /**
     * Looks the model up directly in relationModel2Fields, so the model must already be
     * registered; qualified callers run checkRelationModelNumber first.
     */
    private void checkRelationModelField(String relationModelNumber, String field) {
        if (!relationModel2Fields.get(relationModelNumber).contains(field)) {
            throw new RuleException(String.format(
                    ResManager.loadKDString("SELECT函数指定了无效的字段编码“%1$s”，必须指定数据模型“%2$s”中包含的字段编码，多字段之前用英文逗号分隔，且当函数指定了多个数据模型时，字段编码前必须带上数据模型编码，形如'DM01.col1,DM01.col2,DM01.col3'。",
                            "AbstractSelectFunctionModel_12", "epm-epbs-business"), field, relationModelNumber));
        }
    }

    /**
     * 校验指定后的数据模型编码是否合法
     *
     * @param currentRelationModelNumber
     */
    protected void checkRelationModelNumber(String currentRelationModelNumber) {
        // Only models registered by initRelationModels pass; the message lists the raw
        // relationModels parameter.
        if (!relationModel2Table.containsKey(currentRelationModelNumber)) {
            throw new RuleException(
                    String.format(ResManager.loadKDString("查询的%1$s模型不在指定模型%2$s中。",
                            "RuleFunctionManager_53", "epm-epbs-business"), currentRelationModelNumber, relationModels));
        }
    }

    /**
     * Always throws; used when the right side of a where condition references a model field
     * instead of a literal.
     */
    protected void throwRelationModelNotAllowedOnRight(String right) {

        throw new RuleException(String.format(ResManager.loadKDString("右侧表达式%s不允许指定模型。",
                "AbstractSelectFunctionModel_1", "epm-epbs-business"), right));
    }

    protected boolean isAggregate(String column) {

        // Uses matches(), so the whole trimmed column must be a single call; "SUM(a)+1" is not
        // treated as an aggregate.
        return SQL_FUNCTION_PATTERN.matcher(column).matches();
    }

    /**
     * 获取聚合字段以及函数名：SUM函数返回字段以及SUM，非函数返回原字段以及空字符串，其他函数不支持
     *
     * @param column
     * @return
     */
    protected Pair<String, String> getAggregateField(String column) {
        // find() on the anchored pattern behaves as a whole-string match. The name check is
        // case-sensitive, so "sum(x)" is rejected.
        Matcher matcher = SQL_FUNCTION_PATTERN.matcher(column);
        if (matcher.find()) {
            String functionName = matcher.group(1);
            if ("SUM".equals(functionName)) {
                return Pair.onePair(matcher.group(2), functionName);
            } else {
                throw new RuleException(
                        String.format(ResManager.loadKDString("当前“%s”函数不支持，仅支持SUM函数。",
                                "AbstractSelectFunctionModel_4", "epm-epbs-business"), functionName));
            }
        }
        return Pair.onePair(column, "");
    }

    public RdQueryComInfo buildRdQueryComInfo(long modelId) {
        // Order matters: the maps must be filled before formatting, and formatSelectColumns must
        // run before formatGroupBy, which reads the select state.
        initRelationModels(modelId);
        String select = formatSelectColumns();
        List<EPDMFilter> join = formatJoin();
        String where = formatWhere();
        String groupBy = formatGroupBy();

        RdQueryComInfo rdQueryComInfo = new RdQueryComInfo(modelId, this.getRelationModelNumber());
        rdQueryComInfo.setCustomSelect(true);
        // The select string is split back on commas; the generated expressions and aliases contain
        // no commas, so each element is one column.
        rdQueryComInfo.setSelects(Arrays.stream(select.split(",")).collect(Collectors.toList()));
        rdQueryComInfo.setJoinFilter(join);
        rdQueryComInfo.setCustomWhere(where);
        if (!isSingleModel()){
            // Multi-model results are ordered by the primary model's fid column; single-model
            // queries get no explicit order.
            rdQueryComInfo.setOrders(Collections.singletonList(new EPDMOrder(
                    joinString(".", relationModel2Table.get(getRelationModelNumber()), "fid"), "")));
        }
        // groupBy here is the rewritten table.field text from formatGroupBy, so it can be compared
        // with the table.field keys of aggregateField2Alias.
        if (StringUtils.isNotBlank(groupBy)) {
            String[] groupByFields = groupBy.split(",");
            StringJoiner epdmGroupParam = new StringJoiner(",");
            Map<String, String> fieldContentMap = new HashMap<>();
            for (String groupByField : groupByFields) {
                if (this.aggregateField2Alias.containsKey(groupByField)) {
                    fieldContentMap.put(groupByField, this.aggregateField2Alias.get(groupByField));
                }
                epdmGroupParam.add(groupByField);
            }

            // Every summed field also gets its alias in the content map, whether or not it is
            // listed in the group-by.
            this.aggregateFunction2Fields.forEach((k, v) -> {v.forEach(f -> {
                if (this.aggregateField2Alias.containsKey(f)) {
                    fieldContentMap.put(f, this.aggregateField2Alias.get(f));
                }
            });});

            EPDMGroup epdmGroup;
            // With no SUM columns the group is built with only the group-by fields and an empty
            // second argument.
            String param = String.join(",", this.aggregateFunction2Fields.getOrDefault("SUM", new ArrayList<>()));
            if (StringUtils.isNotEmpty(param)) {
                epdmGroup = new EPDMGroup(epdmGroupParam.toString(), param, "SUM");
            } else {
                epdmGroup = new EPDMGroup(epdmGroupParam.toString(), "");
            }
            epdmGroup.setFieldContentMap(fieldContentMap);
            rdQueryComInfo.setGroup(epdmGroup);
        }
        return rdQueryComInfo;
    }

    /**
     * By default no join filters; the join parameter is not read here.
     */
    protected List<EPDMFilter> formatJoin() {
        return new ArrayList<>();
    }

    /**
     * Builds an alternation of every LogicLinkSymbolEnum name with one space on each side, so
     * connectors need surrounding spaces. Each piece between them must hold exactly one
     * comparison. For example "DM01.a=1 AND DM01.b<>'x'" yields [DM01.a, =, 1] and [DM01.b, <>,
     * 'x'] if AND is one of the names.
     */
    private List<String[]> beforeFormatWhere() {
        StringJoiner logicRegex = new StringJoiner("|");
        for (LogicLinkSymbolEnum value : LogicLinkSymbolEnum.values()) {
            logicRegex.add(String.format(" %s ", value.name()));
        }
        List<String[]> eachConditions = new ArrayList<>();
        String[] conditionArr = this.where.split(String.format("(%s)", logicRegex));
        for (String s : conditionArr) {
            Matcher comparisonMather = COMPARISON_PATTERN.matcher(s.trim());
            if (!comparisonMather.find()) {
                throw new RuleException(ResManager.loadKDString(
                        "SELECT函数的过滤条件参数内容或格式错误，仅支持=、<>、>、<、>=、<=、()等逻辑，多个逻辑需用空格加AND或OR分隔。",
                        "AbstractSelectFunctionModel_13", "epm-epbs-business"));
            }
            String left = comparisonMather.group(1);
            String operator = comparisonMather.group(2);
            String right = comparisonMather.group(3);
            // A second operator on either side means more than one comparison in a piece; for
            // "a=1=2" the right part "1=2" matches again and is rejected.
            if (COMPARISON_PATTERN.matcher(left).find() || COMPARISON_PATTERN.matcher(right).find()) {
                throw new RuleException(ResManager.loadKDString(
                        "SELECT函数的过滤条件参数内容或格式错误，仅支持=、<>、>、<、>=、<=、()等逻辑，多个逻辑需用空格加AND或OR分隔。",
                        "AbstractSelectFunctionModel_13", "epm-epbs-business"));
            }
            eachConditions.add(new String[] {left, operator, right});
        }
        return eachConditions;
    }

    protected String formatWhere() {
        if (StringUtils.isBlank(this.where)) {
            // A blank filter becomes an always-true condition, so the result always starts with
            // "WHERE ".
            return "WHERE 1=1";
        }

        String whereCondition = this.where;
        List<String[]> conditions = beforeFormatWhere();
        for (String[] condition: conditions) {
            String left = condition[0];
            String operator = condition[1];
            String right = condition[2];
            Matcher leftMatcher = TABLE_FIELD_PATTERN.matcher(left);
            Matcher rightMatcher = TABLE_FIELD_PATTERN.matcher(right);
            String replacedLeft;
            if (leftMatcher.find()) {
                String relationModelNumber = leftMatcher.group(1);
                String relationModelField = leftMatcher.group(2);
                checkRelationModelNumber(relationModelNumber);
                // Only the model.field token is replaced, so surrounding text such as a leading
                // parenthesis is kept. The default replaceModelField2DbField ignores the model
                // number and returns only the converted field name.
                replacedLeft = left.replace(relationModelNumber + "." + relationModelField, replaceModelField2DbField(relationModelNumber, relationModelField));
            } else {
                if (!isSingleModel()) {
                    throw new RuleException(
                            String.format(ResManager.loadKDString("当函数指定了多个数据模型时，字段编码前必须带上数据模型编码，形如“DM01.col1,DM01.col2,DM01.col3”。请检查表达式“%s”。",
                                    "AbstractSelectFunctionModel_14", "epm-epbs-business"), left));
                }
                replacedLeft = replaceModelField2DbField(this.getRelationModelNumber(), left);
            }
            // The left, operator and right parts come from one trimmed piece, so their
            // concatenation appears verbatim in the where text. String.replace rewrites every
            // occurrence of it.
            whereCondition = whereCondition.replace(left + operator + right, replacedLeft + operator + right);
            String trimmedRight = right.trim();
            // Integers, decimals and single-quoted strings are accepted as literals first. Without
            // the decimal test, "1.5" would match TABLE_FIELD_PATTERN (digits are word characters)
            // and be rejected. "DM01.a = DM02.b" reaches the check and fails.
            if (!NumberUtil.isDigits(trimmedRight) && !trimmedRight.matches("\\d+\\.\\d+")
                    && !(trimmedRight.startsWith("'") && trimmedRight.endsWith("'"))) {
                if (rightMatcher.find()) {
                    this.throwRelationModelNotAllowedOnRight(rightMatcher.group(1));
                }
            }
        }
        return "WHERE " + whereCondition;
    }

    protected String formatGroupBy() {
        // When any SUM column exists, every non-SUM select column, spelled as in the select list,
        // must appear in the trimmed group-by list. For example "DM01.name,SUM(DM01.amt)" needs
        // "DM01.name"; writing "name" instead does not count.
        if (MapUtils.isNotEmpty(this.aggregateField2Alias)) {
            Set<String> groupBys = groupBy == null ? Collections.emptySet()
                    : Arrays.stream(groupBy.split(",")).map(String::trim).collect(Collectors.toSet());
            Collection<String> notGroupByFields = CollectionUtils.subtract(needGroupByFields2Field.keySet(), groupBys);
            if (CollectionUtils.isEmpty(notGroupByFields)) {
                return replaceGroupBy();
            } else {
                throw new RuleException(String.format(ResManager.loadKDString("SELECT函数定义了SUM字段，必须输入有效的分组字段参数，且需要包含所有非SUM字段%1$s，多字段之前用英文逗号分隔。",
                        "AbstractSelectFunctionModel_17", "epm-epbs-business"), needGroupByFields2Field.keySet()));
            }
        } else {
            return replaceGroupBy();
        }
    }

    private String replaceGroupBy() {
        // A blank or null group-by is returned unchanged, and buildRdQueryComInfo then adds no
        // group.
        if (StringUtils.isBlank(groupBy)) return groupBy;
        String[] split = groupBy.split(",");
        StringBuilder groupByBuilder = new StringBuilder();
        for (String s : split) {
            s = s.trim();
            // Same qualification rules as the select list, but no aliases: "DM01.name" becomes
            // "t_dm01.name" and a bare field stays bare in single-model mode.
            String[] parts = s.split("\\.", 2);
            String field = null;
            if (parts.length == 1) {
                if (!this.isSingleModel()) {
                    throw new RuleException(
                            String.format(ResManager.loadKDString("分组字段“%s”必须指定模型。",
                                    "AbstractSelectFunctionModel_3", "epm-epbs-business"), parts[0]));
                }
                this.checkRelationModelField(this.getRelationModelNumber(), parts[0]);
                field = parts[0];
            } else {
                this.checkRelationModelNumber(parts[0]);
                this.checkRelationModelField(parts[0], parts[1]);
                String table = this.relationModel2Table.get(parts[0]);
                field = joinString(".", table, parts[1]);
            }
            groupByBuilder.append(field).append(",");
        }
        return groupByBuilder.substring(0, groupByBuilder.length() - 1);
    }

    protected String replaceModelField2DbField(String relationModelNumber, String relationModelField) {
        // The model number is unused here; only the field name is converted.
        return BizModelErInitHelper.convertFieldName(relationModelField);
    }

    protected String joinString(String link, String ...str) {
        return String.join(link, str);
    }
}
