/*
 * Checks the cube query that pages a business model's cells and the pager that buffers rows. The
 * class setup saves three leaf cells into business model M+8 of fixture model M, and `page` turns
 * each query result into a sorted "entity/account=value" string. The expected rows show the
 * parents the cube derives: E0 sums E1 and E2, and A0 sums A1 and A2. For example, E0/A0 is 100.5
 * + 20 + 3 = 123.5. E2/A2 has no stored cell, so it never appears.
 */
package kd.epm.epbs.business.dataengine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.BeforeClass;
import org.junit.Test;

import kd.bos.algo.DataType;
import kd.bos.algo.RowMeta;
import kd.bos.exception.KDBizException;
import kd.epm.epbs.business.model.bizmodel.BizModelInitHelper;
import kd.epm.epbs.business.mservice.BizDataModelCUDRequest;
import kd.epm.epbs.business.mservice.PagerDataSet;
import kd.epm.epbs.business.mservice.helper.BizModelSaveServiceHelper;
import kd.epm.epbs.business.olap.OlapFixture;
import kd.epm.epbs.business.relation.model.RdQueryComInfo;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;

/**
 * A page of a business model's cube cells (leaves and the parents that sum them), capped at the
 * page size, with excluded members dropped; the paged rows keep their order across a spill to disk.
 */
public class EPDMMDDQueryServiceTest {

    /**
     * Base id for this class's fixture rows: the model is M and the business model is M+8. It
     * differs from the bases the other test classes use (9_810_000 and 9_820_000).
     */
    static final long M = 9_800_000L;

    @BeforeClass
    public static void cube() {
        OlapFixture.model(M);
        // Sets up the OLAP base of business model M+8 from the cached model M before any cell is
        // saved into it.
        BizModelInitHelper.initBizModelOLAPBase(M + 8, EpbsModelCacheHelper.get(M));
        BizDataModelCUDRequest request = new BizDataModelCUDRequest(M, M + 8);
        request.setUnifiedRowMeta(false);
        // Each triple is entity, account and amount. Amounts are given as strings so that 100.5
        // becomes an exact BigDecimal.
        for (Object[] cell : new Object[][]{{"E1", "A1", "100.5"}, {"E2", "A1", "20"}, {"E1", "A2", "3"}}) {
            Map<String, Object> row = new HashMap<>();
            row.put("Entity", cell[0]);
            row.put("Account", cell[1]);
            row.put("FMONEY", new BigDecimal((String) cell[2]));
            request.add(row);
        }
        // If the save does not return code 200, setup fails and so does every test in the class.
        assertEquals(200, BizModelSaveServiceHelper.save(request).getCode());
    }

    /**
     * Queries page 1 of the given size, with members dropped per dimension by `exclude` (null
     * drops none). Each row's first three columns are read in the order of `selects`.
     */
    static List<String> page(int pageSize, Map<String, Set<String>> exclude, String... selects) {
        RdQueryComInfo info = new RdQueryComInfo(M, "BM" + M);
        info.setSelects(new ArrayList<>(Arrays.asList(selects)));
        List<String> rows = new ArrayList<>();
        for (Object[] row : EPDMMDDQueryService.get().queryData(new MDDRequest(info, 1, pageSize, exclude))) {
            // stripTrailingZeros followed by toPlainString makes 100.50 read as 100.5 and 20.00
            // read as 20 rather than 2E+1.
            rows.add(row[0] + "/" + row[1] + "=" + new BigDecimal(row[2].toString()).stripTrailingZeros().toPlainString());
        }
        // Natural order, so the assertions do not depend on the order the service returns rows in.
        rows.sort(null);
        return rows;
    }

    @Test
    public void pageOfCellsIsCappedAndExcludedMembersDropped() {
        // Eight cells: six for E0 and E1 across A0 to A2, plus E2/A0 and E2/A1. The parents give
        // E1/A0 = 100.5 + 3 = 103.5 and E0/A1 = 100.5 + 20 = 120.5.
        List<String> all = page(100, null, "Entity", "Account", "FMONEY");
        assertEquals(Arrays.asList("E0/A0=123.5", "E0/A1=120.5", "E0/A2=3", "E1/A0=103.5", "E1/A1=100.5", "E1/A2=3",
                "E2/A0=20", "E2/A1=20"), all);
        // A page size of 3 returns 3 of the 8 cells.
        assertEquals(3, page(3, null, "Entity", "Account", "FMONEY").size());
        Map<String, Set<String>> exclude = new HashMap<>();
        exclude.put("Entity", Collections.singleton("E0"));
        exclude.put("Account", new HashSet<>(Arrays.asList("A0", "A2")));
        // Dropping E0 and accounts A0 and A2 leaves only the A1 cells of E1 and E2.
        assertEquals(Arrays.asList("E1/A1=100.5", "E2/A1=20"), page(100, exclude, "Entity", "Account", "FMONEY"));
        try {
            // "Acount" names no dimension. The query must fail with a message that starts with the
            // OLAP query-failure prefix.
            page(100, null, "Entity", "Acount", "FMONEY");
            org.junit.Assert.fail();
        } catch (KDBizException e) {
            assertTrue(e.getMessage(), e.getMessage().startsWith("olap 查询失败："));
        }
    }

    @Test
    public void rowsKeepTheirOrderWhenMemoryRecoversAfterASpill() throws Exception {
        // A pager over a single string column "n".
        PagerDataSet pager = new PagerDataSet(new RowMeta(new String[]{"n"}, new DataType[]{DataType.StringType}));
        // The first two rows go in with the threshold at its maximum and the third with it at 0.
        // This is the spill-then-recover sequence the test name describes.
        pager.setFreeMemThreshold(Long.MAX_VALUE);
        pager.add(new Object[]{"r0"});
        pager.add(new Object[]{"r1"});
        pager.setFreeMemThreshold(0);
        pager.add(new Object[]{"r2"});
        List<String> rows = new ArrayList<>();
        for (Object[] row : pager.getDataByPage(1, 10)) {
            rows.add((String) row[0]);
        }
        // Runs before the assertion, so a failed comparison still removes the dump files.
        pager.deleteAllDump();
        assertEquals(Arrays.asList("r0", "r1", "r2"), rows);
    }
}
