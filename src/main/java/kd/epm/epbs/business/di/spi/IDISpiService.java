package kd.epm.epbs.business.di.spi;

import java.util.List;
import java.util.Map;

import kd.epm.epbs.common.enums.MemberDataTypeEnum;
import kd.epm.epbs.common.util.Pair;

public interface IDISpiService {
    /**
     * These are shared key names, and each constant's value equals its field name.
     */
    String mdDimType = "mdDimType";
    String dataType = "dataType";
    String mustInput = "mustInput";
    String isUnique = "isUnique";
    String extButNotBase = "extButNotBase";

    /**
     * 获取当前模型下维度与对应源系统的 扩展属性和成员基本属性数据
     *
     * @param modelId 模型id
	 * @param busmodelId 业务模型id
     * @return { 维度id: {属性名: 属性值} }
     */
    default Map<Long, Map<String, Object>> getAllDimenNumberByModel(Long modelId, Long busmodelId) {
        // Every method defaults to null. An implementation overrides only what it supports, and
        // callers must treat null as not provided.
        return null;
    }

    /**
     * 根据"维度编码"查询"成员信息"
     *
     * @param modelId 模型id
	 * @param busmodelId 业务模型id
     * @param dimNum 维度编码
     * @param starTar 根据基础值或者合并值进行过滤，eg: B，C
     */
    default Map<String, Object> findMemberByNumber(Long modelId, Long busmodelId, String dimNum, String starTar) {
        return null;
    }

    default MemberDataTypeEnum getMemberDataType(Long modelId, Long busmodelId, Map<String, String> dim2Members) {
        return null;
    }

    default Map<String, Object> getModelInfoById(Long modelId) {
        return null;
    }

	default Map<String, Object> getBusModelInfoById(Long busmodelId) {
		return null;
	}

    /**
     * DI 推送数据进行数据校验
     *
     * @param modelId
     * @param dataMap:             {字段名:值}
     * @param checkListAfterMatch: 校验项列表
     */
	default Pair<Boolean, String> checkData(Long modelId, Long busModelId, String extModelNumber, Map<String, Object> dataMap,
			CheckListEnum[] checkListAfterMatch) {
        // The default returns null rather than a Pair, so callers must check for null before
        // reading the Boolean.
        return null;
    }

	default Pair<Boolean, List<Object[]>> saveExBcmData(Long modelId, Long exModelId, List<String> dimFieldList,
			List<String> extendFieldList, List<String> metricList, List<Map<String, Object>> datalist, boolean isDeleteOldData) {
        return null;
    }
}
