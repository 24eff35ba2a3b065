/*
 * Carries the state of one relation-data save: the rows to write, the insert columns, ids of
 * created records, the event type, a source id, operation name, log id, a free-form description
 * and a map from each updated field to the ids of the data it touched. Update fields are recorded
 * one pair at a time through a lazily created map. Insert columns can be read as a list or as a
 * cached set. A static helper builds a lighter copy that keeps only the model ids plus the event,
 * source, description and update-field data.
 */
package kd.epm.epbs.business.relation.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.epm.epbs.common.enums.EventTypeEnum;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.common.util.MapUtils;

public class RdSaveComInfo extends RdComInfo {
    private List<RdRow> rdRows = new ArrayList<>(16);
    private List<String> insertColumns = new ArrayList<>(16);
    /**
     * Filled from insertColumns by getInsertColumSet and not refreshed when the list changes
     * later, unless the set is still empty.
     */
    private Set<String> insertColumSet = new HashSet<>(16);
    private Set<Long> createIds = new HashSet<>(16);
    private EventTypeEnum eventTypeEnum;
    private Long sourceId;

    private String opName;

    /**
     * Stays null until addUpdateField or setUpdateFieldMap runs, so callers of getUpdateFieldMap
     * must handle null.
     */
    private Map<String, Set<Long>> updateFieldMap; // 更新字段且对应的数据id

    private String logId;
    private Object opDesc;// 操作描述

    public RdSaveComInfo(Long modelId, String bizModelNumber) {
        super(modelId, bizModelNumber);
    }

    public RdSaveComInfo(Long modelId, Long bizModelId) {
        super(modelId, bizModelId);
    }

    public List<RdRow> getRdRows() {
        return rdRows;
    }

    public void setRdRows(List<RdRow> rdRows) {
        this.rdRows = rdRows;
    }

    public Set<Long> getCreateIds() {
        return createIds;
    }

    public List<String> getInsertColumns() {
        return insertColumns;
    }

    public void setInsertColumns(List<String> insertColumns) {
        this.insertColumns = insertColumns;
    }

    public Long getSourceId() {
        return sourceId;
    }

    public void setSourceId(Long sourceId) {
        this.sourceId = sourceId;
    }

    public void setEventTypeEnum(EventTypeEnum eventTypeEnum) {
        this.eventTypeEnum = eventTypeEnum;
    }

    public EventTypeEnum getEventTypeEnum() {
        return eventTypeEnum;
    }

    public void addUpdateField(String field, Long dataId) {
        if (updateFieldMap == null) {
            updateFieldMap = new HashMap<>(16);
        }
        // Ids are grouped per field in a set, so repeats collapse: ("name",1), ("name",1),
        // ("code",1) gives {name=[1], code=[1]}.
        updateFieldMap.computeIfAbsent(field, k -> new HashSet<>()).add(dataId);
    }

    public Map<String, Set<Long>> getUpdateFieldMap() {
        return updateFieldMap;
    }

    public void setUpdateFieldMap(Map<String, Set<Long>> updateFieldMap) {
        this.updateFieldMap = updateFieldMap;
    }

    public String getOpName() {
        return opName;
    }

    public void setOpName(String opName) {
        this.opName = opName;
    }

    public String getLogId() {
        return logId;
    }

    public void setLogId(String logId) {
        this.logId = logId;
    }

    public Object getOpDesc() {
        return opDesc;
    }

    public void setOpDesc(Object opDesc) {
        this.opDesc = opDesc;
    }

    @Override
    public String toString() {
        return SerializationUtils.toJsonString(this);
    }

    public Set<String> getInsertColumSet() {
        // Rebuilds only while the cached set is empty, so an empty insertColumns list is copied
        // again on every call.
        if (CollectionUtils.isEmpty(insertColumSet)) {
            insertColumSet = new HashSet<>(insertColumns);
        }
        return insertColumSet;
    }

    public static RdSaveComInfo copySimpleRdSaveComInfo(RdSaveComInfo saveComInfo){
        RdSaveComInfo rdSci =  new RdSaveComInfo(saveComInfo.getModelId(), saveComInfo.getBizModelId());
        EventTypeEnum eventTypeEnum;
        if( (eventTypeEnum = saveComInfo.getEventTypeEnum())!=null){
            rdSci.setEventTypeEnum(eventTypeEnum);
        }
        Long sourceId;
        if(IDUtils.isNotNull(sourceId = saveComInfo.getSourceId())){
            rdSci.setSourceId(sourceId);
        }
        if(saveComInfo.getOpDesc()!=null){
            rdSci.setOpDesc(saveComInfo.getOpDesc());
        }
        Map<String, Set<Long>> updateFieldMap ;
        // The copy shares this same map instance rather than a new one; rows, insert columns,
        // created ids, opName and logId keep their defaults.
        if(MapUtils.isNotEmpty(updateFieldMap = saveComInfo.getUpdateFieldMap())){
            rdSci.setUpdateFieldMap(updateFieldMap);
        }
        return rdSci;
    }
}
