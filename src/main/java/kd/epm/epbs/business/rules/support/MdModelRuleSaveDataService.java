/*
 * Saves rule results for a standard multidimensional model. A "target = source" rule without a C
 * call goes straight to executeOlap; with one, the target is rewritten and the source is parsed
 * into formulas that are swapped for placeholder tokens, with each token's expression kept in
 * count2Formula. If any C call names a relation model, the request goes to the compute platform
 * with the business model's unique fields; otherwise tokens are expanded back inline and written
 * through executeOlap. getNewExpress is overridden to number C formulas as {{n}} tokens when a
 * relation factor exists.
 */
package kd.epm.epbs.business.rules.support;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.epm.epbs.business.rules.core.ComputingContext;
import kd.epm.epbs.business.rules.exception.RuleException;
import kd.epm.epbs.business.rules.support.formulas.CFormula;
import kd.epm.epbs.business.rules.support.formulas.IFormula;
import kd.epm.epbs.business.rules.support.formulas.ParamList;
import kd.epm.epbs.business.rules.support.parse.DefaultRuleParser;
import kd.epm.epbs.business.rules.support.vo.CalPlatformRequestVO;
import kd.epm.epbs.business.rules.support.vo.FactorVO;
import kd.epm.epbs.business.rules.support.vo.SaveDataParam;
import kd.epm.epbs.common.model.bean.BizModelBean;
import kd.epm.epbs.common.model.cache.EpbsModelCache;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;
import kd.epm.epbs.common.util.Pair;

public class MdModelRuleSaveDataService extends AbstractRuleSaveDataService {

    public MdModelRuleSaveDataService(ComputingContext ctx) {
        super(ctx);
    }

    public MdModelRuleSaveDataService(ComputingContext rulesEngineContext, BizModelBean bizModelBean) {
        super(rulesEngineContext, bizModelBean);
    }


    @Override
    public void saveData(List<SaveDataParam> saveDataParams) {
        for (SaveDataParam saveDataParam : saveDataParams) {
            // split[0] is used as the target side and split[1] as the source side of the rule.
            String[] split = splitInTowPart(saveDataParam.getExpression(), "=");
            if (!saveDataParam.hasCFunction()) {
                executeOlap(split[0], split[1]);
            } else {

                // On the target side each C call must have exactly one argument, converted through
                // data(); a second argument would name a model and raises RuleException. Other
                // formulas use their own rule form.
                String leftExpression = RuleUtil.formatExpression(replaceQuote(split[0]), false, iformula -> {
                    if (iformula instanceof CFormula) {
                        ParamList paramList = iformula.getParamList();
                        if (paramList.size() == 1) {
                            return data(paramList.get(0).toString());
                        } else  {
                            throw new RuleException(ResManager.loadKDString("函数参数个数不正确，RUNS表达式左侧不允许指定模型。",
                                    "RuleFunctionManager_10", "epm-epbs-business"));
                        }
                    }
                    return iformula.convertToRuleFormula();
                });

                String rightExpression = replaceQuote(split[1]);

                EpbsModelCache epbsModelCache = EpbsModelCacheHelper.get(getContext().getModelId());

                // 先解析
                Pair<String, List<IFormula>> formulaPair = DefaultRuleParser.getInstance().parse(rightExpression);
                // p1 is the parsed expression that the builder starts from; p2 lists the formulas
                // found in it, replaced in the builder one at a time below.
                String formulaUUID = formulaPair.p1;
                Map<String, String> count2Formula = new HashMap<>(formulaPair.p2.size());
                //计算表达式
                ResultVO resultVO = new ResultVO();
                StringBuilder formulaCalculateExpressionBuilder = new StringBuilder(formulaUUID);

                // First pass only decides whether any C call has two or more arguments with the
                // first naming a relation model; the flag must be on resultVO before the second
                // pass, because getNewExpress reads it to choose the token form.
                boolean hasRelationFactor = false;
                for (IFormula formula : formulaPair.p2) {
                    if (!(formula instanceof CFormula)) {
                        continue;
                    }
                    ParamList paramList = formula.getParamList();
                    if (paramList.size() > 1 && RuleUtil.isRelationModel(getContext().getModelId(),paramList.get(0).toString())) {
                        hasRelationFactor = true;
                        break;
                    }
                }
                resultVO.setHasRelationFactor(hasRelationFactor);
                // Each formula gets its token through getNewExpress, which also records token to
                // expression in count2Formula; then the first occurrence of that formula in the
                // builder is replaced by the token.
                for (IFormula formula : formulaPair.p2) {
                    getNewExpress(formula, count2Formula, resultVO);
                    replaceFirstSpecifiedExpression(formula, formulaCalculateExpressionBuilder, resultVO.getExpress());
                }

                if (resultVO.isHasRelationFactor()) {

                    // Fields that identify records across business models; an extended multi model
                    // additionally keys on "Metric".
                    List<String> uniqueFields = RuleUtil.queryMultiBizModelFields(epbsModelCache, getBizModelBean().getNumber());
                    // 获得报表收口扩展维度
                    if (getBizModelBean().isExtMultiModel()) {
                        uniqueFields.add("Metric");
                    }
                    List<FactorVO> factors = new ArrayList<>();

                    // Fills factors from the unique fields, the token map and the rewritten
                    // target.
                    analyseExpression(uniqueFields, count2Formula, leftExpression, factors);

                    CalPlatformRequestVO calPlatformRequestVO = new CalPlatformRequestVO(factors, uniqueFields, formulaCalculateExpressionBuilder.toString(), count2Formula, split, formulaPair);
                    calPlatformRequestVO.setMultiBizModel(true);
                    invokeComputePlatform(calPlatformRequestVO);
                } else {
                    // Without relation factors each recorded key is replaced by its expression in
                    // the token string, so executeOlap receives the source with all tokens
                    // expanded.
                    String formulaCalculateExpression = formulaCalculateExpressionBuilder.toString();
                    for (Map.Entry<String, String> entry : count2Formula.entrySet()) {
                        String k = entry.getKey();
                        String v = entry.getValue();
                        formulaCalculateExpression = formulaCalculateExpression.replace(k, v);
                    }
                    executeOlap(leftExpression, formulaCalculateExpression);
                }
            }
        }

    }

    /**
     * Only when the relation flag is set does a C formula get a {{n}} token. One argument is
     * checked against this service's business model; with two or more, the first argument selects
     * the business model from the model cache and the second is the expression checked against it;
     * no arguments throws RuleException. The token uses the current counter, which then advances,
     * e.g. counter 2 gives "{{2}}" and moves to 3. All other formulas use the parent's handling.
     */
    @Override
    protected ResultVO getNewExpress(IFormula formula, Map<String, String> count2Formula, ResultVO result) {
        boolean hasRelationFactor = result.isHasRelationFactor();
        if (hasRelationFactor && formula instanceof CFormula) {
            String expr;
                ParamList paramList = formula.getParamList();
                if (paramList.size() == 1) {
                    String paramValue = paramList.get(0).toString();
                    expr = RuleUtil.checkExpression(this.bizModelBean, paramValue, getContext().getModelId());
                } else if (paramList.size() > 1) {
                    String bizModelNumber = paramList.get(0).toString();
                    BizModelBean bizModelBean = EpbsModelCacheHelper.get(getContext().getModelId()).getBizModelByNum(bizModelNumber);
                    expr = RuleUtil.checkExpression(bizModelBean, paramList.get(1).toString(), getContext().getModelId());
                } else {
                    throw new RuleException(ResManager.loadKDString("RUNS函数的计算表达式格式不正确，请检查输入参数是否满足要求。", "MdModelRuleSaveDataService_2", "epm-epbs-business"));
                }



            String format = String.format("{{%s}}", result.getTotalCount());
            count2Formula.put(format, expr);
            result.setExpress(format);
            result.setTotalCount(result.getTotalCount() + 1);
            return result;
        }
        return super.getNewExpress(formula, count2Formula, result);
    }


}
