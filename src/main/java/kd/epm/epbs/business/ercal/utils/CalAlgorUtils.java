/*
 * Sorts the columns and rows of RdRow result sets by the business-model field that each column
 * names. Column names come from the first row's metadata, and each name is matched to a field by
 * comparing it with the field's number. The field's relation type, data type and storage type then
 * decide whether a column is a dynamic-sum measure, a measure to drop, or a column to persist.
 * splitRows combines these results with the member checks in CalAlgorCheckUtils to send each row
 * to one of two caller-supplied lists. splitListByPart divides a list into near-equal slices.
 */
package kd.epm.epbs.business.ercal.utils;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.epm.epbs.business.relation.model.RdColumn;
import kd.epm.epbs.business.relation.model.RdResultSetMetaData;
import kd.epm.epbs.business.relation.model.RdRow;
import kd.epm.epbs.common.enums.BizModelErDataTypeEnum;
import kd.epm.epbs.common.enums.model.BizModelStorageTypeEnum;
import kd.epm.epbs.common.log.EpbsLogFactory;
import kd.epm.epbs.common.log.WatchLogger;
import kd.epm.epbs.common.model.bean.BizModelBean;
import kd.epm.epbs.common.model.bean.BizModelFieldBean;
import kd.epm.epbs.common.model.bean.relation.RelationTypeEnum;
import kd.epm.epbs.common.model.cache.EpbsModelCache;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;
import kd.epm.epbs.common.util.StringUtils;

import org.jetbrains.annotations.NotNull;

public class CalAlgorUtils {

    protected static final WatchLogger LOG = EpbsLogFactory.getWatchLogInstance(CalAlgorUtils.class);

    /**
     * 数组分片
     *
     * @param numParts 分片数
     */
    public static <T> List<List<T>> splitListByPart(List<T> list, int numParts) {
        // Parts are subList views of the input, so changes to the input list show through them;
        // numParts must be positive, because zero makes the division throw.
        List<List<T>> parts = new ArrayList<List<T>>(16);

        int listSize = list.size();
        int baseSize = listSize / numParts;
        int remainder = listSize % numParts;
        int startIndex = 0;

        // The first remainder parts get one extra element: 10 items in 3 parts gives base 3 and
        // remainder 1, so sizes 4, 3, 3; 2 items in 3 parts gives sizes 1, 1, 0, so trailing parts
        // can be empty.
        for (int i = 0; i < numParts; i++) {
            int sublistSize = baseSize;
            if (remainder > 0) {
                sublistSize++;
                remainder--;
            }
            parts.add(list.subList(startIndex, startIndex + sublistSize));
            startIndex += sublistSize;
        }

        return parts;
    }


    /**
     * 获取元数据列
     */
    public static List<String> convertMetaDataToNames(List<RdRow> rdRows) {
        if (rdRows.isEmpty()) {
            return new ArrayList<String>(16);
        }
        // Only the first row's metadata is read, so the names follow its column order and later
        // rows are taken to have the same columns.
        RdResultSetMetaData metaData = rdRows.get(0).getMetaData();
        List<String> names = new ArrayList<String>(16);
        metaData.getColMetaDatas().forEach(q -> names.add(q.getMdName()));
        return names;
    }


    /**
     * 获取存储类型为动态计算的数值度量列（整列删除）
     */
    public static List<String> getNeedSumCols(List<RdRow> rdRows, Map<Long, BizModelFieldBean> relationFieldMap) {
        if (rdRows.isEmpty()) {
            return new ArrayList<String>(16);
        }
        RdResultSetMetaData metaData = rdRows.get(0).getMetaData();
        List<String> needRemoveCols = new ArrayList<String>(8);
        // Null metadata on the first row gives an empty list rather than an exception.
        if (metaData != null) {
            for (RdColumn rdColumn : metaData.getColMetaDatas()) {
                String fieldName = rdColumn.getMdName();
                Optional<BizModelFieldBean> dimOptional = relationFieldMap.values().stream().filter(relationFieldBean -> fieldName.equals(relationFieldBean.getNumber())).findFirst();
                if (dimOptional.isPresent()) {
                    BizModelFieldBean relationFieldBean = dimOptional.get();
                    // A column qualifies only if its field is NOTHING-type, its data type passes
                    // isDecimalNoRatio and its storage type equals DYNAMIC_CALC; a blank storage
                    // type is not defaulted here as it is in getSaveCols, so it never matches.
                    if (RelationTypeEnum.NOTHING.getType().equals(relationFieldBean.getType())) {
                        String aggoprttype = relationFieldBean.getStorageType();
                        if (BizModelErDataTypeEnum.isDecimalNoRatio(relationFieldBean.getDataTye())){
                            if (BizModelStorageTypeEnum.DYNAMIC_CALC.getValue().equals(aggoprttype)) {
                                LOG.info("saveDataMultExt-[删列]" + JSON.toJSONString(rdColumn));
                                needRemoveCols.add(fieldName);
                            }
                        }
                    }
                }
            }
        }
        return needRemoveCols;
    }

    /**
     * 获取维度类型为“无”的度量列（去列）
     *
     * @param rdRows
     * @param relationFieldMap
     * @return
     */
    public static List<String> getNeedAllNothingCols(List<RdRow> rdRows, Map<Long, BizModelFieldBean> relationFieldMap) {
        if (rdRows.isEmpty()) {
            return new ArrayList<String>(16);
        }
        RdResultSetMetaData metaData = rdRows.get(0).getMetaData();
        List<String> needRemoveCols = new ArrayList<String>(8);
        if (metaData != null) {
            for (RdColumn rdColumn : metaData.getColMetaDatas()) {
                String fieldName = rdColumn.getMdName();
                Optional<BizModelFieldBean> dimOptional = relationFieldMap.values().stream().filter(relationFieldBean -> fieldName.equals(relationFieldBean.getNumber())).findFirst();
                if (dimOptional.isPresent()) {
                    BizModelFieldBean relationFieldBean = dimOptional.get();
                    // Unlike getNeedSumCols, this returns every NOTHING-type column regardless of
                    // its data type or storage type.
                    if (RelationTypeEnum.NOTHING.getType().equals(relationFieldBean.getType())) {
                            needRemoveCols.add(fieldName);
                    }
                }
            }
        }
        return needRemoveCols;
    }

    /**
     * 获取标记行删除的行
     *
     * @param rdRows rd
     * @return rd
     */
    public static List<RdRow> getDeleteRows(List<RdRow> rdRows){
        // The returned list is new, but it holds the same row objects as the input.
        List<RdRow> rdRowList = rdRows.stream().filter(q -> q.isDelete()).collect(Collectors.toList());
        return rdRowList;
    }

    /**
     * 获取未标记删除的行
     *
     * @param rdRows rd
     * @return rd
     */
    public static List<RdRow> getNoDeleteRows(List<RdRow> rdRows){
        // The complement of getDeleteRows: the two methods split the input by the isDelete flag,
        // and no row appears in both.
        List<RdRow> rdRowList = rdRows.stream().filter(q -> !q.isDelete()).collect(Collectors.toList());
        return rdRowList;
    }

    /**
     * 获取需要持久化的字段
     */
    public static List<String> getSaveCols(List<RdRow> rdRows, Map<Long, BizModelFieldBean> relationFieldMap) {
        if (rdRows.isEmpty()) {
            return new ArrayList<String>(16);
        }
        RdResultSetMetaData metaData = rdRows.get(0).getMetaData();
        List<String> needSaveCols = new ArrayList<String>(8);
        if (metaData != null) {
            for (RdColumn rdColumn : metaData.getColMetaDatas()) {
                String fieldName = rdColumn.getMdName();
                Optional<BizModelFieldBean> dimOptional = relationFieldMap.values().stream().filter(relationFieldBean -> fieldName.equals(relationFieldBean.getNumber())).findFirst();
                if (dimOptional.isPresent()) {
                    BizModelFieldBean relationFieldBean = dimOptional.get();
                    // A column is kept only if its field is a dimension (relation type not
                    // NOTHING), its data type fails isDecimalNoRatio, and its storage type, after
                    // the blank default from getAggoprt, equals STORED.
                    if (!RelationTypeEnum.NOTHING.getType().equals(relationFieldBean.getType())) {
                        String aggoprttype = getAggoprt(relationFieldBean);
                        if (!BizModelErDataTypeEnum.isDecimalNoRatio(relationFieldBean.getDataTye())){
                            if (BizModelStorageTypeEnum.STORED.getValue().equals(aggoprttype)) {
                                needSaveCols.add(fieldName);
                            }
                        }
                    }
                }
            }
        }
        return needSaveCols;
    }

    @NotNull
    private static String getAggoprt(BizModelFieldBean relationFieldBean) {
        String aggoprttype = relationFieldBean.getStorageType();
        // A blank storage type is replaced with "3" before the comparison, so such fields are
        // judged by that value instead of being rejected.
        if (StringUtils.isBlank(aggoprttype)){
            aggoprttype = "3";//历史数据兜底默认存储
        }
        return aggoprttype;
    }

    /**
     * 按行是否含有动态计算或标签计算成员拆分行：含有的放入rdRows1，其余放入rdRows2
     */
    public static void splitRows(List<RdRow> rdRows, Long modelId, Long bizModelId,List<RdRow> rdRows1,List<RdRow> rdRows2) {
        EpbsModelCache epbsModelCache = EpbsModelCacheHelper.get(modelId);
        BizModelBean bizModelById = epbsModelCache.getBizModelById(bizModelId);
        Map<Long, BizModelFieldBean> relationFieldMap = bizModelById.getBizModelFieldMap();
        // Column names and save columns are computed once from the first row and reused for every
        // row.
        List<String> cols = convertMetaDataToNames(rdRows);
        List<String> colSaveCols = getSaveCols(rdRows, relationFieldMap);
        for (RdRow rdRow : rdRows) {
            Boolean noDynamicMember = true;// 存在动态计算或标签计算的成员时为false
            for (String colNew : cols) {
                String fieldName = colNew;
                Optional<BizModelFieldBean> dimOptional = relationFieldMap.values().stream().filter(relationFieldBean -> fieldName.equals(relationFieldBean.getNumber())).findFirst();
                if (!dimOptional.isPresent()) {
                    continue;//跳过非行字段
                }
                BizModelFieldBean relationFieldBean = dimOptional.get();
                // Save columns are skipped, so their values are never looked up as members.
                if (colSaveCols.contains(fieldName)) {
                    continue;//保存字段
                }
                if (RelationTypeEnum.NOTHING.getType().equals(relationFieldBean.getType())) {
                    continue; //跳过非行字段
                }
                String memberVal = rdRow.getString(fieldName);
                // One dynamic or label member is enough to break the loop and send the row to
                // rdRows1; a row whose checked values are all stored members or unknown members
                // goes to rdRows2.
                if (CalAlgorCheckUtils.checkMemberIsDynamicAndLableCalc(bizModelById, fieldName, memberVal)) {
                    noDynamicMember = false;
                    break;
                }
            }
            // Rows are appended, so anything already in the two lists stays, and the input list is
            // left unchanged.
            if (!noDynamicMember){
                rdRows1.add(rdRow);
            }else {
                rdRows2.add(rdRow);
            }
        }
    }
}
