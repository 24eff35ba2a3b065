/*
 * Prepares the field list of a combined model and opens its edit form. openUnionBizModelForm fills
 * a FormShowParameter for the cache's epbs_datamodel_edit form with the model, domain and union
 * flags, and when editing also the business model id. It then passes the processed field list and
 * the UnionModelBean as serialized byte values. getUnionBizModelFieldList groups fields by data
 * model and lets initDataModelFields align them with business model fields. It rejects duplicate
 * numbers, requires every control dimension of the domain and removes those fields, and drops a
 * lone new measure field.
 */
package kd.epm.epbs.business.model.bizmodel.combination;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.epm.epbs.business.datamodel.DataModelHelper;
import kd.epm.epbs.common.constant.DimConstant;
import kd.epm.epbs.common.enums.model.BizModelCreateTypeEnum;
import kd.epm.epbs.common.model.bean.BizModelBean;
import kd.epm.epbs.common.model.bean.BizModelDomainBean;
import kd.epm.epbs.common.model.bean.BizModelFieldBean;
import kd.epm.epbs.common.model.bean.BizModelFieldInfoBean;
import kd.epm.epbs.common.model.bean.DimensionBean;
import kd.epm.epbs.common.model.bean.IBizModelDim;
import kd.epm.epbs.common.model.bean.IUnionBizModelField;
import kd.epm.epbs.common.model.bean.ModelBean;
import kd.epm.epbs.common.model.cache.EpbsModelCache;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;
import kd.epm.epbs.common.util.ObjectSerialUtil;
import kd.epm.epbs.common.util.OpenStyleUtil;
import kd.epm.epbs.common.util.Pair;

public class UnionBizModelFormUtil {

    /**
     * The add-new path skips the business model id check and sets no "id" parameter.
     */
    public static void openAddNewUnionBizModelForm(IFormView formView, long modelId, long domainId, UnionModelBean unionModelBean, List<UnionBizModelField> unionBizModelFieldList) {
        openUnionBizModelForm(formView, modelId, domainId, unionModelBean, unionBizModelFieldList, true);
    }

    public static void openUnionBizModelForm(IFormView formView, long modelId, long domainId, UnionModelBean unionModelBean, List<UnionBizModelField> unionBizModelFieldList, boolean isAddNew) {
        EpbsModelCache modelCache = EpbsModelCacheHelper.get(modelId);
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId(modelCache.getMetaDataEntity("epbs_datamodel_edit"));
        OpenStyleUtil.setRightOpenStyle4MainNewTabPage(formShowParameter, formView, formView.getFormShowParameter().getAppId());
        formShowParameter.setCaption(ResManager.loadKDString("组合模型", "UnionBizModelFormUtil_1", "epm-epbs-business"));
        formShowParameter.setCustomParam("modelId", modelId);
        formShowParameter.setCustomParam("businessdomainid", domainId);
        formShowParameter.setCustomParam("isUnionModel", true);
        // When editing, a bizModelId of 0 counts as missing.
        if (!isAddNew) {
            if (unionModelBean.getBizModelId() == 0) {
                throw new KDBizException(ResManager.loadKDString("请传模型ID", "UnionBizModelFormUtil_2", "epm-epbs-business"));
            }
            formShowParameter.setCustomParam("id", unionModelBean.getBizModelId());
        }
        // This has to run before the bean is serialized below, because it may clear the bean's
        // extension flag.
        Collection<UnionBizModelField> _unionBizModelFieldList = getUnionBizModelFieldList(unionModelBean, modelCache, domainId, unionBizModelFieldList);
        // The map's values view is copied into an ArrayList, so a plain list is what gets
        // serialized.
        formShowParameter.setCustomParam("unionBizModelFieldList", ObjectSerialUtil.toByteSerialized(new ArrayList<>(_unionBizModelFieldList)));
        formShowParameter.setCustomParam("unionModelBean", ObjectSerialUtil.toByteSerialized(unionModelBean));
        formView.showForm(formShowParameter);
    }

    public static Collection<UnionBizModelField> getUnionBizModelFieldList(UnionModelBean unionModelBean, EpbsModelCache modelCache, long domainId, List<UnionBizModelField> unionBizModelFieldList) {
        // The map is keyed by field number after any renaming. Within one data model it keeps the
        // fields in list order, but data models come in the order of the groupingBy map.
        Map<String, UnionBizModelField> bizModelfieldMap = new LinkedHashMap<>(16);
        // 按数据模型分组，检查字段重复
        for (Map.Entry<Long, List<UnionBizModelField>> entry : unionBizModelFieldList.stream().collect(Collectors.groupingBy(UnionBizModelField::getDataModelId)).entrySet()) {
            // Renaming runs before the duplicate check. For example, fields "Entity" and "entity"
            // that both match db field "entity" both take the business field's number, so the
            // second one throws.
            initDataModelFields(((ModelBean) modelCache.getModel()).getId(), entry.getKey(), entry.getValue());
            // Duplicates are only checked within one data model. A number repeated across data
            // models replaces the earlier map value without an error.
            Set<String> numberSet = new HashSet<>(16);
            for (UnionBizModelField field : entry.getValue()) {
                if (numberSet.add(field.getNumber())) {
                    bizModelfieldMap.put(field.getNumber(), field);
                } else {
                    throw new KDBizException(String.format(ResManager.loadKDString("字段“%s”重复，组合模型不允许字段重复。", "UnionBizModelFormUtil_4", "epm-epbs-business"), field.getNumber()));
                }
            }
        }
        BizModelDomainBean bizModelDomain = modelCache.getBizModelDomainById(domainId);
        // Each dimension id in the domain's view map must match a field number, and the matched
        // field is removed. For example, with domain dimensions Entity and Period and fields
        // Entity, Period and Amount, only Amount remains.
        for (Map.Entry<Long, List<Long>> entry : bizModelDomain.getDimViewMap().entrySet()) {
            DimensionBean dimension = modelCache.getDimensionById(entry.getKey());
            IUnionBizModelField iUnionBizModelField = bizModelfieldMap.get(dimension.getNumber());
            if (iUnionBizModelField == null) {
                throw new KDBizException(String.format(ResManager.loadKDString("组合模型必须包含业务模型的管控维度，缺少编码为“%s”的字段", "UnionBizModelFormUtil_3", "epm-epbs-business"), dimension.getNumber()));
            }
            bizModelfieldMap.remove(dimension.getNumber());
        }
        //组合模型字段不存在任何的扩展模型扩展字段时，数据模型肯定没有指标字段，可忽略度量字段
        List<UnionBizModelField> newFields = bizModelfieldMap.values().stream()
                .filter(o -> o.getBizModelFieldInfo() == null || (o.getBizModelFieldInfo() != null && o.getBizModelFieldInfo().isNewField()))
                .collect(Collectors.toList());
        // If the control dimensions leave MEASURE_KEY with no info and an existing, non-new
        // business field X, newFields holds only the measure. The measure is then removed and X
        // kept. With two or more new fields nothing changes.
        if (newFields.size() == 1 && DimConstant.MEASURE_KEY.equals(newFields.get(0).getNumber())) {
            bizModelfieldMap.remove(DimConstant.MEASURE_KEY);
            unionModelBean.setExtModel(false);
        }
        return bizModelfieldMap.values();
    }

    /**
     * Leaves the fields untouched when dataModelId is 0, when the data model has no business
     * model, or when that business model belongs to a model other than modelId.
     */
    protected static void initDataModelFields(long modelId, long dataModelId, List<UnionBizModelField> fleldList) {
        if (dataModelId == 0) {
            return;
        }
        // 1.找到数据模型对应的扩展模型
        Pair<Long, Long> bizModelInfo = DataModelHelper.getBizModelInfo(dataModelId);
        if (bizModelInfo == null) {
            return;
        }
        EpbsModelCache modelCache = EpbsModelCacheHelper.get(bizModelInfo.p1);
        if (modelId != bizModelInfo.p1) {
            return;
        }
        BizModelBean bizModel = modelCache.getBizModelById(bizModelInfo.p2);
        Map<String, IBizModelDim> dbFieldMap = bizModel.getBizModelDimCollection().stream()
                .collect(Collectors.toMap(IBizModelDim::getDbFieldName, o -> o, (o1, o2) -> o1));
        for (UnionBizModelField unionBizModelField : fleldList) {
            String numberLower = unionBizModelField.getNumber().toLowerCase(Locale.ENGLISH);
            BizModelFieldBean bizModelFieldBean = (BizModelFieldBean) dbFieldMap.get(numberLower);
            if (bizModelFieldBean == null) {
                continue;
            }
            // getDimensionBean is called only so that its exception can be caught. A field that
            // fails it keeps its own number and a null info.
            try {
                // getDimensionBean 抛出异常时跳过该字段
                bizModelFieldBean.getDimensionBean();
                // 使用业务模型字段的编码
                unionBizModelField.setNumber(bizModelFieldBean.getNumber());
                // isNewField is true only when the business field's create type equals NEW_FIELD.
                unionBizModelField.setBizModelFieldInfo(new BizModelFieldInfoBean(bizModelInfo.p1, bizModelInfo.p2, bizModelFieldBean.getId(), BizModelCreateTypeEnum.NEW_FIELD.getValue().equals(bizModelFieldBean.getCreateType())));
            } catch (KDBizException ignored) {
            }
        }
    }

}
