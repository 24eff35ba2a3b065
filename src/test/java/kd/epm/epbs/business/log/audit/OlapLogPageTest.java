/*
 * Checks OlapAuditServiceHelper.openOpLogPage. It opens the v2 audit report or the trace form with
 * the model and members as parameters. It opens nothing, only showing a tip, when members or the
 * model are missing. The file also checks how CommonOlapLogListFunction names op types and
 * targets.
 */
package kd.epm.epbs.business.log.audit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Collections;

import org.junit.Test;

import kd.bos.form.FormShowParameter;
import kd.bos.form.FormView;
import kd.bos.report.ReportShowParameter;
import kd.epm.epbs.business.log.CommonOlapLogListFunction;
import kd.epm.epbs.business.olap.OlapFixture;

/**
 * The audit or trace log page opened from a view with the model and members; the list
 * extension's op-type and target names.
 */
public class OlapLogPageTest {

    static final long M = 9_600_000L;

    @Test
    public void theLogPageOpensWithItsParametersOrTellsWhatIsMissing() {
        FormView view = new FormView(new FormShowParameter());
        OlapAuditServiceHelper.LogPageParam param = new OlapAuditServiceHelper.LogPageParam();
        param.setAudit(true);
        param.setNewVersion(true);
        param.setCaption("Cell log");
        // With audit and new version on, the v2 audit report opens.
        OlapAuditServiceHelper.openOpLogPage(view, M, Collections.singletonMap("Entity", "E1"), param);
        FormShowParameter shown = view.getShownForms().get(0);
        assertTrue(shown instanceof ReportShowParameter);
        assertEquals("epbs_audit_olaplog_v2", shown.getFormId());
        // The model id is passed as its string form.
        assertEquals(String.valueOf(M), shown.getCustomParams().get("KEY_MODEL_ID"));
        assertEquals("false", shown.getCustomParams().get(OlapAuditServiceHelper.NEED_VALID_AUDIT));
        assertEquals(Collections.singletonMap("Entity", "E1"), shown.getCustomParams().get(OlapAuditServiceHelper.CUSTOM_MEMBER));
        assertEquals("Cell log", shown.getCaption());

        // A null param opens the trace log form instead.
        OlapAuditServiceHelper.openOpLogPage(view, M, Collections.singletonMap("Entity", "E1"), null);
        assertEquals("epbs_olap_log_trace", view.getShownForms().get(1).getFormId());
        OlapAuditServiceHelper.openOpLogPage(view, M, Collections.emptyMap(), null);
        // An empty member map or a null model adds no form and shows a tip, in call order.
        OlapAuditServiceHelper.openOpLogPage(view, null, Collections.singletonMap("Entity", "E1"), null);
        assertEquals(2, view.getShownForms().size());
        assertEquals(java.util.Arrays.asList("请选择完整维度。", "请选择体系。"), view.getTipNotifications());
    }

    @Test
    public void theListExtensionNamesOpTypesOfTheModelsAppAndTargets() {
        OlapFixture.model(M);
        OlapFixture.sql("insert into t_epbs_commontype(fid, fnumber, fname, ftype, fappnum) values (?, 'save', 'Save', 'olapoptype', 'epbs')", M + 70);
        // Two op types: save belongs to app epbs and calc to app emr.
        OlapFixture.sql("insert into t_epbs_commontype(fid, fnumber, fname, ftype, fappnum) values (?, 'calc', 'Calculate', 'olapoptype', 'emr')", M + 71);
        CommonOlapLogListFunction function = new CommonOlapLogListFunction().setModelId(M);
        assertEquals("Save", function.getOpTypeDesc("save", null));
        // Only op types of the model's app are named, so calc from emr gives null.
        assertEquals(null, function.getOpTypeDesc("calc", null));
        assertEquals("通用类型", function.getOpTargetDesc("epbs_commontype"));
        // A form id with no form behind it comes back unchanged.
        assertEquals("no_such_form", function.getOpTargetDesc("no_such_form"));
        assertEquals("E1", function.dealMemberNumber("Entity", "E1"));
    }
}
