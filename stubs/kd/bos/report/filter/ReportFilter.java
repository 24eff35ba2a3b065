// Stand-in for the platform's report filter plugin: keeps the scheme list the code sets.
package kd.bos.report.filter;

import java.util.List;

import kd.bos.entity.filter.FilterScheme;
import kd.bos.form.plugin.AbstractFormPlugin;

public class ReportFilter extends AbstractFormPlugin {
    private List<FilterScheme> schemeList;

    public List<FilterScheme> getSchemeList() {
        return schemeList;
    }

    public void setSchemeList(List<FilterScheme> schemeList) {
        this.schemeList = schemeList;
    }
}
