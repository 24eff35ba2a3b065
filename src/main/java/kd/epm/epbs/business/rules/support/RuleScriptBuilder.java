/*
 * Base for builders that produce a RunS script for one business model. Every constructor stores
 * the model id and business model number and resolves the business domain id through
 * EpbsModelCacheHelper at construction. Callers add scope members through the chainable
 * scopeMember and then call buildScript, which subclasses implement by reading this state through
 * the getters.
 */
package kd.epm.epbs.business.rules.support;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.epbs.business.rules.core.BizRuleExecParam;
import kd.epm.epbs.business.rules.support.vo.RuleDimensionMember;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;

/**
 * @describe: RunS脚本构建器
 * @title: kd.epm.epbs.business.rules.support.RuleScriptBuilder
 */
public abstract class RuleScriptBuilder {

    private static final Log LOG = LogFactory.getLog(RuleScriptBuilder.class);

    /**
     * 模型Id
     */
    private final long modelId;
    /**
     * 业务域Id
     */
    private final long bizDomainId;
    /**
     * 业务模型编码
     */
    private final String bizModelNumber;
    /**
     * 成员作用域
     */
    private final List<RuleDimensionMember> ruleDimensionMembers = new ArrayList<>();
    /**
     * 用户自定义的自定义参数
     */
    private Map<String, Object> args;

    /**
     * Starts with an empty, modifiable argument map.
     */
    public RuleScriptBuilder(long modelId, String bizModelNumber) {
        this.args = new HashMap<>();
        this.modelId = modelId;
        this.bizModelNumber = bizModelNumber;
        this.bizDomainId = EpbsModelCacheHelper.get(modelId).getBizModelByNum(bizModelNumber).getBizModelDomainId();
    }

    /**
     * The common parameter is stored under the key bizRuleExecCommonParam only when commonParam is
     * non-null; otherwise args stays empty.
     */
    public RuleScriptBuilder(long modelId, String bizModelNumber, BizRuleExecParam commonParam) {
        this.modelId = modelId;
        this.bizModelNumber = bizModelNumber;
        this.bizDomainId = EpbsModelCacheHelper.get(modelId).getBizModelByNum(bizModelNumber).getBizModelDomainId();
        this.args = new HashMap<>();
        if (Objects.nonNull(commonParam)) {
            this.args.put("bizRuleExecCommonParam", commonParam.getCommonParam());
        }
    }

    public RuleScriptBuilder(long modelId, String bizModelNumber, Map<String, Object> args) {
        this.modelId = modelId;
        this.bizModelNumber = bizModelNumber;
        this.bizDomainId = EpbsModelCacheHelper.get(modelId).getBizModelByNum(bizModelNumber).getBizModelDomainId();
        // The caller's map is kept by reference, so later changes on either side are shared and
        // getArgs returns that same map.
        this.args = args;
    }

    /**
     * 添加用户自定义的RuleDimensionMember
     *
     * @param ruleDimensionMember 用户自定义的RuleDimensionMember
     * @return RuleScriptBuilder
     */
    public RuleScriptBuilder scopeMember(RuleDimensionMember ruleDimensionMember) {
        // Members are appended in call order without duplicate checks; returning this lets calls
        // be chained.
        ruleDimensionMembers.add(ruleDimensionMember);
        return this;
    }

    /**
     * 构建脚本
     *
     * @return java.lang.String
     */
    public abstract String buildScript();

    public long getModelId() {
        return modelId;
    }

    public String getBizModelNumber() {
        return bizModelNumber;
    }

    public long getBizDomainId() {
        return bizDomainId;
    }

    public List<RuleDimensionMember> getRuleDimensionMembers() {
        // Returns the live list, so changes made by a caller affect the builder's scope.
        return ruleDimensionMembers;
    }

    public Map<String, Object> getArgs() {
        return args;
    }
}
