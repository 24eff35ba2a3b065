/*
 * Validation helpers for business-model entries. One reports rows whose base-data values repeat;
 * the other decides whether a field may be changed by checking stored data first and field
 * references second.
 */
package kd.epm.epbs.business.model.bizmodel.er;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.epm.epbs.business.model.bizmodel.BizModelServiceHelper;
import kd.epm.epbs.common.enums.model.RefBizTypeEnum;
import kd.epm.epbs.common.model.bean.BizModelBean;
import kd.epm.epbs.common.util.StringUtils;

public class BizModelErServiceHelper {

    /**
     * Reads basedataval from each entry row in order and groups equal non-blank values. Example:
     * values A, B, A, blank, B, A give groups [0,2,5] and [1,4], reported as rows 1、3、6，then rows
     * 2、5, followed by the repeat message.
     */
    public static BizModelErServiceResult checkErBaseDataMemberRepeat(DynamicObjectCollection entryEntity) {
        LinkedList<String> linkedList = new LinkedList<>();
        for (int i = 0; i < entryEntity.size(); i++) {
            String number = ((DynamicObject) entryEntity.get(i)).getString("basedataval");
            linkedList.add(number);
        }

        //是否有重复：
        boolean hasDuplicates = false;

        //重复列表
        StringBuilder errorMessage = new StringBuilder();

        //重复角标 集合
        //  第一行编号元素为 [基准行，比较行1，比较行二。。。]
        //  0： 第一个相同成员
        //  1，2： 都跟0行相同
        //  3，4：都跟3行相同 [但行3不跟0行相同]
        List<List<Integer>> duplicateIndicesList = new ArrayList<>();
        // A row already in a group is not the base of another one.
        Set<Integer> groupedIndices = new HashSet<>();

        for (int i = 0; i < linkedList.size(); i++) {
            if (groupedIndices.contains(i)) {
                continue;
            }
            String currentString = linkedList.get(i); // 基准
            List<Integer> currentIndices = new ArrayList<>();//基准 重复行集合

            for (int j = i + 1; j < linkedList.size(); j++) {
                String val = linkedList.get(j);//比较项
                // A blank value never matches, whether as base or as comparison, so blank rows are
                // never reported, even when several are blank.
                if (StringUtils.isNotBlank(val) && val.equals(currentString)) {
                    currentIndices.add(j);  // 记录 基准 相同的 比较项角标
                }
            }

            if (!currentIndices.isEmpty()) {
                hasDuplicates = true;
                currentIndices.add(0, i);// 基准项角标 放到列表首位
                duplicateIndicesList.add(currentIndices);
                groupedIndices.addAll(currentIndices);
            }
        }

        if (hasDuplicates) {
            // 提示的行号+1
            for (int k = 0; k < duplicateIndicesList.size(); k++) {
                //相同成员 角标
                List<Integer> indices = duplicateIndicesList.get(k);
                StringBuilder sb = new StringBuilder();
                for (int index : indices) {
                    String tips = ResManager.loadKDString("第%s行", "BizModelErInitHelper_2", "epm-epbs-business");
                    sb.append(String.format(tips, (index + 1)));
                    // Indices in a group ascend, so comparing with the last one puts a separator
                    // after every row but the last.
                    if (index < indices.get(indices.size() - 1)) {
                        sb.append("、");
                    }
                }
                errorMessage.append(sb);
                if (k < duplicateIndicesList.size() - 1) {
                    errorMessage.append("，");
                }
            }
            // The message text is appended only when duplicates exist; otherwise the result
            // carries an empty builder.
            errorMessage.append(ResManager.loadKDString("设置的成员重复，请重新设置。", "BizModelErInitHelper_4", "epm-epbs-business"));
        }

        BizModelErServiceResult result = new BizModelErServiceResult(hasDuplicates, errorMessage);
        return result;
    }

    /**
     * Stored data takes precedence. When the business model already has rows in the database, the
     * field is flagged without running the reference check, and hasRef is left at the response's
     * default.
     */
    public static ModelErRefResponse checkHasRefCommon(long fieldId, BizModelBean bizModelBean) {

        ModelErRefResponse modelErRefResponse = new ModelErRefResponse();
        //检验业务模型 是否已有数据
        Long modelId = bizModelBean.getModelCache().getModel().getId();
        if (BizModelServiceHelper.hasDataInDb(modelId, bizModelBean.getId())) {
            modelErRefResponse.setErrorFlag(true);
            modelErRefResponse.setHasData(true);
        } else {
            // 检验字段 是否被 其他功能引用
            RefBizTypeEnum refBizTypeEnum = BizModelErRefHelper.getInstance(modelId, bizModelBean.getId(), fieldId, false).hasRef();
            boolean existRef = refBizTypeEnum != null;
            modelErRefResponse.setErrorFlag(existRef);
            modelErRefResponse.setHasData(false);
            modelErRefResponse.setHasRef(existRef);
            modelErRefResponse.setRefBizTypeEnum(refBizTypeEnum);
        }
        return modelErRefResponse;
    }
}
