/*
 * Folds a group of rows into one row that holds, for each parameter column, the smallest value
 * seen. The constructor rejects parameter types other than long, decimal, double, integer and
 * string. process takes the row that buildRowX builds from the first input row as the running
 * result, and min lowers each output column against every later row. Output columns are found by
 * field name in the output row meta, so a parameter whose field is missing there is skipped.
 */
package kd.epm.epbs.business.dataengine.computing.funcs.reduce;

import java.math.BigDecimal;

import kd.bos.algo.DataType;
import kd.bos.algo.RowMeta;
import kd.bos.algox.RowX;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.epm.epbs.business.dataengine.computing.FuncParam;
import kd.epm.epbs.common.util.D;

public class StrMinReduceFunction extends AbsReduceFunction {
    public StrMinReduceFunction(RowMeta inRowMeta, ReduceExpress express, RowMeta outRowMeta, String jobName) {
        super(inRowMeta, express, outRowMeta, jobName);
        // Each parameter's declared type is checked once, here, so a bad type fails when the
        // function is built rather than partway through a group.
        for (FuncParam param : express.getParams()) {
            DataType type = param.getType();
            if (!type.equals(DataType.LongType)
                    && !type.equals(DataType.BigDecimalType)
                    && !type.equals(DataType.DoubleType)
                    && !type.equals(DataType.IntegerType)
                    && !type.equals(DataType.StringType)) {
                throw new KDBizException(String.format(
                        ResManager.loadKDString("参数类型：%s不支持STRMAX算子。", "StrMaxReduceFunction_1", "epm-epml-business", new Object[0]),
                        type.getName()));
            }
        }
    }

    @Override
    public RowX process(Iterable<RowX> rows) {
        // Stays null, and is returned as null, when rows is empty.
        RowX resultRow = null;
        for (RowX row : rows) {
            if (null == resultRow) {
                resultRow = buildRowX(null, row, null);
                continue;
            }
            min(express.getParams(), row, resultRow);
        }
        return resultRow;
    }

    private void min(FuncParam[] params, RowX rowX, RowX resultRow) {
        for (FuncParam param : params) {
            // value comes from the current input row, while the running minimum is read from
            // resultRow at the output index, because input and output metas can order columns
            // differently.
            Object value = this.getValue(param, rowX, this.getMapEnv());
            DataType type = param.getType();
            int idx = getIndexBy(param.getField(), outRowMeta);
            if (idx >= 0) {
                if (type.equals(DataType.LongType)) {
                    // With strict less-than, the old value is kept only when it is smaller; on a
                    // tie the new value is written, which is the same number. Example: running 5
                    // and row value 3 give 3.
                    long rs = D.l(resultRow.get(idx)) < D.l(value) ? D.l(resultRow.get(idx)) : D.l(value);
                    resultRow.set(idx, rs);
                } else if (type.equals(DataType.BigDecimalType)
                        || type.equals(DataType.StringType)) {
                    // Decimal and string columns are compared as numbers, not text. The smaller
                    // one is written back as a decimal, or with toPlainString to a string column.
                    BigDecimal rs = D.n(resultRow.get(idx)).compareTo(D.n(value)) < 0
                            ? D.n(resultRow.get(idx)) : D.n(value);
                    resultRow.set(idx, type.equals(DataType.StringType) ? rs.toPlainString() : rs);
                } else if (type.equals(DataType.DoubleType)) {
                    double rs = D.d(resultRow.get(idx)) < D.d(value) ? D.d(resultRow.get(idx)) : D.d(value);
                    resultRow.set(idx, rs);
                } else if (type.equals(DataType.IntegerType)) {
                    int rs = D.i(resultRow.get(idx)) < D.i(value) ? D.i(resultRow.get(idx)) : D.i(value);
                    resultRow.set(idx, rs);
                } else {
                    throw new KDBizException(String.format(
                            ResManager.loadKDString("参数类型：%s不支持SUM算子。", "SumReduceFunction_1", "epm-epml-business", new Object[0]),
                            type.getName()));
                }
            }
        }
    }
}
