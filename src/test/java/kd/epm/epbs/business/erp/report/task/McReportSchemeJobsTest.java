/*
 * Runs a child's report-scheme upload task and the master's receive task against fixture rows. It
 * follows the execution record's status through upload, receive, failure and retry. Each test
 * builds rows on its own base id m, so schemes are not shared. upload returns the JobResult the
 * task leaves in its custom data.
 */
package kd.epm.epbs.business.erp.report.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

import kd.bos.context.RequestContext;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.business.erp.report.openapi.McRptSchemeWebApiService;
import kd.epm.epbs.business.erp.service.ErpFixture;
import kd.epm.epbs.common.openapi.bean.OpenApiRequest;
import kd.epm.epbs.common.util.job.JobResult;

/**
 * A child's report scheme uploaded, announced to the master by the copy's end handlers through
 * the report-scheme web API and received there.
 */
public class McReportSchemeJobsTest {

    private static String status(String entity, Object id) {
        return QueryServiceHelper.queryOne(entity, "status", new QFilter("id", "=", id).toArray()).getString("status");
    }

    /**
     * On top of the ErpFixture rows for m, adds notice m + 21 with the child tenant's info and
     * report scheme m + 20 from target models m + 2, m + 4 back to m, m + 1.
     */
    private static void scheme(long m) {
        ErpFixture.scheme(m);
        ErpFixture.sql("insert into t_epbs_mc_scnotice(fid, fschemeid, ftarmodelid, ftarbizmodelid, fsrcmodelid, fbatchid, ftenantinfo, fstatus) values (?, ?, ?, ?, ?, 1, ?, '2')",
                m + 21, m + 6, m + 2, m + 4, m, "epbs:" + ErpFixture.CHILD + ":1");
        ErpFixture.sql("insert into t_epbs_mc_rptscheme(fid, fnumber, fname, fmodelid, fbizmodelid, ftarmodel, ftarbizmodel, fconfig) values (?, 'RS', 'Report', ?, ?, ?, ?, '{}')",
                m + 20, m + 2, m + 4, m, m + 1);
    }

    private static JobResult upload(long m) {
        return upload(m, new HashMap<>());
    }

    /**
     * Scheme, members and app keys are added to the caller's map, which may already carry retry
     * keys.
     */
    private static JobResult upload(long m, Map<String, Object> map) {
        map.put("schemeId", m + 20);
        map.put("dimMemberJson", "[{\"number\":\"E01\",\"amount\":100},{\"number\":\"E02\",\"amount\":250}]");
        map.put("appId", "epbs");
        map.put("entityId", "epbs_mc_rptscheme");
        McRptSchemeExecuteTask task = new McRptSchemeExecuteTask();
        task.execute(RequestContext.get(), map);
        return (JobResult) task.getCustomData().get(0).get("result");
    }

    @Test
    public void uploadedReportIsReceivedByTheMaster() {
        long m = 9106000L;
        scheme(m);
        assertEquals("200", upload(m).getCode());
        Object recordId = QueryServiceHelper.queryOne("epbs_mc_rpt_execrecord", "id", new QFilter("scheme", "=", m + 20).toArray()).get("id");
        // One row per uploaded member, E01 and E02, tied to the record by batch id.
        assertEquals(2, QueryServiceHelper.query("caller_rpt_data", "id", new QFilter("batchid", "=", recordId).and("srcid", "!=", 0L).toArray()).size());
        // the copy's end handlers: the child's record waits to be received (7) and the master is told
        // (through the report-scheme web API): its receive scheme waits (1), marked as integrated data
        assertEquals("7", status("epbs_mc_rpt_execrecord", recordId));
        assertEquals("1", status("epbs_mc_recscheme", recordId));
        assertTrue(QueryServiceHelper.queryOne("epbs_mc_recscheme", "tenantinfo", new QFilter("id", "=", recordId).toArray())
                .getString("tenantinfo").contains("\"isIscData\":true"));
        // a run not yet received stops a second upload of the same report
        assertEquals("该报表已经存在正在执行的记录", upload(m).getMessage());

        Map<String, Object> map = new HashMap<>();
        map.put("schemeIds", Collections.singletonList(recordId));
        McRecSchemeExecuteTask receive = new McRecSchemeExecuteTask();
        receive.execute(RequestContext.get(), map);
        assertEquals("200", ((JobResult) receive.getCustomData().get(0).get("result")).getCode());
        // After receiving, the receive scheme is at 5 and the child's record at 9, and a new
        // upload is accepted.
        assertEquals("5", status("epbs_mc_recscheme", recordId));
        assertEquals("9", status("epbs_mc_rpt_execrecord", recordId));

        assertEquals("200", upload(m).getCode());
        try {
            new McRecSchemeExecuteTask().execute(RequestContext.get(), map);
            throw new AssertionError("received twice");
        } catch (kd.bos.exception.KDBizException e) {
            assertEquals("已存在接收完成的方案，不可重复执行", e.getMessage());
        }
        // The request lacks scheme id, batch id and tenant info, so the service answers with that
        // message.
        OpenApiRequest bad = new OpenApiRequest();
        bad.addParam("type", "2");
        bad.addParam("values", "{\"status\":\"7\"}");
        assertEquals("schemeId or batchId or tenantInfo is null", new McRptSchemeWebApiService().execute(bad).getMessage());
    }

    @Test
    public void failedCopyIsRecordedAndTheRetryCopiesAgain() {
        long m = 9108000L;
        scheme(m);
        upload(m);
        Object recordId = QueryServiceHelper.queryOne("epbs_mc_rpt_execrecord", "id", new QFilter("scheme", "=", m + 20).toArray()).get("id");
        // the integration platform ends a run of the record's trigger in failure
        Map<String, Object> run = new HashMap<>();
        run.put("triggerNumber", "epm_mcrptschemetrigger_" + recordId);
        run.put("message", "link lost");
        run.put("params", Collections.singletonMap("fbatchid", recordId));
        // Both failure callbacks use the trigger named from the record id, with the batch id in
        // params.
        DispatchServiceHelper.invokeBizService("epm", "epbs", "ErpIntegrationStartUpCallBackService", "failedSrcCallback2Rpt", run);
        DispatchServiceHelper.invokeBizService("epm", "epbs", "ErpIntegrationStartUpCallBackService", "failedTarCallback2Rpt", run);
        assertEquals("4", status("epbs_mc_rpt_execrecord", recordId));

        Map<String, Object> retry = new HashMap<>();
        retry.put("is_try", true);
        retry.put("batchId", recordId);
        // is_try with batchId reuses the record, which returns to 7, and the trigger then shows
        // two executions.
        assertEquals("200", upload(m, retry).getCode());
        assertEquals("7", status("epbs_mc_rpt_execrecord", recordId));
        assertEquals(2, QueryServiceHelper.query("isc_execution", "id", new QFilter("trigger", "=", "epm_mcrptschemetrigger_" + recordId).toArray()).size());
    }

    @Test
    public void anOlderPendingReceiveSchemeStopsTheNewerOne() {
        long m = 9109000L;
        // Two pending receive schemes on the same target models; m has the earlier create time.
        ErpFixture.sql("insert into t_epbs_mc_recscheme(fid, fmodelid, fbizmodelid, fstatus, fcreatetime) values (?, ?, ?, '1', ?), (?, ?, ?, '1', ?)",
                m, m + 2, m + 4, java.sql.Timestamp.valueOf("2024-01-01 00:00:00"), m + 1, m + 2, m + 4, java.sql.Timestamp.valueOf("2024-01-02 00:00:00"));
        Map<String, Object> map = new HashMap<>();
        map.put("schemeIds", Collections.singletonList(m + 1));
        try {
            new McRecSchemeExecuteTask().execute(RequestContext.get(), map);
            throw new AssertionError("received before the older scheme");
        } catch (kd.bos.exception.KDBizException e) {
            assertEquals("存在历史的接收方案未接收完成，不可以接收。", e.getMessage());
        }
    }

    @Test
    public void failedIntegrationFailsTheUpload() {
        long m = 9113000L;
        scheme(m);
        // With no integration data source on the master tenant the upload returns 201. DS_M is
        // restored because ErpFixture inserts the tenants only once and later tests reuse them.
        ErpFixture.sql("update t_epbs_csty_tenant set fiscdatasource = null where fid = 9100001");
        try {
            assertEquals("201", upload(m).getCode());
        } finally {
            ErpFixture.sql("update t_epbs_csty_tenant set fiscdatasource = 'DS_M' where fid = 9100001");
        }
    }
}
