/*
 * Folds a group of rows into one row whose parameter columns hold the sum over the group. The
 * constructor accepts no parameters at all, or parameters of long, decimal, double, integer or
 * string type. process seeds the result from the first row through buildRowX and passes every
 * later row to sum, which adds each value into the output column found by field name. Decimal and
 * string sums are stored as plain-format strings, and values that can't be read as numbers are
 * either passed over or replace the result, as noted below.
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

public class SumReduceFunction extends AbsReduceFunction {

    public SumReduceFunction(RowMeta inRowMeta, ReduceExpress express, RowMeta outRowMeta, String jobName) {
        super(inRowMeta, express, outRowMeta, jobName);
        // A null parameter array is allowed here, and process then treats the group as having
        // nothing to add.
        if (null != express.getParams()) {
            for (FuncParam param : express.getParams()) {
                DataType type = param.getType();
                if (!type.equals(DataType.LongType)
                        && !type.equals(DataType.BigDecimalType)
                        && !type.equals(DataType.DoubleType)
                        && !type.equals(DataType.IntegerType)
                        && !type.equals(DataType.StringType)) {
                    throw new KDBizException(String.format(
                            ResManager.loadKDString("参数类型：%s不支持SUM算子。", "SumReduceFunction_1", "epm-epml-business", new Object[0]),
                            type.getName()));
                }
            }
        }
    }

    @Override
    public RowX process(Iterable<RowX> rows) {
        RowX resultRow = null;
        for (RowX row : rows) {
            // With no parameters, the first row alone becomes the result and the rest of the group
            // is never read.
            if (null != express.getParams() && express.getParams().length != 0) {
                if (null == resultRow) {
                    resultRow = buildRowX(null, row, null);
                    continue;
                }
                if (null != express.getParams()) {
                    sum(express.getParams(), row, resultRow);
                }
            } else {
                return buildRowX(null, row, null);
            }
        }
        // null when rows is empty.
        return resultRow;
    }


    private void sum(FuncParam[] params, RowX rowX, RowX resultRow) {
        for (FuncParam param : params) {
            Object value = this.getValue(param, rowX, this.getMapEnv());
            DataType type = param.getType();
            int idx = getIndexBy(param.getField(), outRowMeta);
            if (idx >= 0) {
                if (type.equals(DataType.LongType)) {
                    // Long, double and int additions use plain Java arithmetic, so long and int
                    // sums wrap silently on overflow.
                    long rs = D.l(resultRow.get(idx)) + D.l(value);
                    resultRow.set(idx, rs);
                } else if (type.equals(DataType.BigDecimalType)) {
                    BigDecimal v = this.toBigDecimal(value);
                    // values that are not numeric leave an existing result unchanged
                    if (null == resultRow.get(idx)) {
                        if (null != v) resultRow.set(idx, v.toPlainString());
                        else resultRow.set(idx, D.s(value));

                    } else if (null != v) {
                        BigDecimal vOld = this.toBigDecimal(resultRow.get(idx));
                        if (null != vOld) {
                            // Example: a stored "1.5" plus a value of 2 gives the string "3.5".
                            BigDecimal rs = vOld.add(D.n(value));
                            resultRow.set(idx, rs.toPlainString());
                        }
                    }
                } else if (type.equals(DataType.DoubleType)) {
                    double rs = D.d(resultRow.get(idx)) + D.d(value);
                    resultRow.set(idx, rs);
                } else if (type.equals(DataType.IntegerType)) {
                    int rs = D.i(resultRow.get(idx)) + D.i(value);
                    resultRow.set(idx, rs);
                } else {
                    // Only string parameters reach this branch, because the constructor refuses
                    // every type not handled above. A non-numeric value replaces the result with
                    // its string form, so later text overwrites an earlier sum. A numeric value is
                    // added and stored as a plain string, e.g. "10" and then "2.5" give "12.5".
                    BigDecimal bigDecimal = this.toBigDecimal(value);
                    if (null == bigDecimal) {
                        if (type.equals(DataType.StringType)) resultRow.set(idx, D.s(value));
                        else resultRow.set(idx, value);
                    } else {
                        BigDecimal rs = D.n(resultRow.get(idx)).add(bigDecimal);
                        resultRow.set(idx, rs.toPlainString());
                    }
                }
            }
        }
    }

    // returns null when the value cannot be converted
    private BigDecimal toBigDecimal(Object val) {
        BigDecimal v = null;
        try {
            // Any exception from the conversion is swallowed, so callers test for null instead of
            // handling failures.
            v = D.n(val);
        } catch (Exception ignored) {
        }
        return v;
    }


}
