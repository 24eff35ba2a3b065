/*
 * Computes per-group MIN, MAX, COUNT and SUM for a list of parameters and writes each result into
 * one output row. The constructor checks that every non-COUNT parameter has a long, decimal,
 * double, integer or string type. process seeds the result from the group's first row, then runs
 * every row, the first included, through the parameter loop, which dispatches to count, maxOrMin
 * or sum. Each helper finds its slot in outRowMeta and skips parameters whose field the output
 * lacks.
 */
package kd.epm.epbs.business.dataengine.computing.funcs.reduce;

import java.math.BigDecimal;

import kd.bos.algo.DataType;
import kd.bos.algo.RowMeta;
import kd.bos.algox.RowX;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.epm.epbs.business.dataengine.computing.FuncParam;
import kd.epm.epbs.business.dataengine.enums.computing.FuncParamOptEnum;
import kd.epm.epbs.common.util.D;

public class AggregateReduceFunction extends AbsReduceFunction {

    public AggregateReduceFunction(RowMeta inRowMeta, ReduceExpress express, RowMeta outRowMeta, String jobName) {
        super(inRowMeta, express, outRowMeta, jobName);
        // Null parameters pass the check; process then returns the row built from the group's
        // first row with nothing aggregated.
        if(null!=express.getParams()) {
            for (FuncParam param : express.getParams()) {
                // COUNT writes a long counter into its slot, so its field type is not checked.
                if(param.getOpt()==FuncParamOptEnum.COUNT){
                    continue;
                }
                DataType type = param.getType();
                if (!(type.equals(DataType.LongType) || type.equals(DataType.BigDecimalType)
                        || type.equals(DataType.DoubleType) || type.equals(DataType.IntegerType) || type.equals(DataType.StringType))) {
                    throw new KDBizException(String.format(ResManager.loadKDString("参数类型：%s不支持SUM算子。", "SumReduceFunction_1", "epm-epml-business",new Object[0]), type.getName()));
                }
            }
        }

    }

    @Override
    public RowX process(Iterable<RowX> iterable) {
        // Stays null for a group with no rows, and that null is what process returns.
        RowX resultRow=null;
        for (RowX row : iterable) {
            // Computed before the seed is built, so it is true only while the first row is
            // handled.
            boolean seed = null==resultRow;
            if (seed){
                // Seeded from the group's first row, so it already holds that row's SUM values;
                // the parameter loop below still visits the row for MIN, MAX and COUNT.
                resultRow = buildRowX(null, row, null);
            }
            if(null!=express.getParams()){
                FuncParam[] params = express.getParams();
                for (FuncParam param : params) {
                    switch (param.getOpt()){
                        case MIN:{
                            maxOrMin(param, row, resultRow, false);
                            break;
                        }
                        case MAX:{
                            maxOrMin(param, row, resultRow, true);
                            break;
                        }
                        case COUNT:{
                            // Zeroes the count slot on the first row so the counter starts clean;
                            // with three rows, count then stores 1, 2 and 3.
                            if(seed){
                                int countIdx = getIndexBy(param.getField(),outRowMeta);
                                if(countIdx>=0){
                                    resultRow.set(countIdx, 0L);
                                }
                            }
                            count(param,resultRow);
                            break;
                        }
                        case SUM:{
                            // Example: amounts 5 and 7 give a seed of 5 and a single addition of
                            // 7, so 12.
                            if(!seed){
                                sum(param,row,resultRow);
                            }
                            break;
                        }
                    }
                }
            }
        }
        return resultRow;
    }

    private void count(FuncParam param,RowX resultRow){
        int idx = getIndexBy(param.getField(),outRowMeta);
        if (idx < 0) {
            return;
        }
        // Adds one per row visited, starting from the zero that process sets on the seed row.
        long rs = (D.l(resultRow.get(idx))+1);
        resultRow.set(idx, rs);
    }

    /**
     * Keeps the running extreme in the slot. Long, double and integer slots take Math.max or
     * Math.min of the slot and the value. For decimals a null slot takes the value, and a value or
     * slot that cannot be read as BigDecimal leaves a filled slot alone. For strings a numeric
     * value is compared as BigDecimal, while a non-numeric one overwrites the slot, so the last
     * such value wins.
     */
    private void maxOrMin(FuncParam param,RowX rowX,RowX resultRow,boolean isMax){
        Object value = getValue(param,rowX, getMapEnv());
        DataType type = param.getType();
        int idx = getIndexBy(param.getField(),outRowMeta);
        if(idx<0){
            return;
        }
        if(type.equals(DataType.LongType)){
            if(isMax){
                resultRow.set(idx,Math.max(D.l(resultRow.get(idx)),D.l(value)));
            }else {
                resultRow.set(idx,Math.min(D.l(resultRow.get(idx)),D.l(value)));
            }
        }else if(type.equals(DataType.BigDecimalType)){
            BigDecimal v = toBigDecimal(value);
            if (null == resultRow.get(idx)) {
                resultRow.set(idx, v);
            } else if (null != v){
                BigDecimal vOld = toBigDecimal(resultRow.get(idx));
                if (null != vOld) {
                    if(isMax){
                        resultRow.set(idx, vOld.max(D.n(value)));
                    }else {
                        resultRow.set(idx, vOld.min(D.n(value)));
                    }

                }
            }
        }else if(type.equals(DataType.DoubleType)){
            if(isMax){
                resultRow.set(idx,Math.max(D.d(resultRow.get(idx)),D.d(value)));
            }else {
                resultRow.set(idx,Math.min(D.d(resultRow.get(idx)),D.d(value)));
            }

        }else if(type.equals(DataType.IntegerType)){
            if(isMax){
                resultRow.set(idx,Math.max( D.i(resultRow.get(idx)) ,D.i(value)));
            }else {
                resultRow.set(idx,Math.min( D.i(resultRow.get(idx)) ,D.i(value)));
            }
        }else {
            BigDecimal bigDecimal = toBigDecimal(value);
            if(null==bigDecimal){
                if(type.equals(DataType.StringType)){
                    resultRow.set(idx,D.s(value));
                }else {
                    resultRow.set(idx,value);
                }
            }else {
                if(isMax){
                    resultRow.set(idx,D.n(resultRow.get(idx)).max(bigDecimal));
                }else {
                    resultRow.set(idx,D.n(resultRow.get(idx)).min(bigDecimal));
                }
            }
        }
    }

    /**
     * Adds the value into the slot under the same type rules as maxOrMin: decimals start from the
     * first readable value and skip unreadable ones, and for strings a numeric value is added as
     * BigDecimal while a non-numeric one replaces the slot.
     */
    private void sum(FuncParam param,RowX rowX,RowX resultRow){
        Object value = getValue(param,rowX, getMapEnv());
        DataType type = param.getType();
        int idx = getIndexBy(param.getField(),outRowMeta);
        if(idx<0){
            return;
        }
        if(type.equals(DataType.LongType)){
            long rs = D.l(resultRow.get(idx))+D.l(value);
            resultRow.set(idx, rs);
        }else if(type.equals(DataType.BigDecimalType)){
            BigDecimal v = toBigDecimal(value);
            if (null == resultRow.get(idx)) {
                resultRow.set(idx, v);
            } else if (null != v){
                BigDecimal vOld = toBigDecimal(resultRow.get(idx));
                if (null != vOld) {
                    resultRow.set(idx, vOld.add(D.n(value)));
                }
            }
        }else if(type.equals(DataType.DoubleType)){
            double rs = D.d(resultRow.get(idx))+D.d(value);
            resultRow.set(idx, rs);
        }else if(type.equals(DataType.IntegerType)){
            int rs = D.i(resultRow.get(idx))+D.i(value);
            resultRow.set(idx, rs);
        }else {
            BigDecimal bigDecimal = toBigDecimal(value);
            if(null==bigDecimal){
                if(type.equals(DataType.StringType)){
                    resultRow.set(idx,D.s(value));
                }else {
                    resultRow.set(idx,value);
                }
            }else {
                resultRow.set(idx,D.n(resultRow.get(idx)).add(bigDecimal));
            }
        }
    }



    /**
     * Any exception from D.n is swallowed and turned into null, which the callers read as not
     * numeric.
     */
    private BigDecimal toBigDecimal(Object val){
        try {
            return D.n(val);
        }catch (Exception e){}
        return null;
    }

}
