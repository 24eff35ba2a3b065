/*
 * Answers whether model fields and row values point to members whose storage type is label or
 * dynamic calculation. Member lookups go through CalAlgorQueryUtils by field number and member
 * number. checkIsLabelRow loads the business model from the model cache and takes the row's column
 * names from CalAlgorUtils. It stops at the first dimension column whose value is a label member.
 */
package kd.epm.epbs.business.ercal.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import kd.epm.epbs.business.relation.model.RdRow;
import kd.epm.epbs.common.enums.model.MemberStorageTypeEnum;
import kd.epm.epbs.common.model.bean.BizModelBean;
import kd.epm.epbs.common.model.bean.BizModelFieldBean;
import kd.epm.epbs.common.model.bean.MemberBean;
import kd.epm.epbs.common.model.bean.relation.RelationTypeEnum;
import kd.epm.epbs.common.model.cache.EpbsModelCache;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;

/**
 * @description: 算法相关校验
 */
public class CalAlgorCheckUtils {

    /**
     * Passes through the field's isDynamicCalcMetric flag as a boxed Boolean.
     */
    public static Boolean checkIsSumField(BizModelFieldBean relationFieldBean){
        return relationFieldBean.isDynamicCalcMetric();
    }


    /**
     * 查询维度成员是否是动态计算维度成员或标签计算
     *
     * @param bizModelBean
     * @param filedNumber
     * @param memberNumber
     * @return
     */
    public static Boolean checkMemberIsDynamicAndLableCalc(BizModelBean bizModelBean, String filedNumber, String memberNumber) {
        // True when the member exists and its storage type equals either the LABEL or the
        // DYNAMIC_CALC value; an unknown member gives false.
        boolean isDynamicCalc = false;
        MemberBean randomOne = CalAlgorQueryUtils.getMemberByNumberRandomOne(bizModelBean, filedNumber, memberNumber);
        if (randomOne != null && (MemberStorageTypeEnum.LABEL.getValue().equals(randomOne.getStorageType()) || MemberStorageTypeEnum.DYNAMIC_CALC.getValue().equals(randomOne.getStorageType()))){
            isDynamicCalc = true;
        }
        return isDynamicCalc;
    }

    /**
     * 查询维度成员是否是标签计算
     *
     * @param bizModelBean 模型
     * @param filedNumber    维度
     * @param memberNumber 维度成员
     * @return
     */
    public static Boolean checkMemberIsLabelCalc(BizModelBean bizModelBean, String filedNumber, String memberNumber) {
        // Uses the same lookup as the previous method, but only the LABEL storage type counts, so
        // a dynamic-calculation member gives false here.
        boolean isDynamicCalc = false;
        MemberBean randomOne = CalAlgorQueryUtils.getMemberByNumberRandomOne(bizModelBean, filedNumber, memberNumber);
        if (randomOne != null && (MemberStorageTypeEnum.LABEL.getValue().equals(randomOne.getStorageType()))){
            isDynamicCalc = true;
        }
        return isDynamicCalc;
    }

    /**
     * 检查行中是否含有标签计算的维度成员
     *
     * @param rdRowIn    行
     * @param modelId    模型
     * @param bizModelId 业务模型
     * @return
     */
    public static Boolean checkIsLabelRow(RdRow rdRowIn, Long modelId, Long bizModelId) {
        EpbsModelCache epbsModelCache = EpbsModelCacheHelper.get(modelId);
        BizModelBean bizModelById = epbsModelCache.getBizModelById(bizModelId);
        Map<Long, BizModelFieldBean> relationFieldMap = bizModelById.getBizModelFieldMap();
        // The single row is wrapped in a list because convertMetaDataToNames takes a list and
        // reads the column names from its first row's metadata.
        ArrayList<RdRow> rdRows = new ArrayList<>(1);
        rdRows.add(rdRowIn);
        List<String> cols = CalAlgorUtils.convertMetaDataToNames(rdRows);
        for (RdRow rdRow : rdRows) {
            for (String colNew : cols) {
                String fieldName = colNew;
                // Columns are matched to fields by comparing the column name with each field's
                // number; a column with no matching field is ignored.
                Optional<BizModelFieldBean> dimOptional = relationFieldMap.values().stream().filter(relationFieldBean -> fieldName.equals(relationFieldBean.getNumber())).findFirst();
                if (dimOptional.isPresent()) {
                    BizModelFieldBean relationFieldBean = dimOptional.get();
                    // Fields whose relation type is NOTHING are measure columns, so their values
                    // are never looked up as members.
                    if (!RelationTypeEnum.NOTHING.getType().equals(relationFieldBean.getType())) {
                        String memberVal = rdRow.getString(fieldName);
                        if (checkMemberIsLabelCalc(bizModelById, fieldName, memberVal)) {
                            return true;
                        }
                    }
                }
            }
        }
        // Reached when no dimension column holds a label member, including for a row that has no
        // matching columns.
        return false;
    }
}
