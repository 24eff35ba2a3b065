/*
 * Collects the state of one import: the source model id, per-entity old-to-new id mappings, new
 * dimension ids mapped to dimension type ids, error messages, the import mode and the allowed
 * business model ids. The dimension helpers look up the type id in dimensionTypeMap and resolve it
 * through the dimension type cache. They then pick the matching member mapping from oldNewIdMap by
 * that type's model name.
 */
package kd.epm.epbs.business.model.transfer.context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.epm.epbs.business.model.transfer.enums.ModelImportTypeEnum;
import kd.epm.epbs.common.model.bean.DimTypeBean;
import kd.epm.epbs.common.model.cache.DimTypeCacheHelper;

/**
 * description: 系统模型导入的上下文
 *
 */

public abstract class ModelImportContext extends ModelContext {

    //旧的模型ID
    private long oldModeId;

    //旧id--新id
    private final Map<String, Map<Long, Long>> oldNewIdMap = new HashMap<>(16);


    //key:新的维度ID,value:维度语义ID
    private final Map<Long, Long> dimensionTypeMap = new HashMap<>(16);

    //缓存全量map
    private volatile Map<Long, Long> allOldNewIdMap;

    //错误信息
    private List<String> errorMsg = new ArrayList<>(10);

    //导入的类型 默认新增
    private ModelImportTypeEnum importType = ModelImportTypeEnum.NEW;

    //可以导入的业务模型id
    private Set<Long> enableBizModelIdSet = new HashSet<>(10);

    public ModelImportContext(long modelId) {
        super(modelId);
    }

    public void setOldModeId(long oldModeId) {
        this.oldModeId = oldModeId;
        // Registers the old model id against this context's model id under the epbs_model key,
        // creating that inner map if it is absent.
        getOldNewIdMap().computeIfAbsent("epbs_model", k -> new HashMap<>(16)).put(oldModeId, getModelId());
    }

    public long getOldModeId() {
        return oldModeId;
    }

    public Map<String, Map<Long, Long>> getOldNewIdMap() {
        return oldNewIdMap;
    }

    //获取全部的历史id映射 不区分类型
    public Map<Long, Long> getAllOldNewIdMap() {
        // Double-checked locking on the volatile field builds the merged map once. Mappings added
        // to oldNewIdMap later are not reflected. An old id present under several keys keeps the
        // value from whichever inner map is merged last.
        if (this.allOldNewIdMap == null) {
            synchronized (this) {
                if (this.allOldNewIdMap == null) {
                    Map<Long, Long> all = new HashMap<>();
                    this.oldNewIdMap.forEach((k, v) -> all.putAll(v));
                    this.allOldNewIdMap = all;
                }
            }
        }
        return this.allOldNewIdMap;
    }

    public Map<Long, Long> getDimensionTypeMap() {
        return dimensionTypeMap;
    }


    //新的维度ID得到语义
    public DimTypeBean getDimType(Long newDimId) {
        // Returns null when the dimension id has no registered type, and both member-map lookups
        // pass that null on.
        Long dimTyId = dimensionTypeMap.get(newDimId);
        if (dimTyId == null) {
            return null;
        }
        return DimTypeCacheHelper.get().getDimTypeById(dimTyId);
    }


    //根据新的维度Id得到维度成员的id映射
    public Map<Long, Long> getMemberOldNewIdMap(Long newDimId) {
        DimTypeBean dimType = getDimType(newDimId);
        if (dimType != null) {
            // Also returns null when no mapping was recorded under the type's member tree model
            // key.
            return getOldNewIdMap().get(dimType.getMemberTreemodel());
        }
        return null;
    }


    public Map<Long, Long> getBaseMemberOldNewIdMap(Long oldDimId) {
        // The argument is looked up in dimensionTypeMap, which is keyed by new dimension ids.
        DimTypeBean dimType = getDimType(oldDimId);
        if (dimType != null) {
            return getOldNewIdMap().get(dimType.getBaseMemberModel());
        }
        return null;
    }

    public List<String> getErrorMsg() {
        return errorMsg;
    }

    public void addErrorMsg(String errorMsg) {
        this.errorMsg.add(errorMsg);
    }


    public ModelImportTypeEnum getImportType() {
        return importType;
    }

    public void setImportType(ModelImportTypeEnum importType) {
        this.importType = importType;
    }

    public Set<Long> getEnableBizModelIdSet() {
        return enableBizModelIdSet;
    }

    public void setEnableBizModelIdSet(Set<Long> enableBizModelIdSet) {
        this.enableBizModelIdSet = enableBizModelIdSet;
    }


}
