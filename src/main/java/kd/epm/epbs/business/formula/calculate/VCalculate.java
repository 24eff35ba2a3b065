/*
 * Evaluates V formulas that read values from business data models, batching the lookups of all
 * formulas into as few model queries as possible. Before evaluation, initFormula records each
 * referenced model's dimension order and completes each formula's parameters with the context org
 * on the main dimension, the context's common dimension members, and resolved currency and process
 * members. execCalculate then sorts parameters by that order and groups formulas by model kind:
 * members per dimension for multidimensional models, and a condition-and-group key for relational
 * or external models. It runs one query task per group on a shared thread pool. All tasks write
 * into one concurrent map keyed by model number and member or group values, from which each
 * formula fills back its value after every task has finished.
 */
package kd.epm.epbs.business.formula.calculate;

import com.google.common.collect.LinkedHashMultimap;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.util.StringUtils;
import kd.epm.epbs.business.formula.calculate.annotation.CalculateHandle;
import kd.epm.epbs.business.formula.calculate.model.CalCommonDim;
import kd.epm.epbs.business.model.bizmodel.BizModelMemberServiceHelper;
import kd.epm.epbs.business.model.bizmodel.MemberDataType;
import kd.epm.epbs.business.mservice.BizDataModelRequest;
import kd.epm.epbs.business.mservice.BizDataModelResponse;
import kd.epm.epbs.business.mservice.BizResultDataSet;
import kd.epm.epbs.business.mservice.helper.BizModelQueryServiceHelper;
import kd.epm.epbs.business.rules.enums.FieldConditionEnum;
import kd.epm.epbs.business.rules.support.RuleUtil;
import kd.epm.epbs.business.rules.support.formulas.Formula;
import kd.epm.epbs.business.rules.support.formulas.ParamItem;
import kd.epm.epbs.business.rules.support.formulas.VFormula;
import kd.epm.epbs.common.constant.DimConstant;
import kd.epm.epbs.common.enums.model.DimTypeEnum;
import kd.epm.epbs.common.enums.model.ProcessPreMemberEnum;
import kd.epm.epbs.common.model.bean.BizModelBean;
import kd.epm.epbs.common.model.bean.BizModelFieldBean;
import kd.epm.epbs.common.model.bean.IBizModelDim;
import kd.epm.epbs.common.model.bean.MemberBean;
import kd.epm.epbs.common.model.bean.ModelBean;
import kd.epm.epbs.common.model.cache.EpbsMemberCache;
import kd.epm.epbs.common.model.cache.EpbsMemberCacheHelper;
import kd.epm.epbs.common.model.cache.EpbsModelCache;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;
import kd.epm.epbs.common.thread.ThreadPoolService;
import kd.epm.epbs.common.thread.define.EpbsThreadPoolDefEnum;
import kd.epm.epbs.common.util.ObjectSerialUtil;

/**
 * description: O/V取数
 *
 */
@CalculateHandle(value = "V")
public class VCalculate extends AbstractCalculate<VFormula> {

    protected Map<String, String> dimNumMap = new HashMap<>(16);

    /**
     * 数据模型编码 -> 维度编码及其顺序
     */
    private Map<String, Map<String, Integer>> dimOrderMap = new HashMap<>(16);

    protected List<String> userDefinedDim = new ArrayList<>(10);

    /**
     * Dimension order is recorded from each formula's first parameter, the model number, before
     * defaults are appended to the parameter lists.
     */
    @Override
    protected void initFormula() {
        initDimNumMap();
        handleDefaultParamVal();
    }

    /**
     * Blank parameters are dropped from every formula before the exception check, so even failing
     * formulas lose them. Formulas already flagged with an exception get no defaults. For the
     * rest, only parameters that split into exactly a dimension and a member count as named
     * dimensions, so only unnamed dimensions receive defaults.
     */
    private void handleDefaultParamVal(){
        for (Formula f : super.originalFormulas) {

            Map<String, String> dim2member = new HashMap<>();

            f.getParamList().removeIf(p -> StringUtils.isEmpty(p.toString()));

            if (f.hasException()) {
                continue;
            }

            for (ParamItem item : f.getParamList()) {
                String[] splitArr = RuleUtil.splitStr(item.toString());
                if (splitArr.length == 2) {
                    dim2member.put(splitArr[0], splitArr[1]);
                }
            }
            fillDefaultParamItem(dim2member.keySet(), f);

        }
    }

    /**
     * Adds the context org on the main dimension and each common dimension's member wherever the
     * formula does not already name that dimension. For example, with main dimension Entity and
     * org E1, a formula without an Entity parameter gains "Entity.E1". dimKeys must come from the
     * formula's own parameters, because added items are not checked again.
     */
    public void fillDefaultParamItem(Set<String> dimKeys, Formula f) {
        String mainDim = (String) _ctx.getProperty("mainDim");
        if(!dimKeys.contains(mainDim)){
            f.getParamList().add(new ParamItem(mainDim + "." + _ctx.getOrg()));
        }
        for(CalCommonDim commonDim : _ctx.getCalCommonDims()){
            if(!dimKeys.contains(commonDim.getDimNum())){
                f.getParamList().add(new ParamItem(commonDim.getDimNum() + "." + commonDim.getMember().getNumber()));
            }
        }
        String cur = "";
        String pro = "";
        // The org member, found by the context org id in the main dimension's member cache,
        // supplies the default currency. Whether it is a leaf decides what ERPT, EIRPT and ERADJ
        // turn into.
        EpbsMemberCache epbsMemberCache = EpbsMemberCacheHelper.get(_ctx.getModelId(), mainDim);
        MemberBean orgMemBean = epbsMemberCache.getMember(_ctx.getOrgId());
        for (ParamItem paramItem : f.getParamList()) {
            // Only a currency parameter whose member is exactly "DC" sets cur, and it is set to
            // the org's default currency number.
            if (paramItem.toString().contains(".") && paramItem.toString().split("\\.")[0].equals(DimTypeEnum.Currency.name()) && paramItem.toString().split("\\.")[1].equals("DC")) {
                cur = orgMemBean.getDefCurrencyBean().getNumber();
            }
            // When several process parameters exist, the last one decides pro. "Process.Process"
            // leaves pro as "Process", so the later rewrite puts back the same parameter.
            if(paramItem.toString().contains(".") && paramItem.toString().split("\\.")[0].equals(DimTypeEnum.Process.name())){
                pro = paramItem.toString().split("\\.")[1];
                if (DimTypeEnum.Process.name().equals(pro)) {
                    continue;
                }
                // A leaf org maps ERPT, EIRPT and ERADJ to the numbers of RPT, IRPT and RADJ, and
                // a non-leaf org maps them to CRPT, CC and CADJ. Any other member keeps its own
                // name. For example, "Process.ERADJ" on a non-leaf org becomes "Process" plus
                // CADJ's number.
                ProcessPreMemberEnum processPreMemberEnum = ProcessPreMemberEnum.valueOf(pro);
                switch (processPreMemberEnum) {
                    case ERPT:
                        pro = orgMemBean.isLeaf() ? ProcessPreMemberEnum.RPT.getNumber() : ProcessPreMemberEnum.CRPT.getNumber();
                        break;
                    case EIRPT:
                        pro = orgMemBean.isLeaf() ? ProcessPreMemberEnum.IRPT.getNumber() : ProcessPreMemberEnum.CC.getNumber();
                        break;
                    case ERADJ:
                        pro = orgMemBean.isLeaf() ? ProcessPreMemberEnum.RADJ.getNumber() : ProcessPreMemberEnum.CADJ.getNumber();
                        break;
                    default:
                        break;
                }
            }
        }
        // All currency parameters are removed before the single resolved one is appended, so the
        // formula ends with exactly one currency member. When no parameter was "Currency.DC", cur
        // stays empty and the list is left as it was.
        if(!cur.isEmpty()){
            f.getParamList().removeIf(paramItem -> paramItem.toString().contains(".") && paramItem.toString().split("\\.")[0].equals(DimTypeEnum.Currency.name()));
            f.getParamList().add(new ParamItem(DimTypeEnum.Currency.name() + "." + cur));
        }
        // Process is handled the same way. pro is non-empty whenever any process parameter was
        // seen, so every process parameter collapses into one.
        if(!pro.isEmpty()){
            f.getParamList().removeIf(paramItem -> paramItem.toString().contains(".") && paramItem.toString().split("\\.")[0].equals(DimTypeEnum.Process.name()));
            f.getParamList().add(new ParamItem(DimTypeEnum.Process.name() + "." + pro));
        }
    }

    @Override
    public void execCalculate(List<VFormula> formulas) {
        if (formulas.isEmpty()) {
            return;
        }

        // Sorting first makes each model's dimensions enter the multimap in model order. That
        // order later fixes the sequence of member values in the result keys of taskOlapContent.
        sortFormulaParamList(formulas);
        // {数据模型编码: (维度: 成员1, 成员2, 成员3...)}
        Map<String, LinkedHashMultimap<String, String>> olapMap = new HashMap<>(16);
        // {模型编码 | 条件1,条件2... | 分组字段1,分组字段2...: 取数字段}
        Map<String, List<String>> relaMap = new HashMap<>(16);

        List<VFormula> resultFormula = new ArrayList<>();

        EpbsModelCache modelCache = EpbsModelCacheHelper.get(_ctx.getModelId());
        // Formulas with an exception message are neither queried nor filled back. Every other
        // formula is filled back, whatever its model kind.
        formulas.iterator().forEachRemaining(
                e -> {
                    if (StringUtils.isEmpty(e.getExceptionMsg())) {
                        String dataModel = e.getParamList().get(0).toString();
                        BizModelBean bizModel = modelCache.getBizModelByNum(dataModel);
                        // All formulas on the same multidimensional model share one multimap, so
                        // members of a dimension are merged and deduplicated across formulas.
                        // Registering the map at index 0 matters when getOrDefault has returned a
                        // new, unregistered multimap.
                        if (bizModel.isMultiAndNotExtModel()) {
                            // 维度对应的成员集合，一对多
                            LinkedHashMultimap<String, String> dim2MembMap = olapMap.getOrDefault(dataModel, LinkedHashMultimap.create());
                            for (int i = 0; i < e.getParamList().size(); i++) {
                                if (i == 0) {
                                    olapMap.put(dataModel, dim2MembMap);
                                } else {
                                    String[] arrays = RuleUtil.splitStr(e.getParamList().get(i).toString());
                                    if (arrays.length == 2) {
                                        dim2MembMap.put(arrays[0], arrays[1]);
                                    }
                                }
                            }
                        } else if (bizModel.isRelationModel() || bizModel.isExtMultiModel()) {
                            StringJoiner groupJoiner = new StringJoiner(",");
                            StringJoiner conditionKey = new StringJoiner(",");
                            String field = "";
                            for (int i = 1; i < e.getParamList().size(); i++) {
                                String paramStr = e.getParamList().get(i).toString();
                                if (paramStr.contains("@")) {
                                    groupJoiner.add(paramStr.split("@")[0]);
                                } else if (paramStr.contains(".")) {
                                    conditionKey.add(paramStr);
                                } else {
                                    field = paramStr;
                                }
                            }

                            String key = bizModel.getNumber() + "|" + conditionKey + "|" + groupJoiner;
                            relaMap.computeIfAbsent(key, k -> new ArrayList<>(10));
                            relaMap.get(key).add(field);
                        }
                        resultFormula.add(e);
                    }
                }
        );

        // Tasks from both loops write into this concurrent map from pool threads. fillBack runs
        // only after batchExecute4Await has returned.
        Map<String, Object> result = new ConcurrentHashMap<>(16);
        List<Runnable> batchTasks = new ArrayList<>(16);
        for (Map.Entry<String, LinkedHashMultimap<String, String>> entry : olapMap.entrySet()) {
            batchTasks.add(() -> taskOlapContent(entry, modelCache, result));
        }
        for (Map.Entry<String, List<String>> entry : relaMap.entrySet()) {
            batchTasks.add(() -> taskRelationOrExtContent(entry, modelCache, result));
        }
        ThreadPoolService.getInstance(EpbsThreadPoolDefEnum.EPBS_COMMON).batchExecute4Await(batchTasks);

        resultFormula.forEach(f -> f.fillBack(result));
    }

    /**
     * Runs one query for a relational or external key and stores one value per requested field and
     * group. The split limit of 3 keeps an empty group part: "M1|Entity.E1|" splits into "M1",
     * "Entity.E1" and "".
     */
    public void taskRelationOrExtContent(Map.Entry<String, List<String>> entry, EpbsModelCache modelCache, Map<String, Object> result) {
        String[] splits = entry.getKey().split("\\|", 3);
        String bizModel = splits[0];
        String conditionKey = splits[1];// eg:dim1.mem1,dim2.mem2
        String groups = splits[2];
        BizModelBean bizModelBean = modelCache.getBizModelByNum(bizModel);

        // 构建查询请求
        BizDataModelRequest bizDataModelRequest = new BizDataModelRequest(((ModelBean) modelCache.getModel()).getId(), bizModelBean.getId());
        boolean needSum = !groups.isEmpty();// group是否有数据
        List<String> metrics = entry.getValue().stream().distinct().collect(Collectors.toList());
        List<BizDataModelRequest.SelectField> selects = new ArrayList<>(10);
        // With group fields, the query groups by them and sums each requested field. Without them,
        // it selects the model's domain fields plus the requested fields, unaggregated.
        if (needSum) {
            StringJoiner groupJoiner = new StringJoiner(",");
            for (String groupName : groups.split(",")) {
                BizDataModelRequest.SelectField selectField = new BizDataModelRequest.SelectField();
                selectField.setName(groupName);
                groupJoiner.add(groupName);
                selects.add(selectField);
            }
            selects.addAll(metrics.stream().distinct().map(
                    fieldNumber -> {
                        BizDataModelRequest.SelectField selectField = new BizDataModelRequest.SelectField();
                        selectField.setName(fieldNumber);
                        selectField.setFunc("SUM");
                        return selectField;
                    }
            ).collect(Collectors.toList()));
            bizDataModelRequest.setGroup(groupJoiner.toString());
        } else {
            //所有属性字段
            for (BizModelFieldBean fieldBean : bizModelBean.getBizModelFieldMap().values()) {
                if (fieldBean.isFromDomain()) {
                    BizDataModelRequest.SelectField selectField = new BizDataModelRequest.SelectField();
                    selectField.setName(fieldBean.getNumber());
                    selects.add(selectField);
                }
            }
            selects.addAll(metrics.stream().distinct().map(
                    fieldNumber -> {
                        BizDataModelRequest.SelectField selectField = new BizDataModelRequest.SelectField();
                        selectField.setName(fieldNumber);
                        return selectField;
                    }
            ).collect(Collectors.toList()));

            if (StringUtils.isNotEmpty(((ModelBean) modelCache.getModel()).getNumber())) {
                bizDataModelRequest.buildSelectFieldByWhitelist(null);// 根据白名单构建字段筛选
            }

        }
        bizDataModelRequest.setSelects(selects);

        // Selected field names are passed along so that no default ALL filter is added on a field
        // the query already returns.
        bizDataModelRequest.setFilters(getQFilterByConditionKey(
                bizModelBean, conditionKey, selects.stream().map(BizDataModelRequest.SelectField::getName).collect(Collectors.toSet()))
        );

        BizDataModelResponse bizDataModelResponse = BizModelQueryServiceHelper.query(bizDataModelRequest);
        try {
            // A failed response raises KDBizException. That and any other exception is logged and
            // rethrown, so the failure reaches the batch executor, while entries already written
            // stay in the map.
            if (!bizDataModelResponse.isSuccess()) {
                throw new KDBizException(bizDataModelResponse.getMessage());
            }
            BizResultDataSet data = bizDataModelResponse.getData();
            while (data.hasNext()) {
                Row row = data.next();
                // Grouped key: the entry key, the row's group values joined by ",", and the field,
                // e.g. "M1|Entity.E1|Account|A1|amt". BigDecimal values add onto what the key
                // already holds, other values overwrite, and null stores zero.
                if (StringUtils.isNotEmpty(groups)) {
                    String[] groupField = groups.split(",");
                    StringJoiner sj = new StringJoiner(",");
                    for (String field : groupField) {
                        sj.add(row.get(field).toString());
                    }
                    for (String money : metrics) {
                        String key = entry.getKey() + "|" + sj + "|" + money;
                        Object value = row.get(money);
                        if (value instanceof BigDecimal) {// 数值累加
                            BigDecimal orDefault = (BigDecimal) result.getOrDefault(key, BigDecimal.ZERO);
                            result.put(key, orDefault.add((BigDecimal) value));
                        } else {
                            result.put(key, value == null ? BigDecimal.ZERO : value);
                        }
                    }
                } else {
                    // With no groups, the empty group part produces keys such as
                    // "M1|Entity.E1|||amt". BigDecimal values are summed over all rows, null only
                    // seeds zero when nothing is stored yet, and any other value overwrites.
                    for (String money : metrics) {
                        Object value = row.get(money);
                        String key = entry.getKey() + "|" + "|" + money;
                        if (value instanceof BigDecimal) {// 数值累加
                            BigDecimal orDefault = (BigDecimal) result.getOrDefault(key, BigDecimal.ZERO);
                            result.put(key, orDefault.add((BigDecimal) value));
                        } else if (value == null) {
                            result.putIfAbsent(key, BigDecimal.ZERO);
                        } else {
                            result.put(key, value);
                        }
                    }
                }
            }
        } catch (Exception e) {
            log.error("query relation error", e);
            throw e;
        }
    }

    /**
     * Groups and selects by every dimension collected for the model and filters each dimension to
     * its collected members with "in". Only a successful response writes results; a failed one
     * writes nothing for this model.
     */
    public void taskOlapContent(Map.Entry<String, LinkedHashMultimap<String, String>> entry, EpbsModelCache modelCache, Map<String, Object> result) {
        String bizModel = entry.getKey();
        BizModelBean bizModelBean = modelCache.getBizModelByNum(bizModel);
        // 构建查询请求
        BizDataModelRequest bizDataModelRequest = new BizDataModelRequest(((ModelBean) modelCache.getModel()).getId(), bizModelBean.getId());
        Set<String> groupBys = entry.getValue().keySet();
        bizDataModelRequest.setGroup(String.join(",", groupBys));
        List<BizDataModelRequest.SelectField> selectFieldList = new ArrayList<>(groupBys.size());
        List<QFilter> qFilters = new ArrayList<>(groupBys.size());
        for (String groupBy : groupBys) {
            BizDataModelRequest.SelectField selectField = new BizDataModelRequest.SelectField();
            selectField.setName(groupBy);
            selectFieldList.add(selectField);
            Set<String> mems = entry.getValue().get(groupBy);
            // 过滤条件
            qFilters.add(new QFilter(groupBy, "in", mems));
        }
        bizDataModelRequest.setSelects(selectFieldList);
        bizDataModelRequest.setFilters(qFilters);
        BizDataModelResponse response = BizModelQueryServiceHelper.query(bizDataModelRequest);
        if (response.isSuccess()) {
            BizResultDataSet bizResultDataSet = response.getData();
            Set<String> groupByHash = new HashSet<>(groupBys);
            RowMeta rowMeta = bizResultDataSet.getRowMeta();
            BizModelMemberServiceHelper bizModelMemberServiceHelper = new BizModelMemberServiceHelper(((ModelBean) modelCache.getModel()).getId(), bizModel);
            boolean multiAndNotExtModel = bizModelBean.isMultiAndNotExtModel();
            while (bizResultDataSet.hasNext()) {
                Row row = bizResultDataSet.next();
                // Rows without a measure value produce no key at all.
                if (row.get(DimConstant.MEASURE_KEY) == null) {
                    continue;
                }
                // The key is the model number followed by the row's value for each grouped
                // dimension in collection order, joined by "|", e.g. "M2|E1|A1".
                StringJoiner stringJoiner = new StringJoiner("|");
                stringJoiner.add(bizModel);
                for (BizDataModelRequest.SelectField field : selectFieldList) {
                    if (groupByHash.contains(field.getName())) {
                        stringJoiner.add(row.getString(field.getName()));
                    }
                }
                // The member data type is resolved from all string columns of the row. Default,
                // number and currency types store the measure as BigDecimal, and other types store
                // the raw measure.
                if (multiAndNotExtModel) {
                    Field[] fields = rowMeta.getFields();
                    Map<String, String> allDimMap = new HashMap<>();
                    for (Field field : fields) {
                        if (field.getDataType() == DataType.StringType) {
                            allDimMap.put(field.getName(), row.getString(field.getName()));
                        }
                    }
                    MemberDataType memberDataType = bizModelMemberServiceHelper.getMemberDataType(allDimMap);
                    switch (memberDataType.getMemberDataTypeEnum()) {
                        case DEFAULT:
                        case NUMBER:
                        case CURRENCY:
                            result.put(stringJoiner.toString(), row.getBigDecimal(DimConstant.MEASURE_KEY));
                            break;
                        default:
                            result.put(stringJoiner.toString(), row.get(DimConstant.MEASURE_KEY));
                            break;
                    }
                } else {
                    result.put(stringJoiner.toString(), row.get(DimConstant.MEASURE_KEY));
                }
            }
        }
    }

    /**
     * conditionKey的格式 dim1.mem1,dim2.=.mem2
     *
     * @param bizModelBean 数据模型
     * @param conditionKey 条件串
     * @param selects 查询字段
     * @return 过滤条件
     */
    public List<QFilter> getQFilterByConditionKey(BizModelBean bizModelBean, String conditionKey, Set<String> selects) {
        // "Entity.E1" gives Entity = "E1". A three-part condition whose middle part is the IN or
        // EQUAL code has its value deserialized and type-converted first. Any other middle part
        // takes everything after the first dot as the value, e.g. "Account.A.B" gives Account =
        // "A.B". Conditions that split into any other number of parts add no filter.
        List<QFilter> qf = new ArrayList<>(selects.size());
        Set<String> conditionKeys = new HashSet<>(16);
        if (StringUtils.isNotEmpty(conditionKey)) {
            String[] conditions = conditionKey.split(",");
            for (String condition : conditions) {
                String[] splits = condition.split("\\.");
                if (splits.length == 2) {// dim1.mem1
                    String key = splits[0];
                    qf.add(new QFilter(key, "=", splits[1]));
                    conditionKeys.add(key);
                } else if (splits.length == 3) {// dim1.=.mem1
                    if (FieldConditionEnum.IN.getCode().equals(splits[1]) || FieldConditionEnum.EQUAL.getCode().equals(splits[1])) {
                        String key = splits[0];
                        Object value = transQueryValue(bizModelBean, splits[0], splits[1].trim(), splits[2].trim());
                        if (FieldConditionEnum.IN.getCode().equals(splits[1])) {
                            qf.add(new QFilter(splits[0], "in", value));
                        } else {
                            qf.add(new QFilter(splits[0], "=", value));
                        }
                        conditionKeys.add(key);
                    } else {
                        // 其他判断符：第一个点之后的内容整体作为值
                        int index = condition.indexOf(".");
                        String key = condition.substring(0, index);
                        qf.add(new QFilter(key, "=", condition.substring(index + 1)));
                        conditionKeys.add(key);
                    }
                }
            }
        }
        // 外部多维模型中未指定的文本维度默认取ALL
        if (bizModelBean.isExtMultiModel()) {
            // A dimension is exempt from the ALL default when it has a condition, is selected, is
            // a metric or is not string-typed.
            for (Map.Entry<String, IBizModelDim> entry : bizModelBean.getBizModelDimMap().entrySet()) {
                if (!conditionKeys.contains(entry.getKey()) && !entry.getValue().isMetric() && entry.getValue().getDataType().isString() && !selects.contains(entry.getKey())) {
                    qf.add(new QFilter(entry.getKey(), "=", "ALL"));
                }
            }
        }
        return qf;
    }

    /**
     * 反序列化条件值，再按字段类型转换
     */
    private Object transQueryValue(BizModelBean bizModelBean, String field, String condition, String val) {
        // The value arrives serialized. For IN, the deserialized text is split on "," and each
        // piece is converted by the field's type, giving a List. Otherwise, one converted value is
        // returned.
        String str = ObjectSerialUtil.deSerializedBytes(val).toString();
        if (FieldConditionEnum.IN.getCode().equals(condition)) {
            List<Object> objects = new ArrayList<>(10);
            for (String o : str.split(",")) {
                objects.add(RuleUtil.formatValue(bizModelBean, field, o));
            }
            return objects;
        } else {
            return RuleUtil.formatValue(bizModelBean, field, str);
        }
    }

    /**
     * 初始化维度顺序,V/O的第一个参数为数据模型编码
     */
    private void initDimNumMap() {
        // Quotes are stripped so the first parameter matches the model number. Dimensions are
        // numbered from 1 in the model's collection order, and formulas on the same model simply
        // rebuild the same map.
        for (VFormula originalFormula : originalFormulas) {
            //O/V的第一个参数为数据模型编码
            String bizModel = originalFormula.getParamList().get(0).getParam().toString().replaceAll("\"", "");
            EpbsModelCache epbsModelCache = EpbsModelCacheHelper.get(_ctx.getModelId());
            Map<String, Integer> dimSeq = new HashMap<>(10);
            BizModelBean bizModelBean = epbsModelCache.getBizModelByNum(bizModel);
            int seq = 1;
            for (IBizModelDim iBizModelDim : bizModelBean.getBizModelDimCollection()) {
                dimSeq.put(iBizModelDim.getNumber(), seq++);
            }
            dimOrderMap.put(bizModel, dimSeq);
        }
    }

    private void sortFormulaParamList(List<VFormula> formulas) {
        formulas.forEach(
                f -> {
                    String dataModel = f.getParamList().get(0).getParam().toString().replaceAll("\"", "");
                    Map<String, Integer> map = dimOrderMap.get(dataModel);
                    if (map != null) {
                        // A parameter whose prefix is not a dimension of the model gets 0, and
                        // this includes the model-number parameter itself. Because List.sort is
                        // stable, those parameters keep their relative order ahead of the
                        // dimensions, so the model number stays at index 0. With Entity=1 and
                        // Account=2, ["M1","Account.A1","Entity.E1"] becomes
                        // ["M1","Entity.E1","Account.A1"]. Models with no recorded order keep
                        // their parameter order.
                        f.getParamList().sort(Comparator.comparing(p -> map.getOrDefault(p.toString().split("\\.")[0], 0)));
                    }
                }
        );
    }
}
