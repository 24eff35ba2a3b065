/*
 * Exercises TableJoiner on two 100,000-row tables joined on id and name. The test checks only that
 * output returns a table and prints its row count. testJoinTablesProfile reruns the same test 30
 * times, repeating the work without adding any checks.
 */
package kd.epm.epbs.business.relation.storage.join;

import java.util.ArrayList;
import java.util.List;

import kd.epm.epbs.business.relation.storage.ColumnStorageTable;
import kd.epm.epbs.business.relation.storage.DictionaryColumnStorage;
import kd.epm.epbs.business.relation.storage.SparseColumnStorage;
import kd.epm.epbs.common.enums.BizModelErDataTypeEnum;
import kd.epm.epbs.common.enums.model.MDDimTypeEnum;

import org.junit.Assert;
import org.junit.Test;

public class TableJoinerTest {

    @Test
    public void testJoinTablesProfile(){
        for (int i = 0; i < 30; i++) {
            testJoinTables();
        }
    }

    @Test
    public void testJoinTables() {
        //表A数据
        ColumnStorageTable driverTable = new ColumnStorageTable("table_a");

        driverTable.addGroupColumn(new DictionaryColumnStorage("id", Integer.class, MDDimTypeEnum.NORMAL, BizModelErDataTypeEnum.STRING));
        driverTable.addGroupColumn(new DictionaryColumnStorage("name", Integer.class, MDDimTypeEnum.NORMAL, BizModelErDataTypeEnum.STRING));
        driverTable.addMeasureColumn(new SparseColumnStorage("age", Integer.class, MDDimTypeEnum.MEASURE, BizModelErDataTypeEnum.NUMBER));
        driverTable.addMeasureColumn(new SparseColumnStorage("score", Integer.class, MDDimTypeEnum.MEASURE, BizModelErDataTypeEnum.NUMBER));
        for (int i = 0; i < 100000; i++) {
            // Group values follow addGroupColumn order, id then name, and are followed by the
            // measures age and score, both equal to i.
            driverTable.addMultiMeasureByRow(new Object[]{""+ i, "John"+i}, i, i);
        }

        TableJoiner tableJoiner = new TableJoiner(driverTable);
        //表b数据
        ColumnStorageTable table_b = new ColumnStorageTable("table_b");
        table_b.addGroupColumn(new DictionaryColumnStorage("id", Integer.class, MDDimTypeEnum.NORMAL, BizModelErDataTypeEnum.STRING));
        table_b.addGroupColumn(new DictionaryColumnStorage("name", Integer.class, MDDimTypeEnum.NORMAL, BizModelErDataTypeEnum.STRING));
        table_b.addMeasureColumn(new SparseColumnStorage("age", Integer.class, MDDimTypeEnum.MEASURE, BizModelErDataTypeEnum.NUMBER));
        table_b.addMeasureColumn(new SparseColumnStorage("score", Integer.class, MDDimTypeEnum.MEASURE, BizModelErDataTypeEnum.NUMBER));

        for (int i = 0; i < 100000; i++) {
            // Only rows below 10000 keep table_a's names; from 10000 on the name is "JohnB" plus
            // i. As a result id matches on every row but name matches on only 10000 rows.
            if(i<10000) {
                table_b.addMultiMeasureByRow(new Object[]{""+ i, "John"+i}, i, i);
            }else{
                table_b.addMultiMeasureByRow(new Object[]{""+ i, "JohnB"+i}, i, i);
            }
        }

        //构建关联条件
        List<JoinFieldPair> joinColumns = new ArrayList<>();
        // Both conditions use the default INNER_JOIN and must hold together.
        joinColumns.add(new JoinFieldPair(new TabField("table_a", "id"), new TabField("table_b", "id")));
        joinColumns.add(new JoinFieldPair(new TabField("table_a", "name"),  new TabField("table_b", "name")));

        tableJoiner.join(table_b, joinColumns);
        //输出字段
        List<TabField> outputColumns = new ArrayList<>();
        // The output mixes tables: id comes from table_a, and name and score come from table_b.
        // score is a measure, while id and name are group columns.
        outputColumns.add(new TabField("table_a", "id"));
        outputColumns.add(new TabField("table_b", "name"));
        outputColumns.add(new TabField("table_b", "score"));
        ColumnStorageTable result = tableJoiner.output(outputColumns);

        // output returns null when a table is empty or doJoin finds no shared rows, so a non-null
        // result shows the join reached the output stage.
        Assert.assertNotNull(result);
        System.out.println("--------output----->"+result.getData().size());

    }
}
