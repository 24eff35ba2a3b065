/*
 * Builds the custom-property tree for the member selection dialog. It narrows the base builder's
 * property query and expands enum properties into their enumeration values. Settings are read by
 * casting the shared parameter to MemberF7Parameter, and properties are looked up in the property
 * cache for that parameter's model and dimension. Value rows carry parent.id so transNode can nest
 * enum values under one another, and text or time properties become selectable leaves.
 */
package kd.epm.epbs.business.model.f7;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.entity.tree.TreeNode;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.common.enums.model.PropScopeEnum;
import kd.epm.epbs.common.enums.model.PropTypeEnum;
import kd.epm.epbs.common.member.f7.AbstractMemberF7Parameter;
import kd.epm.epbs.common.member.f7.tree.BaseCusPropertyTreeBuilder;
import kd.epm.epbs.common.model.bean.PropBean;
import kd.epm.epbs.common.model.cache.EpbsModelCache;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;
import kd.epm.epbs.common.model.cache.EpbsPropCache;
import kd.epm.epbs.common.model.cache.EpbsPropCacheHelper;
import kd.epm.epbs.common.util.CommonServiceHelper;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.common.util.QFBuilder;

import org.jetbrains.annotations.NotNull;

public class CusPropertyTreeBuilder extends BaseCusPropertyTreeBuilder {

    protected CusPropertyTreeBuilder(@NotNull AbstractMemberF7Parameter f7Parameter) {
        super(f7Parameter);
    }

    //全部参照F7,调整该QFbuilder
    @Override
    protected QFBuilder getQueryCustomPropertyQFBuilder(){
        // The cast assumes the builder was created with a MemberF7Parameter, as
        // MemberF7Parameter.getCustomPropertyTreeBuilder does; any other parameter type throws
        // ClassCastException here.
        MemberF7Parameter f7Parameter = (MemberF7Parameter) getF7Parameter();
        QFBuilder qfBuilder= super.getQueryCustomPropertyQFBuilder();
        //只获取基础属性，不取 文本和时间类型属性
        if(!f7Parameter.isShowTextAndTimeProp()) {
            // Keeps only the type values whose enum entry reports isHasPropValue, so the datatype
            // filter drops the other property types unless the parameter asks to show text and
            // time properties.
            List<String> types = Arrays.stream(PropTypeEnum.values())
                    .filter(PropTypeEnum::isHasPropValue)
                    .map(PropTypeEnum::getValue)
                    .collect(Collectors.toList());
            //只取基础数据类型的属性
            qfBuilder.add(new QFilter("datatype", "in", types));
        }
        // With a business model set, a property passes if it belongs to that model or has the
        // common scope. The OR sits inside one filter, so it is ANDed with the earlier conditions
        // as a single unit.
        if (IDUtils.isNotNull(f7Parameter.getBizModelId())){
            qfBuilder.add(new QFilter("bizmodel","=",f7Parameter.getBizModelId()).or("scope","=", PropScopeEnum.COMMOM.getValue()));
        }
        return qfBuilder;
    }

    /**
     * Custom properties are listed in creation order.
     */
    protected String getCustomPropertyOrderBy(){
        return "createtime";
    }

    /**
     * 返回属性值树
     */
    @Override
    protected List<Map<String, Object>> queryCustomPropertyValue(TreeNode parent) {
        MemberF7Parameter f7Parameter = (MemberF7Parameter) getF7Parameter();
        // The parent node id must be a numeric property id, because Long.parseLong throws
        // NumberFormatException on anything else.
        PropBean prop = getProp(Long.parseLong(parent.getId()));
        //如果是枚举类型的，需要特殊处理
        if (prop != null && prop.getPropType() == PropTypeEnum.ENUM) {
            // Enum values are read from the enum value entity by the property's enumeration id.
            // They are further limited by the base select-range filter when that filter is not
            // null.
            QFilter filter = new QFilter("enumitemid", "=", prop.getEnumId());
            QFilter selectRangeQFilter = getSelectRangeQFilter();
            if (selectRangeQFilter != null) {
                filter.and(selectRangeQFilter);
            }
            // parent.id is appended so transNode can attach each value under its parent value.
            // Rows are ordered by dseq, and the DataSet is closed by try-with-resources once its
            // rows are copied out.
            String customPropertyValueFields =getCustomPropertyValueFields()+",parent.id";
            EpbsModelCache modelCache = EpbsModelCacheHelper.get(f7Parameter.getModelId());
            try (DataSet ds = QueryServiceHelper.queryDataSet("queryPropertyValue", modelCache.getMetaDataEntity("epbs_enum_val"), customPropertyValueFields,
                    filter.toArray(), "dseq")) {
                return CommonServiceHelper.transDataSet(ds);
            }
        }
        // Non-enum properties, and ids with no cached property, fall back to the base query.
        return super.queryCustomPropertyValue(parent);

    }

    public PropBean getProp(Long propertyId){
        MemberF7Parameter f7Parameter = (MemberF7Parameter) getF7Parameter();
        EpbsPropCache epbsPropCache = EpbsPropCacheHelper.get(f7Parameter.getModelId(), f7Parameter.getDimensionId());
        return epbsPropCache.getProp(propertyId);
    }

    @Override
    protected TreeNode transNode(@NotNull Map<String, Object> nodeData,boolean isProperty){
        Long propertyId = IDUtils.toLong(nodeData.get("property"));
        TreeNode treeNode = super.transNode(nodeData,isProperty);
        // A parent.id of "0" is treated as top level and leaves the parent id set by the base
        // class unchanged.
        if (nodeData.get("parent.id") != null){
            String parent = String.valueOf(nodeData.get("parent.id"));
            if (!"0".equals(parent)) {
                treeNode.setParentid(parent);
            }
        }
        PropBean prop=getProp(propertyId);
        //如果是时间或者是文本的类型的属性，则为叶子节点
        if (prop != null && (prop.getPropType()==PropTypeEnum.TIME || prop.getPropType()==PropTypeEnum.TEXT)) {
            treeNode.setDisabled(false);
            treeNode.setLeaf(true);
            treeNode.setIsOpened(true);
        }
        return treeNode;
    }

}
