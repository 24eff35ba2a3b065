/*
 * Saves rule results for MDDX models, where each measure is a separate column rather than a member
 * of a measure dimension. saveData rejects C calls that name another model, rewrites target and
 * source through data(), and passes both to executeSave, which rewrites target measures and calls
 * executeOlap. The overridden data() strips measure items from multi-item references and records
 * the measure in measureField, and buildCommandInfo reads measureField and onlyMeasureFieldCompute
 * to shape the ComputingCommandInfo. The two fields are reset only at the start of a rule that
 * contains a C call.
 */
package kd.epm.epbs.business.rules.support;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.olap.dataSources.CommandInfo;
import kd.bos.olap.dataSources.ComputingCommandInfo;
import kd.bos.olap.dataSources.DimensionFilterItem;
import kd.bos.olap.dataSources.FelLambdaExpressionItem;
import kd.epm.epbs.business.rules.core.ComputingContext;
import kd.epm.epbs.business.rules.exception.RuleException;
import kd.epm.epbs.business.rules.function.RelationScopeInfo;
import kd.epm.epbs.business.rules.function.ScopeInfo;
import kd.epm.epbs.business.rules.support.formulas.CFormula;
import kd.epm.epbs.business.rules.support.formulas.IFormula;
import kd.epm.epbs.business.rules.support.formulas.ParamList;
import kd.epm.epbs.business.rules.support.parse.DefaultRuleParser;
import kd.epm.epbs.business.rules.support.vo.SaveDataParam;
import kd.epm.epbs.common.model.bean.BizModelBean;
import kd.epm.epbs.common.model.bean.IBizModelDim;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.Pair;
import kd.epm.epbs.common.util.ReflectUtils;

public class MddxModelRuleSaveDataService extends AbstractRuleSaveDataService {
    // 用于mddx跨度量计算
    private Set<String> measureField = new HashSet<>(10);

    /**
     * Stays true unless data() finds a measure inside a reference with more than one item; true
     * switches the command out of full compute mode, false makes a collected measure the main
     * measure instead.
     */
    private boolean onlyMeasureFieldCompute = true;

    public MddxModelRuleSaveDataService(ComputingContext ctx) {
        super(ctx);
    }

    public MddxModelRuleSaveDataService(ComputingContext rulesEngineContext, BizModelBean bizModelBean) {
        super(rulesEngineContext, bizModelBean);
    }

    /**
     * 在父类中，因为领域模型的数据是一次性复制单个字段
     * 一次性会计算一个度量，这是属于单度量多维度的数据表，因为模型值字段名称是F0000000只是其中一个维度。
     * 然而，mddx的数据表，一个度量是一个字段，且可能存在多个度量，这就是多度量多指标。
     *
     * @param leftExpression  左侧表达式，标准的计算表达式
     * @param rightExpression 右侧表达式，标准的mdx表达式
     * @param filters         计算云或计算平台需要的过滤条件，上下文环境中的过滤维度
     */
    @Override
    protected CommandInfo buildCommandInfo(String leftExpression, String rightExpression, List<DimensionFilterItem> filters) {
        ComputingCommandInfo command = new ComputingCommandInfo();
        ScopeInfo runtimeScope = getContext().getRuntimeScope();
        // Starts from the runtime scope filters; a relation scope adds its relation filters and
        // then every filter is checked, because the scope may not constrain a measure field.
        command.setFilter(runtimeScope.getFilters());
        if (runtimeScope instanceof RelationScopeInfo) {
            BizModelBean bizModelBean = getBizModelBean();
            ((RelationScopeInfo) runtimeScope).getRelationFilters().forEach(filter -> command.addFilter(filter.getName(), filter.getValues().stream().map(Object::toString).toArray(String[]::new)));
            command.getFilter().forEach(filterItem -> {
                IBizModelDim bizModelDim = bizModelBean.getBizModelDim(filterItem.getName());
                if (bizModelDim.isMetric()) {
                    throw new RuleException(ResManager.loadKDString("runs函数的范围里面不允许指定度量字段“%s”。", "AbstractRuleSaveDataService_4", "epm-epbs-business",bizModelDim.getNumber()));
                }
            });
        }


        // Context filters are appended after the scope check, so the measure test does not apply
        // to them.
        filters.forEach(filter -> command.addFilter(filter.getName(), filter.getValues().toArray(new String[0])));
        // With no measure recorded there is no target column to compute, so the rule fails with
        // RuleException.
        if (CollectionUtils.isNotEmpty(measureField)) {
            if(onlyMeasureFieldCompute){
                ReflectUtils.invokeMethod(command, "setFullComputeMode", false);
            }else {
                // Takes the first element the set yields as the main measure.
                command.setMainMeaName(measureField.iterator().next());
            }
            // The whole rule becomes a single lambda expression item, target on the left and
            // source on the right, both trimmed.
            FelLambdaExpressionItem item = new FelLambdaExpressionItem();
            item.setExpressLeft(leftExpression.trim());
            item.setExpression(rightExpression.trim());
            command.getExpressionItems().add(item);

            return command;

        } else {
            throw new RuleException(String.format(ResManager.loadKDString("必须指定目标计算字段", "AbstractRuleSaveDataService_5", "epm-epbs-business")));
        }
    }

    @Override
    public void saveData(List<SaveDataParam> saveDataParams) {
        for (SaveDataParam saveDataParam : saveDataParams) {
            String[] split = splitInTowPart(saveDataParam.getExpression(), "=");
            if (saveDataParam.hasCFunction()) {
                // Reset before the target and source are rewritten, so measures found for an
                // earlier rule do not carry into this one.
                measureField.clear();
                onlyMeasureFieldCompute = true;
                String rightExpression = replaceQuote(split[1]);

                // 先解析
                Pair<String, List<IFormula>> formulaPair = DefaultRuleParser.getInstance().parse(rightExpression);
                String formulaUUID = formulaPair.p1;
                Map<String, String> count2Formula = new HashMap<>(formulaPair.p2.size());
                //计算表达式
                ResultVO resultVO = new ResultVO();

                StringBuilder formulaCalculateExpressionBuilder = new StringBuilder(formulaUUID);

                // A C call with two or more arguments refers to another model, which MDDX cannot
                // compute, so the rule is rejected before any rewriting.
                boolean crossModel = false;
                for (IFormula formula : formulaPair.p2) {
                    if (!(formula instanceof CFormula)) {
                        continue;
                    }
                    ParamList paramList = formula.getParamList();
                    if (paramList.size() > 1) {
                        crossModel = true;
                        break;
                    }
                }
                if (crossModel) {
                    throw new RuleException(ResManager.loadKDString("暂时不支持MDDX数据库的跨模型之间的计算",
                            "MddxModelRuleSaveDataService_4", "epm-epbs-business"));
                } else {
                    for (IFormula formula : formulaPair.p2) {
                        getNewExpress(formula, count2Formula, resultVO);
                        replaceFirstSpecifiedExpression(formula, formulaCalculateExpressionBuilder, resultVO.getExpress());
                    }

                    // Target side: a single-argument C call goes through data(), which also
                    // records its measure; more arguments throw.
                    String leftExpression = RuleUtil.formatExpression(replaceQuote(split[0]), false, iFormula -> {
                        if (iFormula instanceof CFormula) {

                            if (iFormula.getParamList().size() == 1) {
                                return data(iFormula.getParamList().get(0).toString());
                            } else  {
                                throw new RuleException(ResManager.loadKDString("RUNS函数的计算表达式格式不正确，请检查输入参数是否满足要求。",
                                        "RuleFunctionManager_5", "epm-epbs-business"));
                            }
                        }
                        return iFormula.convertToRuleFormula();
                    });
                    // Source side: each single-argument C reference goes through data() and then
                    // RuleUtil.mddxFunction, so measures from both sides land in measureField.
                    rightExpression = RuleUtil.formatExpression(replaceQuote(rightExpression), false, iformula -> {
                        if (iformula instanceof CFormula) {
                            ParamList paramList = iformula.getParamList();
                            if (paramList.size() == 1) {
                                return RuleUtil.mddxFunction(data(paramList.get(0).toString()));
                            } else {
                                throw new RuleException(ResManager.loadKDString("RUNS函数的计算表达式格式不正确，请检查输入参数是否满足要求。",
                                        "RuleFunctionManager_5", "epm-epbs-business"));
                            }
                        }
                        return iformula.convertToRuleFormula();
                    });
                    executeSave(leftExpression, rightExpression);
                }
            } else {
                // Rules without a C call are written unchanged apart from executeSave's target
                // rewrite.
                executeSave(split[0], split[1]);
            }
        }
    }

    private void executeSave(String leftExpression, String rightExpression) {
        StringJoiner stringJoiner = new StringJoiner(",");
        String[] split = leftExpression.split(",");
        for (String s : split) {
            String[] split1 = s.split("@", 2);
            boolean isTargetMetric = isCalculateField(split1);
            if (isTargetMetric) {
                IBizModelDim bizModelDim = getBizModelBean().getBizModelDim(split1[split1.length - 1]);
                boolean isMetric = bizModelDim.isMetric();
                if (!isMetric) {
                    throw new RuleException(ResManager.loadKDString("RUNS中不允许修改非度量字段，请使用GETDATASET函数实现。", "RelationModelRuleSaveDataService_4", "epm-epbs-business"));
                }
                stringJoiner.add(String.join("@", RuleUtil.getMeasureKeyDim(getBizModelBean()), split1[split1.length - 1]));
            } else {
                stringJoiner.add(s);
            }
        }
        leftExpression = stringJoiner.toString();
        executeOlap(leftExpression, rightExpression);
    }

    /**
     * Post-processes the parent's comma-separated result. With several items, calculate-field
     * items are dropped from the returned list, their measure is recorded and the rule is marked
     * as not measure-only; e.g. "a,b,c" with only b flagged returns "a,c". A single item is kept
     * unchanged, but its measure is still recorded.
     */
    @Override
    protected String data(String expression) {
        String data = super.data(expression);
        String[] split = data.split(",");
        if (split.length > 1) {
            StringJoiner stringBuilder = new StringJoiner(",");
            for (String s : split) {
                String[] split1 = s.split("@", 2);
                if (isCalculateField(split1)) {
                    // 多度量
                    onlyMeasureFieldCompute = false;
                    boolean add = measureField.add(split1[split1.length - 1]);
                    // add returns false for a measure already present, so repeating the same
                    // measure passes; only a new measure added while another is recorded throws.
                    if (add && measureField.size() > 1) {
                        throw new RuleException(ResManager.loadKDString("MDDX模型不支持跨度量计算", "MddxModelRuleSaveDataService_2", "epm-epbs-business"));
                    }
                } else {
                    stringBuilder.add(s);
                }
            }
            data = stringBuilder.toString();
        } else {
            for (String s : split) {
                String[] split1 = s.split("@", 2);
                if (isCalculateField(split1)) {
                    measureField.add(split1[split1.length - 1]);
                }
            }
        }
        return data;
    }

    /**
     * Returns the live set, so callers see later additions and the reset at the next rule with a C
     * call.
     */
    public Set<String> getMeasureField() {
        return measureField;
    }
}
