/*
 * Builds data-engine plans with MDDQueryJobConfig, checking their serialized JSON and, in one
 * case, running them. The upsert test inspects the sources, the join and the output of a plan
 * built by `buildUpsert`. The query test checks the source type and the chain of transfer funcs
 * built for a fixture business model, and the message given when a model has no metric. The last
 * test inserts an extended multi model with two metrics, saves three cells, and runs the built
 * plan as a QUERY job to check the grouped sums.
 */
package kd.epm.epbs.business.dataengine.schedule.bean;

import static org.junit.Assert.assertEquals;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.output.DataSetOutput;
import kd.bos.exception.KDBizException;
import kd.epm.epbs.business.dataengine.enums.schedule.JobTypeEnum;
import kd.epm.epbs.business.dataengine.schedule.JobWrapper;
import kd.epm.epbs.business.dataengine.schedule.JobWrapperFactory;
import kd.epm.epbs.business.dataengine.schedule.dag.DAGForest;
import kd.epm.epbs.business.model.bizmodel.BizModelInitHelper;
import kd.epm.epbs.business.mservice.BizDataModelCUDRequest;
import kd.epm.epbs.business.mservice.bean.MDDQueryParam;
import kd.epm.epbs.business.mservice.helper.BizModelSaveServiceHelper;
import kd.epm.epbs.business.olap.OlapFixture;
import kd.epm.epbs.common.database.EpdmWhere;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;

/**
 * The upsert plan: the stored rows of the where clause (with fid when the table has it) are
 * left-joined on the keys to the given rows, marked for insert or update and written to the model;
 * the query plan of a business model: streamed cells, rows to columns, the where filter, the sum;
 * that plan run on the cells of an extended multi model, streamed by the data-model application.
 */
public class MDDQueryJobConfigTest {

    @Test
    public void upsertPlanJoinsStoredRowsOnTheKeys() {
        MDDQueryJobConfig cfg = new MDDQueryJobConfig();
        RowMeta meta = new RowMeta(new Field[]{new Field("forg", DataType.StringType), new Field("famount", DataType.BigDecimalType)});
        // The arguments include model 42, the table t_x, the where clause with its parameter, the
        // row meta, the key set {forg} and the table's columns. Because those columns include fid,
        // the stored rows are read with fid.
        cfg.buildUpsert("T1", 42L, "2", "t_x", new EpdmWhere("fyear = ?", new Object[]{"2024"}), "epbs", meta,
                new LinkedHashSet<>(Arrays.asList("forg")), "f_sys_primary", Arrays.asList("fid", "forg", "famount"));
        // A round trip through fastjson so the plan can be inspected as plain JSON.
        JSONObject plan = JSON.parseObject(JSON.toJSONString(cfg));
        JSONObject db = plan.getJSONObject("input").getJSONArray("sources").getJSONObject(0);
        assertEquals("DB_STREAM", db.getString("type"));
        // The meta fields come first, in order, and fid is appended after them.
        assertEquals("forg,famount,fid", db.getJSONObject("params").getString("selects"));
        assertEquals("2024", db.getJSONObject("params").getJSONArray("params").getJSONObject(0).getString("value"));
        // The second source carries the given rows, which are joined against the stored rows.
        assertEquals("ROW", plan.getJSONObject("input").getJSONArray("sources").getJSONObject(1).getString("type"));
        // The join is the third transfer.
        JSONObject join = plan.getJSONArray("transfers").getJSONObject(2);
        assertEquals("LEFT", join.getString("func"));
        assertEquals("UPSERT", join.getJSONObject("express").getString("selectType"));
        assertEquals(5, join.getJSONArray("rowMeta").size());
        JSONObject out = plan.getJSONArray("outputs").getJSONObject(0);
        assertEquals("DATA_MODEL", out.getString("type"));
        // The DATA_MODEL output writes into the model passed to buildUpsert.
        assertEquals(42L, out.getJSONObject("params").getLongValue("model"));
    }

    @Test
    public void queryPlanOfABusinessModelStreamsPivotsFiltersAndSums() {
        long m = 9_810_000L;
        OlapFixture.model(m);
        OlapFixture.relation(m);
        MDDQueryParam param = new MDDQueryParam();
        param.setGroup(Arrays.asList("Entity"));
        param.setWhere(new EpdmWhere("Amount > ?", new Object[]{10}));
        MDDQueryJobConfig cfg = new MDDQueryJobConfig();
        // Builds the plan for fixture model m and business model m+9.
        cfg.build(m, m + 9, param);
        JSONObject plan = JSON.parseObject(JSON.toJSONString(cfg));
        assertEquals("MDD_STREAM", plan.getJSONObject("input").getJSONArray("sources").getJSONObject(0).getString("type"));
        StringBuilder chain = new StringBuilder();
        for (int i = 0; i < plan.getJSONArray("transfers").size(); i++) {
            chain.append(plan.getJSONArray("transfers").getJSONObject(i).getString("func")).append(' ');
        }
        // The order is stream, rows to columns, the where filter, then the sum by group.
        assertEquals("MDD_STREAM R2C normal SUM ", chain.toString());
        // `build` writes the model's metric list into the param, which never set measures itself.
        assertEquals(Arrays.asList("Amount"), param.getMeasures());
        // a business model without a metric field has nothing to stream
        try {
            // Business model m+8 has no metric field, so building its plan fails.
            new MDDQueryJobConfig().build(m, m + 8, new MDDQueryParam());
            org.junit.Assert.fail();
        } catch (KDBizException e) {
            assertEquals("metrics列表不能为空。", e.getMessage());
        }
    }

    @Test
    public void queryPlanRunsOnTheCubeCellsOfAnExtendedMultiModel() {
        long m = 9_820_000L;
        OlapFixture.model(m);
        // extended multi business model m+70 on cube XCUBE: Entity, Account and the metrics Amount, Qty
        OlapFixture.sql("insert into t_epbs_bizmodel(fid, fnumber, fname, fmodelid, ftype, fenable, fbusinessdomainidid, fcubenumber, fisextmulti) "
                + "values (?, ?, 'Ext model', ?, '2', '1', ?, ?, true)", m + 70, "XM" + m, m, m + 7, "XCUBE" + m);
        // Each entry is an id offset, a name, a dimension offset, a view offset and whether the
        // field is a metric.
        Object[][] fields = {{71, "Entity", 3, 5, false}, {72, "Account", 4, 6, false}, {73, "Amount", 0, 0, true}, {74, "Qty", 0, 0, true}};
        for (Object[] f : fields) {
            boolean metric = (boolean) f[4];
            // Metric fields get dimension id 0 and the metric type codes. Dimension fields get m
            // plus their dimension offset. The id offset also serves as the sequence.
            OlapFixture.sql("insert into t_epbs_relationmodelentity(fid, fnumber, fname, fbizmodelid, fdimensionid, ftype, fmddimtype, fdatatye, fismetric, fisenable, fdseq, faggoprttype) "
                    + "values (?, ?, ?, ?, ?, ?, ?, ?, ?, true, ?, '3')", m + (int) f[0], f[1], f[1], m + 70, metric ? 0L : m + (int) f[2],
                    metric ? "4" : "1", metric ? "3" : "1", metric ? "1" : "2", metric, (int) f[0]);
            // Only dimension fields get a view row, with entry id m + offset + 10 and view id m +
            // view offset.
            if (!metric) {
                OlapFixture.sql("insert into t_epbs_relationmodelview(fentryid, fid, fseq, fviewid) values (?, ?, 0, ?)", m + (int) f[0] + 10, m + (int) f[0], m + (int) f[3]);
            }
        }
        BizModelInitHelper.initBizModelOLAPBase(m + 70, EpbsModelCacheHelper.get(m));
        BizDataModelCUDRequest request = new BizDataModelCUDRequest(m, m + 70);
        // Each cell is entity, account, Amount and Qty.
        for (Object[] cell : new Object[][]{{"E1", "A1", 100, 2}, {"E1", "A2", 20, 1}, {"E2", "A1", 5, 3}}) {
            Map<String, Object> row = new HashMap<>();
            row.put("Entity", cell[0]);
            row.put("Account", cell[1]);
            row.put("Amount", new BigDecimal(cell[2].toString()));
            row.put("Qty", new BigDecimal(cell[3].toString()));
            request.add(row);
        }
        assertEquals(200, BizModelSaveServiceHelper.save(request).getCode());

        MDDQueryParam param = new MDDQueryParam();
        param.setGroup(Arrays.asList("Entity"));
        // six stored cells (one per metric) streamed two a batch, pivoted by Metric, summed by Entity
        param.setBatchSize(2);
        MDDQueryJobConfig cfg = new MDDQueryJobConfig();
        cfg.build(m, m + 70, param);
        // Runs the serialized plan as a QUERY job.
        JobWrapper job = JobWrapperFactory.factory(JobTypeEnum.QUERY);
        DAGForest forest = job.treePlanting(new DAGForest(), JSON.toJSONString(cfg));
        List<String> rows = new ArrayList<>();
        job.submit(forest.getTop(), (session, outputs) -> {
            // Takes whichever output comes first, without depending on its number.
            try (DataSet ds = session.readDataSet(((DataSetOutput) outputs.values().iterator().next()).getId())) {
                for (Row r : ds) {
                    rows.add(r.getString("Entity") + ":" + r.get("Amount") + "/" + r.get("Qty"));
                }
            }
        });
        rows.sort(null);
        // E1 sums Amount 100 + 20 = 120 and Qty 2 + 1 = 3. E2 has only 5 and 3.
        assertEquals(Arrays.asList("E1:120/3", "E2:5/3"), rows);
    }
}
