/*
 * Serializable options bag that callers fill in and pass to BizModelF7Util.openF7, which stores it
 * as a custom parameter of the selection form. By default it allows multi-select, lets the user
 * select models and domains, requires a selection and targets the EMR app type. The three filter
 * strings and the preselected id list start null.
 */
package kd.epm.epbs.business.model.bizmodel.f7;

import java.io.Serializable;
import java.util.List;

import kd.epm.epbs.common.enums.AppTypeEnum;

public class BizModelF7Parameter implements Serializable {

    private boolean multiSelect = true;
    private AppTypeEnum appTypeEnum = AppTypeEnum.EMR;
    private boolean canSelectModel = true;
    private boolean canSelectDomain = true;
    private boolean mustSelect = true;
    /**
     * Filters are held as plain strings; nothing in this class parses them or turns them into the
     * QFilter objects that ModelBizModelTreeContext holds for the same three levels.
     */
    private String modelQFilter;
    private String domainQFilter;
    private String bizModelQFilter;
    /**
     * Null by default; the setter stores the caller's list reference itself, so later changes the
     * caller makes to that list show through the getter.
     */
    private List<Long> selectedIds;

    public AppTypeEnum getAppTypeEnum() {
        return appTypeEnum;
    }

    public void setAppTypeEnum(AppTypeEnum appTypeEnum) {
        this.appTypeEnum = appTypeEnum;
    }

    public boolean isCanSelectModel() {
        return canSelectModel;
    }

    public void setCanSelectModel(boolean canSelectModel) {
        this.canSelectModel = canSelectModel;
    }

    public String getModelQFilter() {
        return modelQFilter;
    }

    public void setModelQFilter(String modelQFilter) {
        this.modelQFilter = modelQFilter;
    }

    public String getDomainQFilter() {
        return domainQFilter;
    }

    public void setDomainQFilter(String domainQFilter) {
        this.domainQFilter = domainQFilter;
    }

    public String getBizModelQFilter() {
        return bizModelQFilter;
    }

    public void setBizModelQFilter(String bizModelQFilter) {
        this.bizModelQFilter = bizModelQFilter;
    }

    public boolean isMultiSelect() {
        return multiSelect;
    }

    public void setMultiSelect(boolean multiSelect) {
        this.multiSelect = multiSelect;
    }

    public List<Long> getSelectedIds() {
        return selectedIds;
    }

    public void setSelectedIds(List<Long> selectedIds) {
        this.selectedIds = selectedIds;
    }

    public boolean isCanSelectDomain() {
        return canSelectDomain;
    }

    public void setCanSelectDomain(boolean canSelectDomain) {
        this.canSelectDomain = canSelectDomain;
    }

    public boolean isMustSelect() {
        return mustSelect;
    }

    public void setMustSelect(boolean mustSelect) {
        this.mustSelect = mustSelect;
    }

}
