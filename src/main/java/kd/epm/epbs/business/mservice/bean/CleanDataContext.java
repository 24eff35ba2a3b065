/*
 * Carries the parameters of a data-clearing request: model ids, member scopes per dimension, a
 * scheme id, dimension fields to ignore, custom parameters, an optional filter and an unlock flag.
 * The class is Serializable, so the filter is kept as its serialized string rather than as a
 * QFilter; setQFilter and getQFilter convert it on the way in and out.
 */
package kd.epm.epbs.business.mservice.bean;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.orm.query.QFilter;
import kd.epm.epbs.business.model.member.bean.MemberScope;

public class CleanDataContext implements Serializable {
    private static final long serialVersionUID = 1L;

    private Long modelId;

    private Long bizModelId;

    /**
     * The three scope maps are keyed by dimension number and start empty, so their getters return
     * null only after a setter is given null.
     */
    private Map<String, List<MemberScope>> dimMemScopes = new HashMap<>(16);

    private Map<String, List<MemberScope>> cleanDimMemScopes = new HashMap<>(16);

    private Map<String, List<MemberScope>> extraDimMemScopes = new HashMap<>(16);

    private Long schemeId;
    /**
     * There is no setter; callers fill this set through the live reference returned by
     * getIgnoreDimFields.
     */
    private Set<String> ignoreDimFields = new HashSet<>(16);
    //其他定制化参数
    private Map<String, Object> customParams = new HashMap<>(16);

    //清空的数据的数据过滤条件
    private String qFilter;

    private boolean isCleanUnlock;

    public CleanDataContext() {

    }

    public CleanDataContext(Long modelId, Long bizModelId) {
        this.modelId = modelId;
        this.bizModelId = bizModelId;
    }

    public Long getModelId() {
        return modelId;
    }

    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }

    public Long getBizModelId() {
        return bizModelId;
    }

    public void setBizModelId(Long bizModelId) {
        this.bizModelId = bizModelId;
    }

    /**
     * Returns the live map, so changes made by the caller change this context.
     */
    public Map<String, List<MemberScope>> getDimMemScopes() {
        return dimMemScopes;
    }

    public boolean isCleanUnlock() {
        return isCleanUnlock;
    }

    public void setCleanUnlock(boolean cleanUnlock) {
        isCleanUnlock = cleanUnlock;
    }

    public Long getSchemeId() {
        return schemeId;
    }

    public void setSchemeId(Long schemeId) {
        this.schemeId = schemeId;
    }

    public Map<String, Object> getCustomParams() {
        return customParams;
    }

    public void setCustomParams(Map<String, Object> customParams) {
        this.customParams = customParams;
    }

    /**
     * A null argument is ignored, so a filter set earlier stays in place; this method cannot clear
     * it.
     */
    public void setQFilter(QFilter qFilter) {
        if (qFilter != null) {
            this.qFilter = qFilter.toSerializedString();
        }
    }

    /**
     * Each call rebuilds a new QFilter from the stored string, so edits to the returned object do
     * not reach this context.
     */
    public QFilter getQFilter() {
        if (qFilter != null) {
            return QFilter.fromSerializedString(this.qFilter);
        }
        return null;
    }

    public void addDimMemScope(String dimNum, Long memberId, String memNum, int scope) {
        // The list for dimNum is created on first use. Duplicates are not checked, so adding the
        // same member twice gives two entries; the last argument to MemberScope.of is always true
        // here.
        List<MemberScope> memberScopeList = dimMemScopes.computeIfAbsent(dimNum, k -> new ArrayList<>(16));
        memberScopeList.add(MemberScope.of(memberId, memNum, scope, true));
    }

    public Map<String, List<MemberScope>> getExtraDimMemScopes() {
        return extraDimMemScopes;
    }

    public void setExtraDimMemScopes(Map<String, List<MemberScope>> extraDimMemScopes) {
        this.extraDimMemScopes = extraDimMemScopes;
    }

    public Map<String, List<MemberScope>> getCleanDimMemScopes() {
        return cleanDimMemScopes;
    }

    public void setCleanDimMemScopes(Map<String, List<MemberScope>> cleanDimMemScopes) {
        this.cleanDimMemScopes = cleanDimMemScopes;
    }

    public Set<String> getIgnoreDimFields() {
        return ignoreDimFields;
    }

    public void setDimMemScopes(Map<String, List<MemberScope>> dimMemScopes) {
        this.dimMemScopes = dimMemScopes;
    }
}
