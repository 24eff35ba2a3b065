/*
 * Checks that initSchemeList loads every filter scheme of the report's form and passes them to the
 * given function. It returns all the schemes, while the report filter keeps only what the function
 * returns. The dynamic control colour constant is checked as well.
 */
package kd.epm.epbs.business.bosscheme;

import static org.junit.Assert.assertEquals;

import java.util.Collection;
import java.util.stream.Collectors;

import org.junit.Test;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.form.FormShowParameter;
import kd.bos.form.FormView;
import kd.bos.report.filter.ReportFilter;

public class BosSchemeHelperTest {

    @Test
    public void reportFilterGetsTheFilteredSchemes() {
        DB.execute(DBRoute.basedata, "insert into t_bos_filterscheme(fid, fformid, fname, fseq) values (?, ?, ?, 1), (?, ?, ?, 2)",
                new Object[]{330001L, "epbs_report", "mine", 330002L, "epbs_report", "all"});
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("epbs_report");
        ReportFilter filter = new ReportFilter();
        filter.setView(new FormView(parameter));
        Collection<?> all = BosSchemeHelper.initSchemeList(filter, list ->
                list.stream().filter(s -> "mine".equals(s.getName())).collect(Collectors.toList()));
        // Both schemes of epbs_report are returned, but only "mine" is set on the filter.
        assertEquals(2, all.size());
        assertEquals(1, filter.getSchemeList().size());
        assertEquals("#fafafa", BosSchemeHelper.getDynamicControlColor());
    }
}
