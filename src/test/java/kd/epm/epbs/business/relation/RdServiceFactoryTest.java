/*
 * Sets up a model and its relation through OlapFixture and initialises the ER base for the model.
 * It then saves three relational rows, queries the E1 rows, and in a single save changes one and
 * deletes the other. A final query checks the remaining rows and their total. The save and query
 * services both come from RdServiceFactory, chosen from the info object passed in.
 */
package kd.epm.epbs.business.relation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

import kd.epm.epbs.business.model.bizmodel.er.BizModelErInitHelper;
import kd.epm.epbs.business.olap.OlapFixture;
import kd.epm.epbs.business.relation.model.RdQueryComInfo;
import kd.epm.epbs.business.relation.model.RdResultSave;
import kd.epm.epbs.business.relation.model.RdResultSet;
import kd.epm.epbs.business.relation.model.RdResultSetMetaData;
import kd.epm.epbs.business.relation.model.RdRow;
import kd.epm.epbs.business.relation.model.RdSaveComInfo;

/**
 * Relational rows created, read, changed and deleted through the Rd services, which hand the
 * work to the data-model application's query and CUD services.
 */
public class RdServiceFactoryTest {

    static final long M = 9_500_000L;

    static RdResultSave save(RdRow... rows) {
        // The second id, M + 9, is the same one passed to initErBase, so the saves go to the ER
        // base set up in the test.
        RdSaveComInfo info = new RdSaveComInfo(M, M + 9);
        // The rows are copied into a new ArrayList, so the save gets its own list rather than the
        // fixed-size one from Arrays.asList.
        info.setRdRows(new ArrayList<>(Arrays.asList(rows)));
        return RdServiceFactory.getSaveService(info).saveDataMult(info);
    }

    static RdRow newRow(String entity, String account, String amount) {
        // Columns are added as Entity, Account, Amount, and the values below must follow that
        // order.
        RdResultSetMetaData meta = new RdResultSetMetaData();
        meta.addColumnMeta("Entity");
        meta.addColumnMeta("Account");
        meta.addColumnMeta("Amount");
        RdRow row = new RdRow(meta);
        row.addValue(entity);
        row.addValue(account);
        row.addValue(new BigDecimal(amount));
        return row;
    }

    static List<RdRow> query(String... entities) {
        RdQueryComInfo info = new RdQueryComInfo(M, "RM" + M);
        info.setSelects(Arrays.asList("Entity", "Account", "Amount"));
        info.addFilter("Entity", (Object[]) entities);
        // Page 1 with up to 10 rows, filtered to the given Entity values, is enough for the at
        // most three rows here.
        RdResultSet result = RdServiceFactory.getQueryService(info).queryData(info, 1, 10);
        return Arrays.asList(result.getRows());
    }

    @Test
    public void rowsAreCreatedReadChangedAndDeleted() {
        OlapFixture.model(M);
        OlapFixture.relation(M);
        // A null error message means the ER base was created.
        assertNull(BizModelErInitHelper.initErBase(M + 9, M).getErrorMsg());

        RdResultSave created = save(newRow("E1", "A1", "10"), newRow("E1", "A2", "20"), newRow("E2", "A1", "30"));
        assertTrue(created.getMessage(), created.isOk());

        List<RdRow> e1 = query("E1");
        assertEquals(2, e1.size());
        RdRow changed = e1.get(0);
        RdRow deleted = e1.get(1);
        changed.setValue("Amount", new BigDecimal("11"));
        // A row with no values and only the primary key of an existing row is treated as a delete:
        // the later query no longer returns it.
        assertTrue(save(changed, new RdRow(Collections.emptyList(), deleted.getPkId())).isOk());

        List<RdRow> after = query("E1", "E2");
        assertEquals(2, after.size());
        BigDecimal total = BigDecimal.ZERO;
        for (RdRow row : after) {
            total = total.add(row.getBigDecimal("Amount"));
            assertTrue(row.getPkId() != deleted.getPkId());
        }
        // Worked: the rows start at 10, 20 and 30. One E1 row becomes 11 and the other E1 row is
        // deleted, so 11 + 30 = 41 whichever E1 row came first. compareTo ignores scale, which
        // equals would not.
        assertEquals(0, new BigDecimal("41").compareTo(total));
    }
}
