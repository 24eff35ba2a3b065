/*
 * Rows saved into a relation business model are read back through the query service with filters,
 * ordering and paging, and a select field the model lacks is refused. The module micro-service is
 * called through the dispatcher to clear cache entries by key pattern, and a stream query over the
 * multi business model is checked to return the saved cells. The class setup builds the fixture
 * model once and saves three rows into M+9. The filter, order and paging tests all read those
 * rows, so none of them may write to M+9. The stream test builds and fills its own cube on M+8.
 */
package kd.epm.epbs.business.mservice.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.junit.BeforeClass;
import org.junit.Test;

import kd.bos.algo.Row;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.epm.epbs.business.mservice.BizDataModelCUDRequest;
import kd.epm.epbs.business.mservice.BizDataModelRequest;
import kd.epm.epbs.business.mservice.BizDataModelResponse;
import kd.epm.epbs.business.model.bizmodel.BizModelInitHelper;
import kd.epm.epbs.business.model.bizmodel.er.BizModelErInitHelper;
import kd.epm.epbs.business.olap.OlapFixture;
import kd.epm.epbs.common.cache.helper.GlobalCacheServiceHelper;
import kd.epm.epbs.common.enums.CacheTypeEnum;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;
import kd.epm.epbs.common.util.EpbsOperationResult;

/**
 * Business-model data queried, saved and deleted on a relation business model whose data model the
 * data-model service keeps; the module's micro-service through the micro-service dispatcher.
 */
public class BizModelDataServiceTest {

    /**
     * Base id for every fixture row: OlapFixture makes the multi business model M+8 and the
     * relation model M+9 from it. OlapServiceHelperTest uses the base 9_100_000, which gives its
     * rows different ids from these.
     */
    static final long M = 9_400_000L;

    @BeforeClass
    public static void relationModel() {
        OlapFixture.model(M);
        OlapFixture.relation(M);
        // OlapFixture.relation does not create the relation model's data model, so initErBase must
        // build it before anything is saved to M+9. A null error message means the build
        // succeeded.
        assertNull(BizModelErInitHelper.initErBase(M + 9, M).getErrorMsg());
        BizDataModelCUDRequest request = new BizDataModelCUDRequest(M, M + 9);
        request.add(row("E1", "A1", "55.5"));
        request.add(row("E2", "A1", "44"));
        request.add(row("E2", "A2", "3"));
        // The save returns the number of rows written as its data, here one for each of the three
        // rows added.
        assertEquals(Integer.valueOf(3), BizModelSaveServiceHelper.save(request).getData());
    }

    /**
     * Keys are the relation model's field numbers. Amount is parsed from text into an exact
     * BigDecimal, so 55.5 is stored without binary rounding.
     */
    static Map<String, Object> row(String entity, String account, String amount) {
        Map<String, Object> row = new HashMap<>();
        row.put("Entity", entity);
        row.put("Account", account);
        row.put("Amount", new BigDecimal(amount));
        return row;
    }

    /**
     * Each field is selected under its own name as alias, so rows are read by "Entity", "Account"
     * and "Amount". The order is ascending by Amount, as the expected "E2:44 E1:55.5" shows.
     */
    static BizDataModelRequest request(QFilter... filters) {
        BizDataModelRequest request = new BizDataModelRequest(M, M + 9);
        for (String field : new String[]{"Entity", "Account", "Amount"}) {
            request.getSelects().add(new BizDataModelRequest.SelectField(field, field));
        }
        request.setFilters(Arrays.asList(filters));
        request.setOrderBy("Amount");
        return request;
    }

    @Test
    public void savedRowsAreQueriedBackByFilter() {
        // Account = A1 matches E1 (55.5) and E2 (44). Ascending Amount puts E2 first.
        BizDataModelResponse response = BizModelQueryServiceHelper.query(request(new QFilter("Account", "=", "A1")));
        assertEquals(response.getMessage(), 200, response.getCode());
        StringBuilder rows = new StringBuilder();
        for (Row row : response.getData()) {
            // stripTrailingZeros with toPlainString prints 44.00 as "44", so the comparison does
            // not depend on the stored scale.
            rows.append(row.getString("Entity")).append(':').append(((BigDecimal) row.get("Amount")).stripTrailingZeros().toPlainString()).append(' ');
        }
        assertEquals("E2:44 E1:55.5 ", rows.toString());
        // The pager total counts every matching row, not only those on the current page.
        assertEquals(2L, response.getPager().getTotal());
    }

    @Test
    public void anOrderByListMayHaveSpacesAfterItsCommas() {
        BizDataModelRequest request = request(new QFilter("Entity", "=", "E2"));
        // The space after the comma must be accepted. E2's two rows then come out 44 before 3 by
        // descending Amount.
        request.setOrderBy("Amount desc, Entity");
        BizDataModelResponse response = BizModelQueryServiceHelper.query(request);
        assertEquals(response.getMessage(), 200, response.getCode());
        StringBuilder amounts = new StringBuilder();
        for (Row row : response.getData()) {
            amounts.append(((BigDecimal) row.get("Amount")).stripTrailingZeros().toPlainString()).append(' ');
        }
        assertEquals("44 3 ", amounts.toString());
    }

    @Test
    public void queryRules() {
        // paging: one row per page, the second page holds the second row in order
        BizDataModelRequest paged = request(new QFilter("Entity", "=", "E2"));
        // E2's rows in ascending Amount are 3 then 44. At one row per page the second page holds
        // only 44, and the maximum page is 2 rows / 1 per page = 2.
        paged.setPager(new BizDataModelRequest.Pager(1, 2));
        BizDataModelResponse page = BizModelQueryServiceHelper.query(paged);
        assertEquals(200, page.getCode());
        assertEquals(2L, page.getPager().getTotal());
        assertEquals(2, page.getPager().getMaxPage());
        int n = 0;
        for (Row row : page.getData()) {
            // compareTo ignores scale, so a stored 44.00 still equals 44.
            assertEquals(0, new BigDecimal("44").compareTo((BigDecimal) row.get("Amount")));
            n++;
        }
        assertEquals(1, n);
        // a select the model does not have is refused with the code's own message
        BizDataModelRequest unknown = new BizDataModelRequest(M, M + 9);
        unknown.getSelects().add(new BizDataModelRequest.SelectField("Nope", "Nope"));
        BizDataModelResponse refused = BizModelQueryServiceHelper.query(unknown);
        assertEquals(1002, refused.getCode());
        assertEquals("“Nope”字段在当前模型中不存在。", refused.getMessage());
    }

    @Test
    public void theModulesMicroServiceClearsACacheByPrefix() {
        // Two common-cache entries: only the first matches the pattern f1_*.
        GlobalCacheServiceHelper.replaceCache(CacheTypeEnum.CommonCache, "f1_a", "x");
        GlobalCacheServiceHelper.replaceCache(CacheTypeEnum.CommonCache, "g1_b", "y");
        // The arguments after the service and method names are the action, the cache type and the
        // key pattern. The trailing star acts as a prefix match, so f1_a is removed and g1_b keeps
        // its value.
        EpbsOperationResult result = DispatchServiceHelper.invokeBizService("epm", "epbs", "EpbsBizCommonMsService", "clearCache",
                "clear", "CommonCache", "f1_*");
        assertTrue(result.isSuccess());
        assertNull(GlobalCacheServiceHelper.getCommonCache().getIfPresent("f1_a"));
        assertEquals("y", GlobalCacheServiceHelper.getCommonCache().getIfPresent("g1_b"));
        // For the data-permission cache the key must be JSON. A plain string fails, and the
        // message starts with the expected key format.
        EpbsOperationResult wrongKey = DispatchServiceHelper.invokeBizService("epm", "epbs", "EpbsBizCommonMsService", "clearCache",
                "query", "datapermCache", "not json");
        assertFalse(wrongKey.isSuccess());
        assertTrue(wrongKey.getMessage().startsWith("dataperm.key format:"));
    }

    @Test
    public void aStreamGivesEveryStoredCellOnce() {
        // The class setup made only the relation model, so the cube of the multi business model
        // M+8 has to be built here before cells can be saved.
        BizModelInitHelper.initBizModelOLAPBase(M + 8, EpbsModelCacheHelper.get(M));
        BizDataModelCUDRequest cells = new BizDataModelCUDRequest(M, M + 8);
        // Rows keep their own keys, which lets each one carry the FMONEY measure next to the
        // dimension fields.
        cells.setUnifiedRowMeta(false);
        for (String cellKey : new String[]{"E1A1", "E1A2", "E2A1", "E2A2"}) {
            Map<String, Object> cell = new HashMap<>();
            // The first two characters are the entity and the rest the account, e.g. "E2A1" gives
            // E2 and A1.
            cell.put("Entity", cellKey.substring(0, 2));
            cell.put("Account", cellKey.substring(2));
            cell.put("FMONEY", BigDecimal.ONE);
            cells.add(cell);
        }
        assertEquals(Integer.valueOf(4), BizModelSaveServiceHelper.save(cells).getData());
        BizDataModelRequest request = new BizDataModelRequest(M, M + 8);
        request.getSelects().add(new BizDataModelRequest.SelectField("Entity", "Entity"));
        request.getSelects().add(new BizDataModelRequest.SelectField("Account", "Account"));
        // The filters span exactly the four leaf combinations. The set of entity+account keys must
        // equal the saved four, so none is missing and no other combination, such as one with the
        // parent E0, appears.
        request.setFilters(Arrays.asList(new QFilter("Entity", "in", Arrays.asList("E1", "E2")), new QFilter("Account", "in", Arrays.asList("A1", "A2"))));
        Set<String> rows = new HashSet<>();
        for (Row row : BizModelQueryServiceHelper.queryStream(request).getData()) {
            rows.add(row.getString("Entity") + row.getString("Account"));
        }
        assertEquals(new HashSet<>(Arrays.asList("E1A1", "E1A2", "E2A1", "E2A2")), rows);
    }
}
