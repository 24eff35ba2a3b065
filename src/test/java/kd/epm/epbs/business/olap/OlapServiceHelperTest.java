/*
 * A cube is built from the fixture's multi business model M+8. Cells are saved through the
 * business-model save service and read back through the query service, with the parent E0
 * returning the sum of its leaves. The save and read helpers wrap both services for the tests. The
 * setup builds the cube once per class. Tests use separate accounts (A1, A2) and leave the Entity
 * member count at three, so they do not depend on each other's order. The factor test builds a
 * second model with its own cube.
 */
package kd.epm.epbs.business.olap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.query.QFilter;
import kd.epm.epbs.business.mservice.BizDataModelCUDRequest;
import kd.epm.epbs.business.mservice.BizDataModelCUDResponse;
import kd.epm.epbs.business.mservice.BizDataModelRequest;
import kd.epm.epbs.business.mservice.BizDataModelResponse;
import kd.epm.epbs.business.mservice.helper.BizModelQueryServiceHelper;
import kd.epm.epbs.business.mservice.helper.BizModelSaveServiceHelper;
import kd.epm.epbs.business.model.bizmodel.BizModelInitHelper;
import kd.epm.epbs.business.model.view.bean.vo.MemberExcelVO;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;

/**
 * A model's cube built from its business model, cells saved through the business-model save
 * service and read back, a parent member giving the sum of its leaves.
 */
public class OlapServiceHelperTest {

    static final long M = 9_100_000L;

    /**
     * Cube number OlapFixture gives the multi business model of model M.
     */
    static final String CUBE = "CUBE" + M;

    @BeforeClass
    public static void cube() {
        OlapFixture.model(M);
        // Builds the cube for M+8 from the cached model M. Every save, read and member call below
        // needs the cube to exist.
        BizModelInitHelper.initBizModelOLAPBase(M + 8, EpbsModelCacheHelper.get(M));
    }

    /**
     * Each cell is {entity, account, amount}. With increment true, the amount is added to the
     * stored value instead of replacing it.
     */
    static BizDataModelCUDResponse save(boolean increment, Object[]... cells) {
        BizDataModelCUDRequest request = new BizDataModelCUDRequest(M, M + 8);
        request.setIncrement(increment);
        // rows laid out by their own keys, so they carry the measure FMONEY beside the fields
        request.setUnifiedRowMeta(false);
        for (Object[] cell : cells) {
            Map<String, Object> row = new HashMap<>();
            row.put("Entity", cell[0]);
            row.put("Account", cell[1]);
            row.put("FMONEY", cell[2]);
            request.add(row);
        }
        return BizModelSaveServiceHelper.save(request);
    }

    /**
     * Returns FMONEY by entity for one account. The 200 check makes a failing query stop here with
     * the service's own message.
     */
    static Map<String, Object> read(String account, String... entities) {
        BizDataModelRequest request = new BizDataModelRequest(M, M + 8);
        request.getSelects().add(new BizDataModelRequest.SelectField("Entity", "Entity"));
        request.getSelects().add(new BizDataModelRequest.SelectField("Account", "Account"));
        request.setFilters(Arrays.asList(new QFilter("Entity", "in", Arrays.asList(entities)), new QFilter("Account", "=", account)));
        BizDataModelResponse response = BizModelQueryServiceHelper.query(request);
        assertEquals(response.getMessage(), 200, response.getCode());
        Map<String, Object> values = new HashMap<>();
        for (Row row : response.getData()) {
            values.put(row.getString("Entity"), row.get("FMONEY"));
        }
        return values;
    }

    @Test
    public void cubeIsBuiltCellsAreSavedAndAParentSumsItsLeaves() {
        assertTrue(OlapServiceHelper.isExistCube(CUBE, M));
        // The fixture's members are E0, E1 and E2, and the cube's dimensions and measures are
        // Entity, Account and FMONEY.
        assertEquals(new HashSet<>(Arrays.asList("E0", "E1", "E2")), new HashSet<>(Arrays.asList(OlapServiceHelper.getMembers(M, CUBE, "Entity"))));
        assertEquals(new HashSet<>(Arrays.asList("Entity", "Account", "FMONEY")),
                new HashSet<>(Arrays.asList(OlapServiceHelper.getDimensionOrMeasures(M, CUBE))));

        assertEquals(Integer.valueOf(2), save(false, new Object[]{"E1", "A1", new BigDecimal("100.5")}, new Object[]{"E2", "A1", new BigDecimal("20")}).getData());
        Map<String, Object> values = read("A1", "E1", "E0");
        assertEquals(0, new BigDecimal("100.5").compareTo((BigDecimal) values.get("E1")));
        // E0 is the parent of E1 and E2, so it reads 100.5 + 20 = 120.5.
        assertEquals(0, new BigDecimal("120.5").compareTo((BigDecimal) values.get("E0")));
    }

    @Test
    public void saveRules() {
        // an increment adds to the stored value; a plain save replaces it
        save(false, new Object[]{"E1", "A2", new BigDecimal("5")});
        save(true, new Object[]{"E1", "A2", new BigDecimal("3")});
        // 5 saved, then 3 added: 8.
        assertEquals(0, new BigDecimal("8").compareTo((BigDecimal) read("A2", "E1").get("E1")));
        // more than 15 decimals are rounded half up before the save
        save(false, new Object[]{"E2", "A2", new BigDecimal("0.1234567890123456789")});
        // 0.1234567890123456789 has 6 after its 15th decimal 5, so it rounds up to
        // 0.123456789012346. assertEquals uses BigDecimal.equals, so the scale must be exactly 15.
        assertEquals(new BigDecimal("0.123456789012346"), read("A2", "E2").get("E2"));
        // a member the cube lacks fails with the save's own message and nothing is written
        BizDataModelCUDResponse failed = save(false, new Object[]{"EX", "A2", new BigDecimal("1")});
        // EX is not a member of the cube, so the save answers 500.
        assertEquals(500, failed.getCode());
        assertTrue(failed.getMessage(), failed.getMessage().startsWith("olap保存失败，"));
    }

    @Test
    public void membersAreAddedOnlyWhenMissingAndDropped() {
        // E1 already exists and only E9 is added: 3 + 1 = 4.
        OlapServiceHelper.batchCreateMembers(M, CUBE, "Entity", new HashSet<>(Arrays.asList("E1", "E9")));
        List<String> members = Arrays.asList(OlapServiceHelper.getMembers(M, CUBE, "Entity"));
        assertEquals(4, members.size());
        OlapServiceHelper.dropDimensionMember(CUBE, "Entity", "E9", M);
        // After E9 is dropped, three members remain, as other tests expect.
        assertEquals(3, OlapServiceHelper.getMembers(M, CUBE, "Entity").length);
    }

    @Test
    public void aMemberImportedAsSubtractedGoesIntoTheCubeWithFactorMinusOne() {
        // A separate base id, so this cube and its members do not touch CUBE.
        long m = 9_110_000L;
        OlapFixture.model(m);
        MemberExcelVO member = new MemberExcelVO();
        // transAggoprt turns the imported text for subtraction into the stored operator. It is
        // written onto E2 (m+12) before the cube build, which reads it.
        member.transAggoprt("减(-)");
        OlapFixture.sql("update t_epbs_structofentity set faggoprt = ? where fid = ?", member.getAggoprt(), m + 12);
        BizModelInitHelper.initBizModelOLAPBase(m + 8, EpbsModelCacheHelper.get(m));
        // The built cube stores E2 with aggregation factor -1.
        assertEquals(Integer.valueOf(-1), DB.query(DBRoute.basedata, "select faggfactor from olap_member where fcube = ? and fnumber = 'E2'",
                new Object[]{"CUBE" + m}, rs -> rs.next() ? rs.getInt(1) : null));
    }
}
