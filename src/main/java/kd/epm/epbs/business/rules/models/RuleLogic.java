/*
 * Holds one rule's editable state as a Jackson bean. Display fields map to capitalised JSON names,
 * and the JsonIgnore fields stay out of JSON entirely. objToString folds name, code, status,
 * enabled flag, scope, expressions and comment into one string, using the items' own objToString
 * methods. Paired fields such as scope and commitScope, or jsExpression and commitJsExpression,
 * are independent, and nothing in this class copies one into the other.
 */
package kd.epm.epbs.business.rules.models;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;
import java.util.stream.Collectors;

import kd.epm.epbs.common.enums.RuleStatusEnum;

public class RuleLogic {

    @JsonProperty("Focused")
    private boolean focused;// 选中状态

    @JsonProperty("Id")
    private String id;// 路由号 number

    @JsonProperty("LogicCode")
    private String logicCode;//规则编码

    @JsonProperty("LogicName")
    private String logicName;// 规则名称

    @JsonProperty("LogicBelong")
    private RuleOptionProps logicBelong;// 规则归属（规则类型 "logicType"）

    @JsonProperty("LogicCategory")
    private String logicCategory;// 业务分类

    @JsonProperty("ExecutesWay")
    private String executesWay;// 执行方式

    @JsonProperty("DisplayStatus")
    private RuleStatusEnum.RuleLogicStatusEnum displayStatus;// 规则状态

    /**
     * getIsEnable and setIsEnable share this field's bean name, so with the annotation the value
     * is read and written as "IsEnabled".
     */
    @JsonProperty("IsEnabled")
    private boolean isEnable;// 启用禁用状态

    @JsonProperty("Expanded")
    private boolean expanded;

    @JsonProperty("Scope")
    private List<RuleScopeDim> scope;// 适用范围  后端转正数组

    @JsonProperty("Expressions")
    private List<RuleExpressionItem> expressions;// 表达式 后端转正数组

    @JsonProperty("Comment")
    private String comment;// 说明

    /**
     * JsonIgnore keeps the whole property out of JSON reading and writing, so these fields are
     * filled only through their setters.
     */
    @JsonIgnore
    private List<RuleScopeDim> commitScope;// 用于前端提交的数据

    @JsonIgnore
    private List<RuleExpressionItem> commitExpression;// 用于前端提交的数据

    /**
     * expressionText and scopeText have no setters in this class, so apart from reflection only
     * Jackson, through the field annotation, fills them.
     */
    @JsonProperty("ExpressionText")
    private String expressionText;// 表达式生成文本

    /**
     * With no annotation, this field and the two js fields still reach JSON under Jackson's
     * default auto-detection, through their public getters and setters under their bean names.
     */
    private String scriptExpression;// 表达式生成文本

    private String commitScriptExpression;// 表达式生成文本

    @JsonProperty("ScopeText")
    private String scopeText;// 范围生成文本

    private String jsExpression;// 数据推送js

    private String commitJsExpression;// 数据推送js

    /**
     * The sequence is kept as a String, so any direct comparison of these values orders them as
     * text; for example, "10" comes before "9".
     */
    @JsonIgnore
    private String sequence;// 执行顺序

    @JsonIgnore
    private String ruleId;

    public boolean getIsEnable() {
        return isEnable;
    }

    public void setIsEnable( boolean v ) {
        this.isEnable = v;
    }

    public boolean getFocused() {
        return focused;
    }

    public String getId() {
        return id;
    }

    public String getLogicCode() {
        return logicCode;
    }

    public String getLogicName() {
        return logicName;
    }

    public RuleOptionProps getLogicBelong() {
        return logicBelong;
    }

    public String getLogicCategory() {
        return logicCategory;
    }

    public String getExecutesWay() {
        return executesWay;
    }

    public RuleStatusEnum.RuleLogicStatusEnum getDisplayStatus() {
        return displayStatus;
    }

    public boolean getExpanded() {
        return expanded;
    }

    public List<RuleScopeDim> getScope() {
        return scope;
    }

    public List<RuleExpressionItem> getExpressions() {
        return expressions;
    }

    public String getComment() {
        return comment;
    }

    public void setFocused( boolean focused ) {
        this.focused = focused;
    }

    public void setId( String id ) {
        this.id = id;
    }

    public void setLogicCode( String logicCode ) {
        this.logicCode = logicCode;
    }

    public void setLogicName( String logicName ) {
        this.logicName = logicName;
    }

    public void setLogicBelong( RuleOptionProps logicBelong ) {
        this.logicBelong = logicBelong;
    }

    public void setLogicCategory( String logicCategory ) {
        this.logicCategory = logicCategory;
    }

    public void setExecutesWay( String executesWay ) {
        this.executesWay = executesWay;
    }

    public void setDisplayStatus( RuleStatusEnum.RuleLogicStatusEnum displayStatus ) {
        this.displayStatus = displayStatus;
    }

    public void setExpanded( boolean expanded ) {
        this.expanded = expanded;
    }

    public void setScope( List<RuleScopeDim> scope ) {
        this.scope = scope;
    }

    public void setExpressions( List<RuleExpressionItem> expressions ) {
        this.expressions = expressions;
    }

    public void setComment( String comment ) {
        this.comment = comment;
    }

    public String getJsExpression() {
        return jsExpression;
    }

    public void setJsExpression( String jsExpression ) {
        this.jsExpression = jsExpression;
    }

    public String getCommitJsExpression() {
        return commitJsExpression;
    }

    public void setCommitJsExpression( String commitJsExpression ) {
        this.commitJsExpression = commitJsExpression;
    }

    public String getSequence() {
        return sequence;
    }

    public void setSequence( String sequence ) {
        this.sequence = sequence;
    }

    public String getRuleId() {
        return ruleId;
    }

    public void setRuleId( String ruleId ) {
        this.ruleId = ruleId;
    }

    public List<RuleScopeDim> getCommitScope() {
        return commitScope;
    }

    public void setCommitScope( List<RuleScopeDim> commitScope ) {
        this.commitScope = commitScope;
    }

    public List<RuleExpressionItem> getCommitExpression() {
        return commitExpression;
    }

    public void setCommitExpression( List<RuleExpressionItem> commitExpression ) {
        this.commitExpression = commitExpression;
    }

    public String getExpressionText() {
        return expressionText;
    }

    public String getScopeText() {
        return scopeText;
    }

    public String getScriptExpression() {
        return scriptExpression;
    }

    public void setScriptExpression( String scriptExpression ) {
        this.scriptExpression = scriptExpression;
    }

    public String getCommitScriptExpression() {
        return commitScriptExpression;
    }

    public void setCommitScriptExpression( String commitScriptExpression ) {
        this.commitScriptExpression = commitScriptExpression;
    }

    public String objToString() {

        // A null scope or null expressions add nothing, but null strings or a null status print as
        // "null". For example, name "A", code "C1", no status, enabled, no scope or expressions
        // and no comment give "AC1nulltruenull". Id, focus, expansion, belonging, category,
        // execution way, the generated texts, sequence, ruleId and the commit fields are not read
        // here, so changing only them leaves the string unchanged.
        return logicName + logicCode + displayStatus + isEnable + ( ( scope == null ) ? ""
                : scope.stream().map( x -> x.objToString() ).collect( Collectors.joining() ) )
                + ( expressions == null ? ""
                        : expressions.stream().map( x -> x.objToString() ).collect( Collectors.joining() ) )
                + comment;
    }
}
