/*
 * Builds each output row column by column, reading from the left row when the left input has that
 * column and otherwise from the right. Each value is converted to the output column's DataType
 * with DataSetRowUtil.convertValue.
 */
package kd.epm.epbs.business.dataengine.computing.funcs.join;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.JoinType;
import kd.bos.algo.RowMeta;
import kd.bos.algox.RowX;
import kd.epm.epbs.common.util.epdm.DataSetRowUtil;

public class PlusJoinFunction extends AbsJoinFunction {

    private static final long serialVersionUID = 1L;
    /**
     * Holds one left/right index pair per output column, found by alias once in the constructor so
     * that process does no name lookups. A negative index means that side lacks the column.
     */
    private final LRIndex[] indexes;

    public PlusJoinFunction(RowMeta lRowMeta, RowMeta rRowMeta, JoinExpress express, RowMeta outRowMeta, String jobName, JoinType joinType) {
        super(lRowMeta, rRowMeta, express, outRowMeta, jobName, joinType);

        //所有列的表达式
        int size = outRowMeta.getFieldCount();
        this.indexes = new LRIndex[size];
        for (int i = 0; i < size; i++) {
            String alias = outRowMeta.getFieldAlias(i);
            indexes[i] = new LRIndex(lRowMeta.getFieldIndex(alias, false), rRowMeta.getFieldIndex(alias, false));
        }
    }

    @Override
    public RowX process(RowX row1, RowX row2) { // 获取左 右 字段
        int size = this.outRowMeta.getFieldCount();
        RowX newRow = new RowX(size);
        for (int i = 0; i < size; i++) {
            Field field = outRowMeta.getField(i);
            newRow.set(i, get(indexes[i], field.getDataType(), row1, row2));
        }
        return newRow;
    }

    private Object get(LRIndex index, DataType type, RowX row1, RowX row2) {
        //存在left 以 left 为主
        {
            int idx = index.getLeft();
            // A column present on the left yields null when the left row is missing, with no
            // fallback to the right row.
            if (idx >= 0) {
                if (null == row1) {
                    return null;
                }
                return DataSetRowUtil.convertValue(type, row1.get(idx));
            }
            if (null == row2) {
                return null;
            }

            idx = index.getRight();
            if (idx >= 0) {
                return DataSetRowUtil.convertValue(type, row2.get(idx));
            }
        }
        return null;
    }
}
