/*
 * Holds the state of one rule run: the OLAP connection, outline, model and domain ids, the rule,
 * its business model bean, the run parameters and a stack of scopes. The constructor turns each
 * common dimension parameter into a filter of a global scope; getRuntimeScope then chooses the top
 * of the scope stack, else a model-level scope, else a business-model scope, and joins the global
 * filters into it. getOlapConnection falls back to the business model's connection when none was
 * passed in. The consolidation checks read the process pair from the merge parameters.
 */
package kd.epm.epbs.business.rules.core;

import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.Stack;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.olap.dataSources.DimensionFilterItem;
import kd.bos.olap.dataSources.OlapConnection;
import kd.epm.epbs.business.rules.api.IOutline;
import kd.epm.epbs.business.rules.api.Rule;
import kd.epm.epbs.business.rules.api.Rules;
import kd.epm.epbs.business.rules.function.RelationScopeInfo;
import kd.epm.epbs.business.rules.function.ScopeInfo;
import kd.epm.epbs.business.rules.support.RuleUtil;
import kd.epm.epbs.common.enums.EventTypeEnum;
import kd.epm.epbs.common.model.bean.BizModelBean;
import kd.epm.epbs.common.util.CollectionUtils;

/**
 * 计算上下文对象，主要用于存储各种数据或者对象。
 *
 */
public class ComputingContext {

    public final static Log LOG = LogFactory.getLog(ComputingContext.class);

    private OlapConnection olapConnection;
    private final IOutline outline;
    private final Long modelId;
    private final Long domainId;
    private final Rule rule;
    /**
     * Starts as an empty bean so getId and getOlapConnection have a target when the rule has no
     * business model; the constructor replaces it only when rule.getBizModelId() is non-zero.
     */
    private BizModelBean bizModelBean = new BizModelBean();
    private String scriptName;
    /**
     * Only the top entry is read by getRuntimeScope; pushing and popping is left to callers.
     */
    private final Stack<ScopeInfo> scopeStack = new Stack<>();
    /**
     * Null exactly when the constructor received a null parameter object.
     */
    private final ScopeInfo globalScope;
    private Long rulesId;
    
    private final BizRuleExecParam bizRuleExecParam;

    private EventTypeEnum eventTypeEnum;

    public ComputingContext(OlapConnection olapConnection, IOutline outline, Long modelId, Long domainId, Rule rule, BizRuleExecParam bizRuleExecParam) {
        this.olapConnection = olapConnection;
        this.outline = outline;
        this.modelId = modelId;
        this.domainId = domainId;
        this.rule = rule;
        // A null argument is swapped for an empty parameter object so getCommonParam and
        // getMergeCommonParam never hit null, but the global-scope check further down tests the
        // argument, so globalScope still ends up null.
        if (bizRuleExecParam == null){
            this.bizRuleExecParam = new BizRuleExecParam();
        }else {
            this.bizRuleExecParam = bizRuleExecParam;
        }
        // The rule must be non-null; a business model id of 0 means no business model is loaded.
        if(rule.getBizModelId() != 0) {
            this.bizModelBean = rule.getBizModel(modelId);
        }

        if(bizRuleExecParam != null){
            this.globalScope = new ScopeInfo();
            bizRuleExecParam.getCommonParam().getParams().forEach((key, value) -> {
                // Each filter is named by the dimension number and holds only the member number
                // p2; the id p1 is not used. Example: key Entity with pair (101, E01) becomes a
                // filter Entity with the single value E01.
                globalScope.getFilters().add(new DimensionFilterItem(key, Lists.newArrayList(value.p2)));
            });
        }else {
            this.globalScope = null;
        }
    }

    public ComputingContext(OlapConnection olapConnection, IOutline outline, Long modelId, Long domainId, Rule rule, BizRuleExecParam bizRuleExecParam, long rulesId) {
        // The six-argument constructor leaves rulesId null; this one sets it after delegating.
        this(olapConnection, outline, modelId, domainId, rule, bizRuleExecParam);
        this.rulesId = rulesId;
    }

    public static ComputingContext create(OlapConnection olapConnection, IOutline outline, Rules rules, Rule rule, BizRuleExecParam commParam){
        return new ComputingContext(olapConnection, outline, rules.getModelId(), rules.getDomainId(), rule, commParam, rules.getId());
    }

    public static ComputingContext create(IOutline outline, Rules rules, Rule rule, BizRuleExecParam commParam){
        // Passes no connection, so getOlapConnection will use the business model bean's
        // connection.
        return new ComputingContext(null, outline, rules.getModelId(), rules.getDomainId(), rule, commParam, rules.getId());
    }

    public Long getModelId() {
        return modelId;
    }

    public Long getDomainId() {
        return domainId;
    }

    public  Stack<ScopeInfo> getScopeStack() {
        return scopeStack;
    }

    public OlapConnection getOlapConnection() {
        if (olapConnection == null) {
            return bizModelBean.getOlapConnection();
        }
        return olapConnection;
    }

    public OlapConnection getOlapConnection(BizModelBean bizModelBean){
        return bizModelBean.getOlapConnection();
    }

    public void setOlapConnection(OlapConnection olapConnection) {
        // The old connection is closed only when its connection string differs from the new one; a
        // null argument while a connection is held throws NullPointerException at
        // getConnectionString.
        if (null != this.olapConnection && !this.olapConnection.getConnectionString().equals(olapConnection.getConnectionString())) {
            this.olapConnection.close();
        }
        this.olapConnection = olapConnection;
    }

    public ScopeInfo getRuntimeScope() {

        // 优先lambda表达式上下文信息
        if (CollectionUtils.isNotEmpty(scopeStack)) {
            // The top scope is combined with the global scope through its scope method; lower
            // stack entries are not consulted.
            return scopeStack.peek().scope(globalScope);
        } else if (bizModelBean.getId() == null) {
            // 其次，Model上下文信息
            ScopeInfo scopeInfo = new ScopeInfo();
            // Taken when the bean has a null id; the scope carries only the model id plus copies
            // of the global filters.
            scopeInfo.setModelId(this.modelId);
            if (globalScope == null){
                return scopeInfo;
            }
            Collection<DimensionFilterItem> filters = globalScope.getFilters();
            filters.forEach(filterItem -> {
                // Builds new filter items so the returned scope does not share item objects with
                // globalScope, though each item's values collection is passed as is.
                scopeInfo.getFilters().add(new DimensionFilterItem(filterItem.getName(), filterItem.getValues()));
            });
            return scopeInfo;
        } else {
            // 再次，业务模型信息
            ScopeInfo scopeInfo = isRuntimeBizModelMulti() ? new ScopeInfo() : new RelationScopeInfo();
            scopeInfo.setModelId(this.modelId);
            scopeInfo.setBizmodelId(this.bizModelBean.getId());
            return scopeInfo.scope(globalScope);
        }
    }

    public Rule getRule() {
        return rule;
    }

    public BizModelBean getBizModelBean() {
        return bizModelBean;
    }

    public boolean isRuntimeBizModelMulti() {
        return bizModelBean.isMultiAndNotExtModel();
    }

    public boolean isRuntimeBizModelMulti(BizModelBean bizModelBean) {
        return bizModelBean.isMultiAndNotExtModel();
    }


    public String getScriptName() {
        return scriptName;
    }

    /**
     *  设置脚本名字
     *
     */
    public void setScriptName(String scriptName) {
        this.scriptName = scriptName;
    }

    public IOutline getOutline() {
        return outline;
    }

    public BizRuleExecParam.BizRuleExecCommonParam getCommonParam() {
        return bizRuleExecParam.getCommonParam();
    }
    
    public BizRuleExecParam.BizRuleMergeCommonParam getMergeCommonParam(){
        return bizRuleExecParam.getMergeCommonParam();
    }

    public Long getRulesId() {
        return rulesId;
    }

    public boolean isConsolidationProcess(){
        // Tests the process member number against the non-leaf set while nonConsolidationProcess
        // tests the leaf set, so both can be false for the same process.
        return RuleUtil.NON_LEAF_CONSOLIDATION_ENTITY_PROCESSES.contains(getMergeCommonParam().getProcess().p2);
    }

    public boolean nonConsolidationProcess(){
        return RuleUtil.LEAF_CONSOLIDATION_ENTITY_PROCESSES.contains(getMergeCommonParam().getProcess().p2);
    }

    public boolean isAbleConsolidation(){
        // With the default (0, "") process pair this is false; only a non-zero process dimension
        // id enables consolidation.
        return getMergeCommonParam().getProcess() != null && getMergeCommonParam().getProcess().p1 != 0;
    }


    public EventTypeEnum getEventTypeEnum() {
        return eventTypeEnum;
    }

    public void setEventTypeEnum(EventTypeEnum eventTypeEnum) {
        this.eventTypeEnum = eventTypeEnum;
    }
}
