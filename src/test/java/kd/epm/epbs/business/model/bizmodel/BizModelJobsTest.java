/*
 * Each test builds its own model through BizModelFixture at a distinct m and checks one job:
 * domain save order and required dimension types, the business model save rules, the enable task,
 * dropping a cube member, the number check, and the accounting event model. Tests mostly assert on
 * rows and cube tables queried afterwards rather than on returned objects.
 */
package kd.epm.epbs.business.model.bizmodel;

import static kd.epm.epbs.business.model.bizmodel.BizModelFixture.bizModel;
import static kd.epm.epbs.business.model.bizmodel.BizModelFixture.domain;
import static kd.epm.epbs.business.model.bizmodel.BizModelFixture.model;
import static kd.epm.epbs.business.model.bizmodel.BizModelFixture.save;
import static kd.epm.epbs.business.model.bizmodel.BizModelFixture.saved;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.business.olap.OlapServiceHelper;
import kd.epm.epbs.common.util.EpbsOperationResult;
import kd.epm.epbs.common.util.ObjectSerialUtil;

/** The business model jobs on model fixtures, each test with its own model. */
public class BizModelJobsTest {

    @Before
    public void newRequest() {
        ThreadCache.clear();
    }

    /**
     * The same sequence as BizModelFixture.enabled, but each step is asserted, so a failure points
     * at the step; batchEnable must return an empty result.
     */
    private static long enabledModel(long m, String number) {
        model(m);
        assertTrue(domain(m, 0, 1, 2, 3).isSuccess());
        assertTrue(save(m, bizModel(m, number, "2", "0"), null, 0, 1, 2, 3).isSuccess());
        long id = saved(number).getLong("id");
        assertTrue(new BizModelService(m).batchEnable(true, id).isEmpty());
        return id;
    }

    @Test
    public void domainSaveKeepsItsDimensionsInOrder() {
        model(7101000L);
        assertTrue(domain(7101000L, 0, 1, 2, 3).isSuccess());
        // The dimension ids m+11 to m+14, read back ordered by dseq, must come out in the order
        // they were passed.
        List<Long> dims = Arrays.asList(7101011L, 7101012L, 7101013L, 7101014L);
        assertEquals(dims, QueryServiceHelper.query("epbs_dimmodelref", "dimension,dseq", new QFilter("businessdomain", "=",
                BizModelFixture.domainId(7101000L)).toArray(), "dseq").stream().map(o -> o.getLong("dimension")).collect(java.util.stream.Collectors.toList()));
        // A domain with only Entity and Year (indexes 0 and 2) is refused with a message asking
        // for the Period type.
        assertEquals("业务模型需包含“主体、财年、期间”三个维度类型的关联字段，需增加“期间”维度类型的关联字段。",
                BizModelFixture.domain(7101000L, 0, 2).getMessage());
    }

    @Test
    public void bizModelSaveRanksAccountsAndNamesTheCube() {
        model(7102000L);
        domain(7102000L, 0, 1, 2, 3);
        EpbsOperationResult result = save(7102000L, bizModel(7102000L, "S7102", "2", "0"), null, 0, 1, 2, 3);
        assertTrue(result.getMessage(), result.isSuccess());
        DynamicObject row = saved("S7102");
        // The priority is "7102012", the Account dimension id m+12; the cube number is the model
        // number followed by its id, and enable is "2" before any enabling.
        assertEquals("7102012", row.getString("priority"));
        assertEquals("S7102" + row.getLong("id"), row.getString("cubenumber"));
        assertEquals("2", row.getString("enable"));
        // Two fields numbered "Entity" fail with the duplicate message and nothing is saved under
        // S7102B.
        assertEquals("维度编码重复。", save(7102000L, bizModel(7102000L, "S7102B", "2", "0"),
                new String[]{"Entity", "Entity"}, 0, 1).getMessage());
        assertFalse(QueryServiceHelper.exists("epbs_bizmodel", new QFilter("number", "=", "S7102B").toArray()));
    }

    @Test
    public void enableTaskBuildsTheCubeAndTheDataModelTable() {
        long m = 7103000L;
        model(m);
        domain(m, 0, 1, 2, 3);
        save(m, bizModel(m, "S7103", "2", "0"), null, 0, 1, 2, 3);
        BizModelEnableTask task = new BizModelEnableTask();
        Map<String, Object> param = new HashMap<>();
        // The task gets the service as serialized bytes and the filter as a serialized string;
        // afterwards its custom data holds one entry whose result map is empty.
        param.put("PARAM_CTX", ObjectSerialUtil.toByteSerialized(new BizModelService(m)));
        param.put("qFilter", new QFilter("number", "=", "S7103").toSerializedString());
        task.execute(RequestContext.get(), param);
        assertEquals(Collections.singletonMap("result", Collections.emptyMap()), task.getCustomData().get(0));
        DynamicObject row = saved("S7103");
        assertEquals("1", row.getString("enable"));
        assertTrue(OlapServiceHelper.isExistCube(row.getString("cubenumber"), m));
        // The cube's Entity default member is E01, the first leaf the fixture stored as
        // fnonemember.
        assertEquals("E01", DB.query(DBRoute.basedata, "select fdefaultmember from olap_dimension where fcube = ? and fdimension = 'Entity'",
                new Object[]{row.getString("cubenumber")}, rs -> rs.next() ? rs.getString(1) : null));
        DynamicObject dataModel = QueryServiceHelper.queryOne("epdm_datamodel", "table,bizext", new QFilter("id", "=", row.getLong("datamodelid")).toArray());
        // bizext joins model id, domain id and business model id with commas; the table columns
        // are the four dimensions in lower case with an f prefix, then fmoney.
        assertEquals(m + "," + BizModelFixture.domainId(m) + "," + row.getLong("id"), dataModel.getString("bizext"));
        assertEquals(Arrays.asList("fentity", "faccount", "fyear", "fperiod", "fmoney"), DB.getColumnNames(DBRoute.basedata, dataModel.getString("table")));
    }

    @Test
    public void droppedMemberLeavesTheCube() {
        long id = enabledModel(7104000L, "S7104");
        // After dropping E02 the cube's Entity members, sorted by number, are E01 and the root
        // Entity.
        BizModelInitHelper.dropDimensionMember(7104000L, id, "Entity", "E02");
        assertEquals(Arrays.asList("E01", "Entity"), DB.query(DBRoute.basedata, "select fnumber from olap_member where fcube = ? and fdimension = 'Entity' order by fnumber",
                new Object[]{saved("S7104").getString("cubenumber")}, rs -> {
                    List<String> l = new java.util.ArrayList<>();
                    while (rs.next()) {
                        l.add(rs.getString(1));
                    }
                    return l;
                }));
    }

    @Test
    public void numberMayNotStartWithUnderscore() {
        try {
            // The check must throw KDBizException for "_abc"; fail() catches the case where it
            // returns normally.
            BizModelServiceHelper.checkNumber("_abc");
            fail();
        } catch (KDBizException e) {
            assertEquals("编码长度应为3到30个字符，仅可包含半角数字、字母、点号和横线。编码不能以点号或横线开头，且点号不能连续。", e.getMessage());
        }
    }

    @Test
    public void accountingEventModelRegistersItsAccountAndSyncsOnce() {
        long m = 7106000L;
        model(m);
        domain(m, 0, 1, 2, 3);
        // Type "3" with source "1"; enabling adds an ai_vlaaccount row numbered with the cube
        // number, enabled, whose id is stored on the business model row.
        save(m, bizModel(m, "S7106", "3", "1"), null, 0, 1, 2, 3);
        long id = saved("S7106").getLong("id");
        assertTrue(new BizModelService(m).batchEnable(true, id).isEmpty());
        DynamicObject row = saved("S7106");
        DynamicObject account = QueryServiceHelper.queryOne("ai_vlaaccount", "id,number,enable", new QFilter("number", "=", row.getString("cubenumber")).toArray());
        assertEquals(account.getLong("id"), row.getLong("vlaaccountid"));
        assertTrue(account.getBoolean("enable"));
        BizModelServiceHelper.initFahData(m, id);
        // A second initFahData right after the first throws with a message instead of running
        // again.
        try {
            BizModelServiceHelper.initFahData(m, id);
            fail();
        } catch (KDBizException e) {
            assertEquals("数据正在初始化，请稍后再试。", e.getMessage());
        }
    }
}
