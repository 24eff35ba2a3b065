/*
 * Pivots a group of rows into one row with a column per metric, where each row carries a metric
 * name in the Metric column and its value in the MEASURE_KEY column. The first row fills every
 * output column whose name exists in the input, plus the column named by its own metric. Later
 * rows set only the column of their metric, with the value passed through
 * DataSetRowUtil.convertValue for that column's type. Example: rows with Entity E1 and metrics
 * Sales 10 and Cost 4, given output [Entity, Sales, Cost], yield [E1, 10, 4].
 */
package kd.epm.epbs.business.dataengine.computing.funcs.reduce;

import kd.bos.algo.RowMeta;
import kd.bos.algox.RowX;
import kd.bos.exception.KDBizException;
import kd.epm.epbs.common.constant.DimConstant;
import kd.epm.epbs.common.util.epdm.DataSetRowUtil;

/**
 * 属性或维成员转列的函数
 */
public class RowToColumnReduceFunction extends AbsReduceFunction {

    private static final String MEASURE_KEY = DimConstant.MEASURE_KEY;

    private static final String DIM_METRIC = "Metric";

    public RowToColumnReduceFunction(RowMeta inRowMeta, ReduceExpress express, RowMeta outRowMeta, String jobName) {
        super(inRowMeta, express, outRowMeta, jobName);
        if(null == express || null==express.getGroups()){
            throw new KDBizException("Empty ReduceExpress Error.");
        }
    }

    @Override
    public RowX process(Iterable<RowX> iterable) {

        // Stays null when the group has no rows.
        RowX outRow = null;
        for (RowX row : iterable) {
            int size = outRowMeta.getFieldCount();
            int fieldIndex;
            if (null == outRow) {
                Object[] values = new Object[size];
                for (int i = 0; i < size; i++) {
                    String name = outRowMeta.getField(i).getName();
                    fieldIndex = inRowMeta.getFieldIndex(name,false);
                    if (fieldIndex>=0) {
                        values[i] = row.get(fieldIndex);
                    } else {
                        fieldIndex = inRowMeta.getFieldIndex(DIM_METRIC,false);
                        if (fieldIndex>=0 && name.equals(row.getString(fieldIndex))) {
                            fieldIndex = inRowMeta.getFieldIndex(MEASURE_KEY,false);
                            if (fieldIndex>=0) {
                                values[i] = DataSetRowUtil.convertValue(outRowMeta.getField(i).getDataType(), row.get(fieldIndex));
                            } else {
                                values[i] = null;
                            }
                        } else {
                            values[i] = null;
                        }
                    }
                }
                outRow = new RowX(values);
            } else {
                // Later rows never touch non-metric columns, which keep the first row's values;
                // unknown metrics are skipped, and a repeated metric keeps its last value.
                fieldIndex = inRowMeta.getFieldIndex(DIM_METRIC,false);
                if (fieldIndex>=0) {
                    String metric = row.getString(fieldIndex);
                    int idx = outRowMeta.getFieldIndex(metric,false);
                    if (idx >=0) {
                        fieldIndex=inRowMeta.getFieldIndex(MEASURE_KEY,false);
                        if (fieldIndex>=0) {
                            outRow.set(idx, DataSetRowUtil.convertValue(outRowMeta.getField(idx).getDataType(), row.get(fieldIndex)));
                        }
                    }
                }

            }
        }
        return outRow;
    }
}
