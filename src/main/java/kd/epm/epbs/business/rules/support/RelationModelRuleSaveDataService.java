/*
 * Saves rule assignment results into a relation-data business model. saveData first fills three
 * instance collections: the model's dimension numbers, their data-type codes and the unique
 * fields. It then splits each expression into a target side and a source side. Expressions that
 * contain C functions are parsed into formula parts; when the target side yields factors, they go
 * to the compute platform, and otherwise both sides are rewritten and passed to executeSave.
 * executeSave writes through the OLAP path when the model stores by MDD; otherwise it builds a
 * one-row save request with filters taken from the target and calls the relation save service.
 */
package kd.epm.epbs.business.rules.support;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;

import kd.bos.dataentity.resource.ResManager;
import kd.epm.epbs.business.model.bizmodel.BizModelServiceHelper;
import kd.epm.epbs.business.model.bizmodel.er.BizModelErInitHelper;
import kd.epm.epbs.business.mservice.EPDMFilter;
import kd.epm.epbs.business.relation.IRdSaveService;
import kd.epm.epbs.business.relation.RdServiceFactory;
import kd.epm.epbs.business.relation.model.RdResultSave;
import kd.epm.epbs.business.relation.model.RdRow;
import kd.epm.epbs.business.relation.model.RdSaveComInfo;
import kd.epm.epbs.business.rules.core.ComputingContext;
import kd.epm.epbs.business.rules.exception.RuleException;
import kd.epm.epbs.business.rules.function.RelationScopeInfo;
import kd.epm.epbs.business.rules.function.ScopeInfo;
import kd.epm.epbs.business.rules.support.formulas.CFormula;
import kd.epm.epbs.business.rules.support.formulas.IFormula;
import kd.epm.epbs.business.rules.support.formulas.ParamList;
import kd.epm.epbs.business.rules.support.parse.DefaultRuleParser;
import kd.epm.epbs.business.rules.support.vo.CalPlatformRequestVO;
import kd.epm.epbs.business.rules.support.vo.FactorVO;
import kd.epm.epbs.business.rules.support.vo.SaveDataParam;
import kd.epm.epbs.common.enums.EventTypeEnum;
import kd.epm.epbs.common.model.bean.BizModelBean;
import kd.epm.epbs.common.model.bean.IBizModelDim;
import kd.epm.epbs.common.util.Pair;

/**
 * @describe: 关系数据模型的RunS保存数据服务
 * @title: kd.epm.epbs.business.rules.support.RelationModelRuleSaveDataService
 */
public class RelationModelRuleSaveDataService extends AbstractRuleSaveDataService {

    /**
     * 关系模型维度字段
     */
    private final List<String> relationFields = new ArrayList<>();

    /**
     * 关系模型维度字段和字段类型
     */
    private final Map<String, String> num2DataType = new HashMap<>();

    /**
     * 关系模型唯一性字段
     */
    private final List<String> uniqueFields = new ArrayList<>();

    public RelationModelRuleSaveDataService(ComputingContext ctx) {
        super(ctx);
    }

    public RelationModelRuleSaveDataService(ComputingContext rulesEngineContext, BizModelBean bizModelBean) {
        super(rulesEngineContext, bizModelBean);
    }

    /**
     * Collects each model dimension's number into relationFields and its data-type code into
     * num2DataType, then adds the unique fields computed by RuleUtil; executeSave reads all three.
     */
    private void beforeSaveData() {
        BizModelBean bizModelBean = getBizModelBean();
        bizModelBean.getBizModelDimCollection().forEach(bizModelDim -> {
            relationFields.add(bizModelDim.getNumber());
            num2DataType.put(bizModelDim.getNumber(), bizModelDim.getDataType().getCode());
        });
        // Descending case-insensitive order puts a name that extends another, such as amount2,
        // before its prefix amount, so the in-order replacement in executeSave rewrites amount2
        // before amount is touched.
        relationFields.sort((s1, s2) -> s2.compareToIgnoreCase(s1));
        uniqueFields.addAll(RuleUtil.getUniqueFields(bizModelBean));
    }

    /**
     * 执行保存
     *
     * @param saveDataParams 保存数据解析获取的信息
     */
    @Override
    public void saveData(List<SaveDataParam> saveDataParams) {
        // 收集模型字段、字段类型和唯一性字段
        beforeSaveData();
        for (SaveDataParam saveDataParam : saveDataParams) {
            // split[0] is used as the target (left) side and split[1] as the source (right) side
            // of the assignment.
            String[] split = splitInTowPart(saveDataParam.getExpression(), "=");
            if (saveDataParam.hasCFunction()) {
                String rightExpression = replaceQuote(split[1]);
                // The parser returns p1, a string that seeds the calculate expression, and p2, the
                // list of formulas found on the right side.
                Pair<String, List<IFormula>> formulaPair = DefaultRuleParser.getInstance().parse(rightExpression);
                String formulaUUID = formulaPair.p1;
                Map<String, String> count2Formula = new HashMap<>(formulaPair.p2.size());
                StringBuilder formulaCalculateExpressionBuilder = new StringBuilder(formulaUUID);
                ResultVO resultVO = new ResultVO();
                boolean hasCFormula = false;
                for (IFormula formula : formulaPair.p2) {
                    if (formula instanceof CFormula) {
                        hasCFormula = true;
                    }
                    // getNewExpress records each formula into count2Formula and resultVO, and the
                    // builder then has that formula substituted with resultVO's expression, so
                    // after the loop the builder holds the full calculate expression.
                    getNewExpress(formula, count2Formula, resultVO);
                    replaceFirstSpecifiedExpression(formula, formulaCalculateExpressionBuilder, resultVO.getExpress());
                }
                // The target side is rewritten formula by formula: a C function with exactly one
                // parameter becomes data(param), any other parameter count throws, and every other
                // formula uses its own convertToRuleFormula output.
                String leftExpression = RuleUtil.formatExpression(replaceQuote(split[0]), false, iFormula -> {
                    if (iFormula instanceof CFormula) {
                        if (iFormula.getParamList()
                                .size() == 1) {
                            return data(iFormula.getParamList()
                                    .get(0).toString());
                        } else {
                            throw new RuleException(
                                    ResManager.loadKDString(
                                            "RUNS函数的计算表达式格式不正确，请检查输入参数是否满足要求。", "RuleFunctionManager_5",
                                            "epm-epbs-business"));
                        }
                    }
                    return iFormula.convertToRuleFormula();
                });
                String formulaCalculateExpression = formulaCalculateExpressionBuilder.toString();
                List<FactorVO> factors = new ArrayList<>();
                // Fills factors from the rewritten target, using the unique fields and the
                // count2Formula entries gathered above.
                analyseExpression(uniqueFields, count2Formula, leftExpression, factors);
                // The compute platform is used only when the target produced factors and the right
                // side held at least one formula; otherwise the right side is rewritten the same
                // way and saved directly.
                if (!factors.isEmpty() && !formulaPair.p2.isEmpty()) {
                    boolean rdModelAndStoreByMDD = getBizModelBean().isExtMultiModel();
                    // A model without unique fields can go to the compute platform only when
                    // isExtMultiModel is true.
                    if (uniqueFields.isEmpty() && !rdModelAndStoreByMDD) {
                        throw new RuleException(ResManager.loadKDString("关系模型没有设置唯一性字段，无法进行计算。", "RuleFunctionManager_6",
                                "epm-epbs-business"));
                    }
                    CalPlatformRequestVO calPlatformRequestVO = new CalPlatformRequestVO(factors, uniqueFields,
                            formulaCalculateExpression, count2Formula, split,
                            formulaPair);
                    invokeComputePlatform(calPlatformRequestVO);
                } else {
                    rightExpression = RuleUtil.formatExpression(replaceQuote(rightExpression), false, iformula -> {
                        if (iformula instanceof CFormula) {
                            ParamList paramList = iformula.getParamList();
                            if (paramList.size() == 1) {
                                return data(paramList.get(0).toString());
                            } else {
                                throw new RuleException(ResManager.loadKDString(
                                                "RUNS函数的计算表达式格式不正确，请检查输入参数是否满足要求。",
                                                "RuleFunctionManager_5", "epm-epbs-business"));
                            }
                        }
                        return iformula.convertToRuleFormula();
                    });
                    executeSave(num2DataType, relationFields, leftExpression, rightExpression, uniqueFields);
                }
            }else {
                // Without C functions, both sides reach executeSave exactly as split.
                executeSave(num2DataType, relationFields, split[0], split[1], uniqueFields);
            }
        }
    }

    /**
     * Only a RelationScopeInfo runtime scope contributes a filter; for any other scope the
     * request's filter is left as it was.
     */
    private void addCustomFilter(RdSaveComInfo rdSaveComInfo) {
        ScopeInfo scope = getContext().getRuntimeScope();
        if (scope instanceof RelationScopeInfo) {
            RelationScopeInfo runtimeScope = (RelationScopeInfo) scope;
            EPDMFilter customFilter = runtimeScope.outputEpdmFilter();
            rdSaveComInfo.setCustomFilter( customFilter);
        }
    }

    private void executeSave(Map<String, String> num2DataType, List<String> relationFields, String leftExpression, String rightExpression, List<String> uniqueFields) {
        // 执行关系模型保存数据
        if (isStoreByMDD()) {
            // MDD path: the target is comma-separated and each part is split at its first "@"; a
            // calculate part must name a metric dimension and is rewritten as Metric@field, so a
            // calculate part for field amount becomes Metric@amount, while other parts are passed
            // on unchanged.
            StringJoiner stringJoiner = new StringJoiner(",");
            String[] split = leftExpression.split(",");
            for (String s : split) {
                String[] split1 = s.split("@", 2);
                boolean isTargetMetric = isCalculateField(split1);
                if (isTargetMetric) {
                    IBizModelDim bizModelDim = getBizModelBean().getBizModelDim(split1[0]);
                    boolean isMetric = bizModelDim.isMetric();
                    if (!isMetric) {
                        throw new RuleException(ResManager.loadKDString(
                                "RUNS中不允许修改非度量字段，请使用GETDATASET函数实现。",
                                "RelationModelRuleSaveDataService_4", "epm-epbs-business"));
                    }
                    stringJoiner.add(String.join("@", "Metric", split1[0]));
                } else {
                    stringJoiner.add(s);
                }
            }
            String finalLeftExpression = stringJoiner.toString();
            executeOlap(finalLeftExpression, rightExpression);
            // Returning here means an MDD-stored model never reaches the relation save service
            // below.
            return;
        }
        // 通过关系模型保存服务保存
        RdSaveComInfo rdSaveComInfo = new RdSaveComInfo(getContext().getModelId(), getBizModelBean()
                .getNumber());

        addCustomFilter(rdSaveComInfo);
        // 非计算字段作为过滤条件，计算字段作为目标字段
        String[] split = leftExpression.split(",");
        for (String s : split) {
            if (!s.contains("@")) {
                leftExpression = s;
            } else {
                String[] split1 = splitInTowPart(s, "@");
                if (!isCalculateField(split1)) {
                    EPDMFilter itemFilter = new EPDMFilter(split1[0], "in", split1[1]);
                    if (rdSaveComInfo.getCustomFilter() == null) {
                        rdSaveComInfo.setCustomFilter(itemFilter);
                    } else {
                        rdSaveComInfo.getCustomFilter().and(itemFilter);
                    }
                } else {
                    leftExpression = split1[0];
                }
            }
        }
        // The row written below is keyed by the target field, so a unique field is rejected as a
        // target.
        if (uniqueFields.contains(leftExpression)) {
            throw new RuleException(
                    String.format(ResManager.loadKDString(
                            "唯一性字段[%s]不能作为目标计算字段。", "RuleFunctionManager_8", "epm-epbs-business"),
                            leftExpression));
        }
        Map<String, Object> rowMap = new HashMap<>();
        String dataType = num2DataType.get(leftExpression);
        // Each model field name on the right side is replaced by its converted storage name,
        // following the order sorted in beforeSaveData.
        for (String relationField : relationFields) {
            rightExpression = rightExpression.replace(relationField,
                    BizModelErInitHelper.convertFieldName(relationField));
        }
        // The right side is formatted by the target's data type and stored as the only value of
        // the row.
        rowMap.put(leftExpression, RuleUtil.formatValueByDataType(dataType, rightExpression));
        RdRow rdRow = RdRow.buildRow(rowMap);
        // Exactly one row with primary key 1 is sent, so the assignment applies to whatever rows
        // the filter selects.
        rdRow.setPkId(1L);
        rdSaveComInfo.setRdRows(Collections.singletonList(rdRow));
        if (rdSaveComInfo.getCustomFilter() == null) {
            // With no scope or target filter, id >= 0 is used, which matches every row with a
            // non-negative id.
            rdSaveComInfo.setCustomFilter(new EPDMFilter("id", ">=", 0) );
        }
        IRdSaveService saveService = RdServiceFactory.getSaveService(rdSaveComInfo, true);
        // The event type is set after the service is obtained but before saveDataMult runs; a
        // failed result is raised as a RuleException carrying the service's message.
        rdSaveComInfo.setEventTypeEnum(EventTypeEnum.C1);
        RdResultSave resultSave = saveService.saveDataMult(rdSaveComInfo);
        if (!resultSave.isOk()) {
            throw new RuleException(resultSave.getMessage());
        }
    }


    @Override
    protected boolean isStoreByMDD() {
        // The decision depends on both the context's model id and this business model's id.
        return BizModelServiceHelper.isRdModelAndStoreByMDD(getContext().getModelId(), getBizModelBean().getId());
    }
}
