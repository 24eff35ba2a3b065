/*
 * Small helpers for form styling and report filter schemes: a control colour chosen from the
 * platform version, and loading a report's filter schemes through a caller-supplied transform.
 */
package kd.epm.epbs.business.bosscheme;

import java.util.Collection;
import java.util.List;
import java.util.function.Function;

import kd.bos.entity.filter.FilterScheme;
import kd.bos.filter.FilterModel;
import kd.bos.report.filter.ReportFilter;
import kd.epm.epbs.business.licence.VersionService;
import kd.epm.epbs.common.util.StringUtils;

public class BosSchemeHelper {

    /**
     * 根据平台版本获取动态表单控件颜色
     *
     * @return 颜色值
     */
    public static String getDynamicControlColor() {
        String platFormVersion = VersionService.getPlatFormVersion();
        // Versions compare as strings ignoring case, so "6.0.0" gives the older colour; an empty
        // or missing version gives "#fafafa".
        if (StringUtils.isNotEmpty(platFormVersion) && platFormVersion.compareToIgnoreCase("6.0.1") < 0) {
            // 旧版本
            return "#f3f8ff";
        } else {
            return "#fafafa";
        }

    }

    public static Collection<FilterScheme> initSchemeList(ReportFilter reportFilter, Function<List<FilterScheme>, List<FilterScheme>> func) {
        FilterModel filterModel = new FilterModel();
        filterModel.setFormId(reportFilter.getView().getEntityId());
        List<FilterScheme> schemeList = filterModel.getSchemeList();
        // The filter receives func's result, while the caller gets back the list as loaded.
        reportFilter.setSchemeList(func.apply(schemeList));
        return schemeList;
    }

}
