/*
 * Each test seeds a scheme with ErpFixture.scheme(m) from its own base id m, so the tests' rows
 * never share keys, and then drives the distribution through McSchemeExecuteService, the
 * integration callbacks or the web API services. It checks what lands in the record, notice, to-do
 * and snapshot tables. The helpers read the state of scheme m + 6: recordStatus gives each target
 * model's record status, and batch gives the scheme's batch id, which each test reads only after
 * execute has run. Record statuses are compared as the string codes the code stores.
 */
package kd.epm.epbs.business.erp.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.Test;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.business.erp.bean.McRecieveLogBean;
import kd.epm.epbs.business.erp.bean.McSchemeBean;
import kd.epm.epbs.business.erp.bean.McSchemeNoticeBean;
import kd.epm.epbs.business.erp.openapi.McExecuteDetailLogWebApiService;
import kd.epm.epbs.business.erp.openapi.McSchemeNoticeSaveWebApiService;
import kd.epm.epbs.business.erp.openapi.McStatusCallBackNoticeService;
import kd.epm.epbs.common.openapi.bean.OpenApiRequest;

/**
 * The distribution jobs through the cross-tenant transport: run a scheme to the copy's end
 * handlers and the child's notice processing, a failed copy and its retry, the notice and
 * status-callback web APIs, the execution log, the snapshot task and the
 * strategy update.
 */
public class McDistributionJobsTest {

    /**
     * Builds the request map from alternating key and value arguments. For example,
     * request("type", "2", "batchId", b) gives {type=2, batchId=b}. An odd count throws
     * ArrayIndexOutOfBoundsException at kv[i + 1], and a key that is not a String throws
     * ClassCastException.
     */
    private static OpenApiRequest request(Object... kv) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            map.put((String) kv[i], kv[i + 1]);
        }
        return new OpenApiRequest(map);
    }

    /**
     * Maps tarmodel to status for every record of scheme m + 6. Collectors.toMap throws
     * IllegalStateException on a repeated tarmodel, so each scheme must have at most one record
     * per target model.
     */
    private static Map<Long, String> recordStatus(long m) {
        return QueryServiceHelper.query("epbs_mc_scheme_record", "tarmodel,status", new QFilter("scheme", "=", m + 6).toArray())
                .stream().collect(Collectors.toMap(r -> r.getLong("tarmodel"), r -> r.getString("status")));
    }

    private static long batch(long m) {
        return McSchemeService.getInstance().queryOne(m + 6).getBatchId();
    }

    @Test
    public void executeDistributesTheSchemeToEachTarget() {
        long m = 9101000L;
        ErpFixture.scheme(m);
        assertEquals(Collections.emptyMap(), McSchemeExecuteService.getInstance().execute(Collections.singletonList(m + 6)));
        // the copy's end handlers: the master's records are copied (5), the child takes the notices in
        // and the records wait for it to receive them (7)
        Map<Long, String> status = recordStatus(m);
        // Target models m + 2 and m + 3 both end in 7, waiting for the child to receive.
        assertEquals("7", status.get(m + 2));
        assertEquals("7", status.get(m + 3));
        // Four entry rows across the scheme's records, each with op status "1".
        assertEquals(Arrays.asList("1", "1", "1", "1"), QueryServiceHelper.query("epbs_mc_scheme_record", "entryentity.opstatus",
                new QFilter("scheme", "=", m + 6).toArray()).stream().map(r -> r.getString("entryentity.opstatus")).collect(Collectors.toList()));
        List<McSchemeNoticeBean> notices = McSchemeNoticeService.getInstance().queryList(new QFilter("scheme", "=", m + 6), -1);
        assertEquals(2, notices.size());
        // Tenant info has the form "epbs:<child tenant>:1", and the callbacks below send it back
        // unchanged.
        assertEquals("epbs:" + ErpFixture.CHILD + ":1", notices.get(0).getTenantinfo());
        assertEquals("1", notices.get(0).getStatus());
        assertEquals(2, ErpMcStrategyHelper.getBeans(m + 3, "epbs", true).size());
        // After a successful run, the batch has three to-do rows under tenant epbs.
        assertEquals(3, QueryServiceHelper.query("epbs_mc_todolist", "id", new QFilter("batchid", "=", batch(m)).and("tenant", "=", "epbs").toArray()).size());
    }

    @Test
    public void failedCopyIsRecordedAndTheRetryCopiesAgain() {
        long m = 9107000L;
        ErpFixture.scheme(m);
        McSchemeExecuteService.getInstance().execute(Collections.singletonList(m + 6));
        long b = batch(m);
        // the integration platform ends a run of this batch's trigger in failure
        Map<String, Object> run = new HashMap<>();
        // The trigger number is built as "epbs_mc_" + batch + "_" + child tenant, which is how the
        // callback finds the batch's records.
        run.put("triggerNumber", "epbs_mc_" + b + "_" + ErpFixture.CHILD);
        run.put("message", "link lost");
        DispatchServiceHelper.invokeBizService("epm", "epbs", "ErpIntegrationStartUpCallBackService", "failedSrcCallback", run);
        // Both the source and the target failure callbacks get the same map.
        DispatchServiceHelper.invokeBizService("epm", "epbs", "ErpIntegrationStartUpCallBackService", "failedTarCallback", run);
        // After the failure, target m + 3 is in status 4 and the record's msg holds the callback's
        // message, while the batch's to-do rows are gone.
        assertEquals("4", recordStatus(m).get(m + 3));
        assertEquals("link lost", QueryServiceHelper.queryOne("epbs_mc_scheme_record", "msg", new QFilter("scheme", "=", m + 6).toArray()).getString("msg"));
        assertEquals(0, QueryServiceHelper.query("epbs_mc_todolist", "id", new QFilter("batchid", "=", b).toArray()).size());

        McSchemeBean scheme = McSchemeService.getInstance().queryOne(m + 6);
        // A null return means the retry raised no error. The same batch b then gets both records
        // back in 7 and its three to-do rows again.
        assertEquals(null, McSchemeExecuteService.getInstance().retryDistribution(scheme, ErpFixture.CHILD, m + 3, m + 5));
        assertEquals("7", recordStatus(m).get(m + 2));
        assertEquals("7", recordStatus(m).get(m + 3));
        assertEquals(3, QueryServiceHelper.query("epbs_mc_todolist", "id", new QFilter("batchid", "=", b).toArray()).size());
    }

    @Test
    public void childConfirmsAndMasterRecordsFollow() {
        long m = 9102000L;
        ErpFixture.scheme(m);
        McSchemeExecuteService.getInstance().execute(Collections.singletonList(m + 6));
        long b = batch(m);
        McSchemeNoticeSaveWebApiService notice = new McSchemeNoticeSaveWebApiService();
        List<McSchemeNoticeBean> beans = McSchemeNoticeService.getInstance().queryList(new QFilter("scheme", "=", m + 6).and("tarmodel", "=", m + 2), -1);
        String tenantInfo = beans.get(0).getTenantinfo();
        // A type 2 notice with status 2 for target m + 2, carrying the tenant info read from the
        // notice, moves that record from 7 to 9.
        assertTrue(notice.execute(request("type", "2", "schemeId", m + 6, "batchId", b, "tenantInfo", tenantInfo,
                "tarModelId", m + 2, "tarBizModelId", m + 4, "status", "2")).isStatus());
        assertEquals("9", recordStatus(m).get(m + 2));

        // With allReceive false and op status 3 for the single detail m + 7, record m + 3 goes
        // only to 8, a partial receipt.
        CustomApiResult<Object> partial = new McStatusCallBackNoticeService().execute(request("batchId", b, "tarModelId", m + 3,
                "tarBizModelId", m + 5, "detailIds", "[" + (m + 7) + "]", "opStatus", "3", "allReceive", false));
        assertTrue(partial.isStatus());
        assertEquals("8", recordStatus(m).get(m + 3));

        // Each service answers bad input with a message on the result instead of throwing.
        assertEquals("type is unkown", notice.execute(request("type", "9")).getMessage());
        assertEquals("batchId is empty", new McStatusCallBackNoticeService().execute(request("tarModelId", m + 3)).getMessage());
        // Running again while the records sit in 9 and 8 is refused, and the map carries the
        // code's message under scheme id m + 6.
        assertTrue(McSchemeExecuteService.getInstance().execute(Collections.singletonList(m + 6)).get(m + 6)
                .contains("存在待接收或分发失败的分发记录，请处理后再试。"));
    }

    @Test
    public void executionLogIsReadThroughTheWebApi() {
        long m = 9103000L;
        ErpFixture.scheme(m);
        McSchemeExecuteService.getInstance().execute(Collections.singletonList(m + 6));
        McSchemeNoticeBean bean = McSchemeNoticeService.getInstance().queryList(new QFilter("scheme", "=", m + 6).and("tarmodel", "=", m + 2), -1).get(0);
        McRecieveLogBean log = new McRecieveLogBean();
        log.setStrategyNum("S_DIM");
        log.setDetailId(m + 7);
        log.setStatus("1");
        log.setBizId(m + 1);
        log.setBizNumber("B" + (m + 1));
        // Saves one receive log for detail m + 7 under the notice id of target m + 2.
        ErpMcBizDetailLogService.getInstance().save(bean.getId(), Collections.singletonList(log));

        // try-with-resources closes the DataSet even when an assertion inside fails.
        try (DataSet rows = McExecuteDetailLogWebApiService.queryDataSet(m + 6, ErpFixture.CHILD, new QFilter("schemeid", "=", m + 6), 0)) {
            Row row = rows.next();
            assertEquals("B" + (m + 1), row.getString("biznum"));
            assertEquals("Model " + m, row.getString("srcmodelname"));
            assertEquals("epbs", row.getString("apptype"));
        }
        // A request without a filter is refused through the result message.
        assertEquals("qf must not null.", new McExecuteDetailLogWebApiService().execute(request("startIndex", 0)).getMessage());
        String logs = ErpMcBizDetailLogService.getInstance().query(new QFilter("schemeid", "=", m + 6), 0, 10);
        // query returns JSON whose "data" is an array of row arrays, and column 4 of the first row
        // holds the business number.
        assertEquals("B" + (m + 1), com.alibaba.fastjson.JSON.parseObject(logs).getJSONArray("data").getJSONArray(0).getString(4));
    }

    @Test
    public void snapshotTaskRunsTheAppsService() {
        long m = 9104000L;
        ErpFixture.scheme(m);
        Map<String, Object> map = new HashMap<>();
        map.put("appNum", "epbs");
        map.put("schemeId", m + 6);
        // The batch id m + 99 does not come from an execute run, so the snapshot rows are looked
        // up by this value alone.
        map.put("batchId", m + 99);
        map.put("modelId", m);
        ErpMcSnapshotCreateTask task = new ErpMcSnapshotCreateTask();
        task.execute(RequestContext.get(), map);
        assertEquals(Boolean.TRUE, task.getCustomData().get(0).get("success"));
        // Rows are sorted by biznum, so the empty number comes before "B…" and "M…".
        assertEquals(Arrays.asList("", "B" + (m + 1), "M" + m), QueryServiceHelper.query("epbs_mc_snapshot_detail", "biznum",
                new QFilter("batchid", "=", m + 99).toArray(), "biznum").stream().map(r -> r.getString("biznum")).collect(Collectors.toList()));

        map.put("appNum", "emr");
        // A fresh task is used so its custom data holds only the emr run's result.
        ErpMcSnapshotCreateTask other = new ErpMcSnapshotCreateTask();
        other.execute(RequestContext.get(), map);
        assertEquals("emr not implement for ErpMcSnapshotService", other.getCustomData().get(0).get("msg"));
    }

    @Test
    public void lockedMasterStrategyFieldIsRefused() {
        long m = 9105000L;
        ErpFixture.scheme(m);
        Map<String, Object> change = new HashMap<>();
        change.put("ismodify", 1);
        ErpMcStrategyHelper.updateMaster(m, "S_DIM", change);
        // The first update with ismodify 1 passes. The row's fismodify is then set to 2 directly
        // in the table, which makes the second update throw.
        ErpFixture.sql("update t_epbs_mc_strategy set fismodify = 2 where fmodelid = ? and fnumber = 'S_DIM'", m);
        try {
            ErpMcStrategyHelper.updateMaster(m, "S_DIM", change);
            // An AssertionError thrown here is not caught by the KDBizException catch, so the test
            // fails if the update goes through.
            throw new AssertionError("locked field updated");
        } catch (kd.bos.exception.KDBizException e) {
            assertEquals("can't update field for 'ismodify'", e.getMessage());
        }
    }
}
