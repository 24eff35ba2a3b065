/*
 * Reduces each group to one row holding the largest value seen for each parameter. The constructor
 * accepts only long, decimal, double, integer and string parameter types. process seeds the result
 * from the first row and compares every later row against it in max, skipping parameters whose
 * field is not in outRowMeta.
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

public class StrMaxReduceFunction extends AbsReduceFunction {

    public StrMaxReduceFunction(RowMeta inRowMeta, ReduceExpress express,
                                RowMeta outRowMeta, String jobName) {
        super(inRowMeta, express, outRowMeta, jobName);
        // No COUNT exemption here: every parameter, whatever its operation, must have one of the
        // five types.
        for (FuncParam param : express.getParams()) {
            DataType type = param.getType();
            if (!(type.equals(DataType.LongType) || type.equals(DataType.BigDecimalType)
                    || type.equals(DataType.DoubleType) || type.equals(DataType.IntegerType) || type.equals(DataType.StringType))) {
                throw new KDBizException(String.format(ResManager.loadKDString("参数类型：%s不支持STRMAX算子。", "StrMaxReduceFunction_1", "epm-epml-business", new Object[0]), type.getName()));
            }
        }
    }

    @Override
    public RowX process(Iterable<RowX> iterable) {
        RowX resultRow=null;
        for (RowX row : iterable) {
            // The first row is the seed and is not compared against anything.
            if (null==resultRow){
                resultRow = buildRowX(null, row, null);
            }else{
                this.max(express.getParams(), row, resultRow);
            }
        }
        return resultRow;
    }

    private void max(FuncParam[] params,RowX rowX,RowX resultRow) {
        for (FuncParam param : params) {
            Object value = getValue(param,rowX, getMapEnv());
            DataType type = param.getType();
            int idx = this.getIndexBy(param.getField(), outRowMeta);
            if(idx<0) {
                continue;
            }
            if (type.equals(DataType.LongType)) {
                long rs = D.l(resultRow.get(idx)) > D.l(value)? D.l(resultRow.get(idx)): D.l(value);

                resultRow.set(idx, rs);
            } else if (type.equals(DataType.BigDecimalType)||type.equals(DataType.StringType)) {
                    // String and decimal values are compared as BigDecimal numbers through D.n,
                    // not as text; for StringType the winner is written back with toPlainString,
                    // so a winner of 1E+3 is stored as "1000".
                    BigDecimal rs = D.n(resultRow.get(idx)).compareTo( D.n(value))>0? D.n(resultRow.get(idx)):D.n(value);
                    resultRow.set(idx, type.equals(DataType.StringType) ? rs.toPlainString() : rs);
            } else if (type.equals(DataType.DoubleType)) {
                double rs = D.d(resultRow.get(idx)) > D.d(value)? D.d(resultRow.get(idx)): D.d(value);
                resultRow.set(idx, rs);
            } else if (type.equals(DataType.IntegerType)) {
                int rs = D.i(resultRow.get(idx)) > D.i(value)? D.i(resultRow.get(idx)): D.i(value);
                resultRow.set(idx, rs);
            } else {
                throw new KDBizException(String.format(ResManager.loadKDString("参数类型：%s不支持SUM算子。", "SumReduceFunction_1", "epm-epml-business", new Object[0]), type.getName()));
            }
        }
    }
}
