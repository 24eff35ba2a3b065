package kd.epm.epbs.business.dataengine.schedule.bean;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.LinkedHashSet;

import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.exception.KDBizException;
import kd.epm.epbs.business.mservice.bean.MDDQueryParam;
import kd.epm.epbs.business.olap.OlapFixture;
import kd.epm.epbs.common.database.EpdmWhere;

/**
 * C5: the upsert plan: the stored rows of the where clause (with fid when the table has it) are
 * left-joined on the keys to the given rows, marked for insert or update and written to the model;
 * the query plan of a business model: streamed cells, rows to columns, the where filter, the sum.
 */
public class MDDQueryJobConfigTest {

    @Test
    public void upsertPlanJoinsStoredRowsOnTheKeys() {
        MDDQueryJobConfig cfg = new MDDQueryJobConfig();
        RowMeta meta = new RowMeta(new Field[]{new Field("forg", DataType.StringType), new Field("famount", DataType.BigDecimalType)});
        cfg.buildUpsert("T1", 42L, "2", "t_x", new EpdmWhere("fyear = ?", new Object[]{"2024"}), "epbs", meta,
                new LinkedHashSet<>(Arrays.asList("forg")), "f_sys_primary", Arrays.asList("fid", "forg", "famount"));
        JSONObject plan = JSON.parseObject(JSON.toJSONString(cfg));
        JSONObject db = plan.getJSONObject("input").getJSONArray("sources").getJSONObject(0);
        assertEquals("DB_STREAM", db.getString("type"));
        assertEquals("forg,famount,fid", db.getJSONObject("params").getString("selects"));
        assertEquals("2024", db.getJSONObject("params").getJSONArray("params").getJSONObject(0).getString("value"));
        assertEquals("ROW", plan.getJSONObject("input").getJSONArray("sources").getJSONObject(1).getString("type"));
        JSONObject join = plan.getJSONArray("transfers").getJSONObject(2);
        assertEquals("LEFT", join.getString("func"));
        assertEquals("UPSERT", join.getJSONObject("express").getString("selectType"));
        assertEquals(5, join.getJSONArray("rowMeta").size());
        JSONObject out = plan.getJSONArray("outputs").getJSONObject(0);
        assertEquals("DATA_MODEL", out.getString("type"));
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
        cfg.build(m, m + 9, param);
        JSONObject plan = JSON.parseObject(JSON.toJSONString(cfg));
        assertEquals("MDD_STREAM", plan.getJSONObject("input").getJSONArray("sources").getJSONObject(0).getString("type"));
        StringBuilder chain = new StringBuilder();
        for (int i = 0; i < plan.getJSONArray("transfers").size(); i++) {
            chain.append(plan.getJSONArray("transfers").getJSONObject(i).getString("func")).append(' ');
        }
        assertEquals("MDD_STREAM R2C normal SUM ", chain.toString());
        assertEquals(Arrays.asList("Amount"), param.getMeasures());
        // a business model without a metric field has nothing to stream
        try {
            new MDDQueryJobConfig().build(m, m + 8, new MDDQueryParam());
            org.junit.Assert.fail();
        } catch (KDBizException e) {
            assertEquals("metrics列表不能为空。", e.getMessage());
        }
    }
}
