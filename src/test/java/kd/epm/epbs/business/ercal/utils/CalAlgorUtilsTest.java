/*
 * Builds an OLAP model and relation model at base id M and marks one structure and two relation
 * fields. It then checks how rows split into label rows and the rest, and which metric columns
 * need summing. It also checks how a list is cut into parts.
 */
package kd.epm.epbs.business.ercal.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

import kd.epm.epbs.business.olap.OlapFixture;
import kd.epm.epbs.business.relation.model.RdResultSetMetaData;
import kd.epm.epbs.business.relation.model.RdRow;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;

/**
 * Relation rows split by whether they hold a label or dynamic member, and the metric columns a
 * save recomputes.
 */
public class CalAlgorUtilsTest {

    /**
     * Base id; the related records sit at offsets such as M + 9, M + 10, M + 50 and M + 52.
     */
    static final long M = 9_700_000L;

    /**
     * A relation row with columns Entity, Account and Amount, where only the entity and amount
     * vary.
     */
    static RdRow row(String entity, String amount) {
        RdResultSetMetaData meta = new RdResultSetMetaData();
        meta.addColumnMeta("Entity");
        meta.addColumnMeta("Account");
        meta.addColumnMeta("Amount");
        RdRow row = new RdRow(meta);
        row.addValue(entity);
        row.addValue("A1");
        row.addValue(new BigDecimal(amount));
        return row;
    }

    @Test
    public void rowsWithLabelMembersAreSplitOffAndDynamicMetricsAreSummed() {
        OlapFixture.model(M);
        OlapFixture.relation(M);
        OlapFixture.sql("update t_epbs_structofentity set fstoragetype = '1' where fid = ?", M + 10);
        // Entity is a computed (not stored) field, so its members decide; Amount is a dynamic metric
        OlapFixture.sql("update t_epbs_relationmodelentity set faggoprttype = '5' where fid in (?, ?)", M + 50, M + 52);
        RdRow label = row("E0", "1");
        RdRow stored = row("E1", "2");
        List<RdRow> first = new ArrayList<>();
        List<RdRow> rest = new ArrayList<>();
        // E0 counts as a label row and goes to first; E1 goes to rest.
        CalAlgorUtils.splitRows(Arrays.asList(label, stored), M, M + 9, first, rest);
        assertEquals(Collections.singletonList(label), first);
        assertEquals(Collections.singletonList(stored), rest);
        assertTrue(CalAlgorCheckUtils.checkIsLabelRow(label, M, M + 9));
        assertFalse(CalAlgorCheckUtils.checkIsLabelRow(stored, M, M + 9));
        assertEquals(Collections.singletonList("Amount"),
                CalAlgorUtils.getNeedSumCols(Arrays.asList(label, stored), EpbsModelCacheHelper.get(M).getBizModelById(M + 9).getBizModelFieldMap()));
        // 7 / 3 is 2 with 1 left over, so the first part takes the extra item, giving sizes 3, 2
        // and 2.
        assertEquals(Arrays.asList(Arrays.asList(1, 2, 3), Arrays.asList(4, 5), Arrays.asList(6, 7)),
                CalAlgorUtils.splitListByPart(Arrays.asList(1, 2, 3, 4, 5, 6, 7), 3));
    }
}
