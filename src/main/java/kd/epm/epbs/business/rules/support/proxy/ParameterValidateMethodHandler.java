/*
 * Checks the arguments of CLEAR and RUNS calls on a RuleFunction before they run. beforeExecute
 * returns true to let a call go ahead, false to skip it quietly, or throws RuleException when the
 * arguments are invalid. Methods with any other name pass through unchecked. The real parameters
 * arrive as one array wrapped in args[0], which unwrapParams takes out. Both checked branches test
 * the scope against the global scope, then run checkBizModel for the business model's status and
 * domain.
 */
package kd.epm.epbs.business.rules.support.proxy;

import java.lang.reflect.Method;
import java.util.Objects;

import kd.bos.dataentity.resource.ResManager;
import kd.epm.epbs.business.rules.api.RuleFunction;
import kd.epm.epbs.business.rules.core.ComputingContext;
import kd.epm.epbs.business.rules.exception.RuleException;
import kd.epm.epbs.business.rules.function.RelationScopeInfo;
import kd.epm.epbs.business.rules.function.ScopeInfo;
import kd.epm.epbs.business.rules.support.RuleUtil;
import kd.epm.epbs.common.model.bean.BizModelBean;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;
import kd.epm.epbs.common.util.CollectionUtils;

public class ParameterValidateMethodHandler implements MethodHandler {

    /**
     * getInstance builds a new instance on every call, and the handler keeps no state.
     */
    private ParameterValidateMethodHandler() {
    }

    public static MethodHandler getInstance() {
        return new ParameterValidateMethodHandler();
    }

    @Override
    public boolean beforeExecute(Object instance, Method method, Object[] args) {
        String methodName = method.getName();
        switch (methodName) {
            case "clear": {
                Object[] params = unwrapParams(args);
                // A null result means args[0] is not an array, so the call is skipped instead of
                // rejected.
                if (Objects.isNull(params)) {
                    return false;
                }
                // CLEAR takes one or two parameters, for example CLEAR(scope) or CLEAR(scope, x).
                // Zero or three parameters are rejected.
                if(params.length > 2 || params.length==0){
                    throw new RuleException(ResManager.loadKDString("CLEAR函数的参数个数最多两个，且均不允许为空。", "ParameterValidateMethodHandler_1", "epm-epbs-business"));
                }
                RuleFunction ruleFunction = (RuleFunction) instance;
                ComputingContext rulesEngineContext = ruleFunction.getRulesEngineContext();
                if (params[0] instanceof ScopeInfo) {
                    RuleUtil.checkHasModifiedGlobalScopeInfo(((ScopeInfo) params[0]), rulesEngineContext.getCommonParam());
                    // Finds the business model through the model cache, using the context's model
                    // id and the scope's bizmodel id.
                    BizModelBean bizModelBean = EpbsModelCacheHelper.get(rulesEngineContext.getModelId()).getBizModelById(((ScopeInfo)params[0]).getBizmodelId());
                    checkBizModel(rulesEngineContext, bizModelBean);
                } else {
                    throw new RuleException(ResManager.loadKDString("CLEAR函数必须指定范围参数。", "ParameterValidateMethodHandler_2", "epm-epbs-business"));
                }
                return true;
            }
            case "runs": {
                Object[] params = unwrapParams(args);
                if (Objects.isNull(params)) {
                    return false;
                }
                if (params.length==0) {
                    throw new RuleException(ResManager.loadKDString("RUNS参数不允许为空。", "ParameterValidateMethodHandler_3", "epm-epbs-business"));
                }
                RuleFunction ruleFunction = (RuleFunction) instance;
                ComputingContext rulesEngineContext = ruleFunction.getRulesEngineContext();
                if (params[0] instanceof ScopeInfo) {
                    // A relation scope with a non-empty join filter is not allowed in RUNS.
                    if (params[0] instanceof RelationScopeInfo) {
                        if (CollectionUtils.isNotEmpty(((RelationScopeInfo) params[0]).getJoinFilter())) {
                            throw new RuleException(ResManager.loadKDString("RUNS函数中SCOPE不支持JOIN，请检查表达式内容。", "ParameterValidateMethodHandler_5", "epm-epbs-business"));
                        }
                    }
                    // A scope with nothing after it to run (params length 1) is rejected. This
                    // check comes after the join check.
                    if(params.length == 1){
                        throw new RuleException(ResManager.loadKDString("执行表达式内容不允许为空。", "ParameterValidateMethodHandler_4", "epm-epbs-business"));
                    }
                    RuleUtil.checkHasModifiedGlobalScopeInfo(((ScopeInfo) params[0]), rulesEngineContext.getCommonParam());
                    BizModelBean bizModelBean = RuleUtil.getBizModelFromScope((ScopeInfo) params[0]);
                    // When writing should be skipped for this model, the call is dropped without
                    // an error, before the model's status or domain is checked.
                    if (RuleUtil.skipWriteData(rulesEngineContext, bizModelBean)) {
                        return false;
                    }
                    checkBizModel(rulesEngineContext, bizModelBean);
                } else {
                    // With no explicit scope, the top of the context's scope stack is checked if
                    // one exists, and the context's own business model is used.
                    if (CollectionUtils.isNotEmpty(rulesEngineContext.getScopeStack())) {
                        RuleUtil.checkHasModifiedGlobalScopeInfo(rulesEngineContext.getScopeStack().peek(), rulesEngineContext.getCommonParam());
                    }
                    if (RuleUtil.skipWriteData(rulesEngineContext)) {
                        return false;
                    }
                    checkBizModel(rulesEngineContext, rulesEngineContext.getBizModelBean());
                }
                return true;
            }
            default:
                return true;
        }
    }

    private void checkBizModel(ComputingContext rulesEngineContext, BizModelBean bizModelBean) {
        // The status is checked first, then membership in the context's domain.
        RuleUtil.checkBizModelStatus(bizModelBean);
        RuleUtil.checkBizModelIsInCurrentDomain(bizModelBean, rulesEngineContext.getDomainId());
    }

    private Object[] unwrapParams(Object[] args) {
        // Returns null unless args[0] is itself an array. That array holds the call's real
        // arguments.
        if (args == null || !args.getClass().isArray() || !args[0].getClass().isArray()) {
            return null;
        }
        return (Object[]) args[0];
    }
}
