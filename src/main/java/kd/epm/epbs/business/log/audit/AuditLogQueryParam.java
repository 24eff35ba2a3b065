/*
 * Carries the conditions of one audit log search as a plain serializable bean: the model and cube,
 * operation types, time range, users, dimension members to filter on, the dimensions to show, the
 * sort order, the history flag and a list function. Fields start null or false except filterCube,
 * which starts true. Setters store values unchecked and uncopied.
 */
package kd.epm.epbs.business.log.audit;

import java.io.Serializable;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.epm.epbs.business.log.IOlapLogListFunction;
import kd.epm.epbs.common.cache.model.Dimension;

/**
 * 审计日志查询条件
 */
public class AuditLogQueryParam implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Boxed, so it stays null until set rather than reading 0.
     */
    private Long modelId;

    private String cubeNumber;

    /**
     * 操作类型，多个以逗号分隔
     */
    private String transactionTag;

    /**
     * Start and end are independent and unchecked here, so nothing stops a start later than the
     * end.
     */
    private Date startTime;

    private Date endTime;

    /**
     * Stored as given, so both null and an empty list are possible here.
     */
    private List<String> userIds;

    /**
     * 维度编码 -> 成员编码集合；成员集合为空的维度不参与过滤
     */
    private Map<String, Set<String>> dimMemberMap;

    /**
     * 日志列表上展示成员的维度
     */
    private List<Dimension> dimensionList;

    /**
     * True filters the summary docs by cube number. The current indexes are per cube, so this only
     * narrows old indexes shared by several cubes; the history search sets it from the old index.
     */
    private boolean filterCube = true;

    /**
     * Starts false; only setSortByTimeAsc changes it.
     */
    private boolean sortByTimeAsc;

    private boolean history;

    /**
     * Null until setFunction is called; nothing here supplies a default.
     */
    private IOlapLogListFunction function;

    public Long getModelId() {
        return modelId;
    }

    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }

    public String getCubeNumber() {
        return cubeNumber;
    }

    public void setCubeNumber(String cubeNumber) {
        this.cubeNumber = cubeNumber;
    }

    public String getTransactionTag() {
        return transactionTag;
    }

    public void setTransactionTag(String transactionTag) {
        this.transactionTag = transactionTag;
    }

    public Date getStartTime() {
        return startTime;
    }

    public void setStartTime(Date startTime) {
        this.startTime = startTime;
    }

    public Date getEndTime() {
        return endTime;
    }

    public void setEndTime(Date endTime) {
        this.endTime = endTime;
    }

    public List<String> getUserIds() {
        return userIds;
    }

    public void setUserIds(List<String> userIds) {
        this.userIds = userIds;
    }

    public Map<String, Set<String>> getDimMemberMap() {
        return dimMemberMap;
    }

    /**
     * Kept as passed, so later changes to the caller's map or its member sets show up in this
     * query.
     */
    public void setDimMemberMap(Map<String, Set<String>> dimMemberMap) {
        this.dimMemberMap = dimMemberMap;
    }

    public List<Dimension> getDimensionList() {
        return dimensionList;
    }

    public void setDimensionList(List<Dimension> dimensionList) {
        this.dimensionList = dimensionList;
    }

    public boolean isFilterCube() {
        return filterCube;
    }

    /**
     * Setting it false drops the cube-number condition on the summary docs, so an old shared index
     * can return entries of other cubes.
     */
    public void setFilterCube(boolean filterCube) {
        this.filterCube = filterCube;
    }

    public boolean isSortByTimeAsc() {
        return sortByTimeAsc;
    }

    public void setSortByTimeAsc(boolean sortByTimeAsc) {
        this.sortByTimeAsc = sortByTimeAsc;
    }

    public boolean isHistory() {
        return history;
    }

    public void setHistory(boolean history) {
        this.history = history;
    }

    public IOlapLogListFunction getFunction() {
        return function;
    }

    public void setFunction(IOlapLogListFunction function) {
        this.function = function;
    }
}
