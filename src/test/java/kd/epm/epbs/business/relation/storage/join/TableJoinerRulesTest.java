/*
 * Builds small in-memory column tables and checks two rules. Rows with the same group members
 * collapse into one row, and an inner join keeps only driver rows whose every key pair matches.
 * The joined output then takes each table's values from that table's own matching row. The table
 * helper fixes the layout of every table: two dictionary group columns, id and name, and one
 * sparse score measure.
 */
package kd.epm.epbs.business.relation.storage.join;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;

import kd.epm.epbs.business.relation.storage.ColumnStorageTable;
import kd.epm.epbs.business.relation.storage.DictionaryColumnStorage;
import kd.epm.epbs.business.relation.storage.SparseColumnStorage;
import kd.epm.epbs.common.enums.BizModelErDataTypeEnum;
import kd.epm.epbs.common.enums.model.MDDimTypeEnum;

/**
 * The column store the OLAP rows are aggregated in: rows with the same members become one row, and
 * an inner join keeps the driver rows whose keys all match.
 */
public class TableJoinerRulesTest {

    /**
     * Each row's first two values form the group key and the third is its score, so the key
     * columns come before the measure.
     */
    static ColumnStorageTable table(String name, Object[]... rows) {
        ColumnStorageTable table = new ColumnStorageTable(name);
        table.addGroupColumn(new DictionaryColumnStorage("id", Integer.class, MDDimTypeEnum.NORMAL, BizModelErDataTypeEnum.STRING));
        table.addGroupColumn(new DictionaryColumnStorage("name", Integer.class, MDDimTypeEnum.NORMAL, BizModelErDataTypeEnum.STRING));
        table.addMeasureColumn(new SparseColumnStorage("score", Integer.class, MDDimTypeEnum.MEASURE, BizModelErDataTypeEnum.NUMBER));
        for (Object[] row : rows) {
            table.addMultiMeasureByRow(new Object[]{row[0], row[1]}, row[2]);
        }
        return table;
    }

    @Test
    public void sameMembersShareARowAndAJoinKeepsRowsMatchingOnEveryKey() {
        ColumnStorageTable a = table("a", new Object[]{"1", "x", 10}, new Object[]{"2", "y", 20}, new Object[]{"3", "z", 30},
                new Object[]{"1", "x", 5});
        assertEquals(3, a.getRowCount());
        // In b, id 2 carries name "other", so it matches a on id but not on name.
        ColumnStorageTable b = table("b", new Object[]{"1", "x", 100}, new Object[]{"2", "other", 200}, new Object[]{"3", "z", 300});

        TableJoiner joiner = new TableJoiner(a);
        List<JoinFieldPair> on = new ArrayList<>();
        on.add(new JoinFieldPair(new TabField("a", "id"), new TabField("b", "id")));
        on.add(new JoinFieldPair(new TabField("a", "name"), new TabField("b", "name")));
        // Both pairs must match; row 2 fails on name, so only ids 1 and 3 remain.
        joiner.join(b, on);
        // The output columns follow the list order, so each row holds a.id first and b.score
        // second.
        ColumnStorageTable result = joiner.output(Arrays.asList(new TabField("a", "id"), new TabField("b", "score")));
        Set<String> rows = new HashSet<>();
        for (List<Object> row : result.getData()) {
            rows.add(row.get(0) + ":" + row.get(1));
        }
        assertEquals(new HashSet<>(Arrays.asList("1:100", "3:300")), rows);
    }

    @Test
    public void joinedRowsTakeEachTablesValuesFromItsOwnRow() {
        ColumnStorageTable a = table("a", new Object[]{"1", "x", 10}, new Object[]{"2", "y", 20});
        // b lists its rows in the reverse order, so a match by position would pair 1 with 200.
        ColumnStorageTable b = table("b", new Object[]{"2", "y", 200}, new Object[]{"1", "x", 100});
        List<JoinFieldPair> on = new ArrayList<>();
        on.add(new JoinFieldPair(new TabField("a", "id"), new TabField("b", "id")));
        // join returns the joiner, which lets the calls chain; the result pairs 1 with 100 and 2
        // with 200.
        ColumnStorageTable result = new TableJoiner(a).join(b, on).output(Arrays.asList(new TabField("a", "id"), new TabField("b", "score")));
        Set<String> rows = new HashSet<>();
        for (List<Object> row : result.getData()) {
            rows.add(row.get(0) + ":" + row.get(1));
        }
        assertEquals(new HashSet<>(Arrays.asList("1:100", "2:200")), rows);
    }
}
