// Stand-in for the platform's filter model: the filter schemes saved for one form (bos_filterscheme).
package kd.bos.filter;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.filter.FilterScheme;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class FilterModel {
    private String formId;

    public String getFormId() {
        return formId;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }

    public List<FilterScheme> getSchemeList() {
        List<FilterScheme> schemes = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query("bos_filterscheme", "id,name",
                new QFilter("formid", "=", formId).toArray(), "seq")) {
            FilterScheme scheme = new FilterScheme();
            scheme.setId(row.getString("id"));
            scheme.setName(row.getString("name"));
            schemes.add(scheme);
        }
        return schemes;
    }
}
