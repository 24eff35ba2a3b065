/*
 * Computes each metric named in the expression alias by evaluating a rule expression for each
 * input row, after copying the input's values into the output layout. The inherited rules object
 * builds the expression text from the row, the environment and the metric's parameters, then
 * calculates it. The four-argument buildRowX override either fills one named column or copies the
 * matching input columns.
 */
package kd.epm.epbs.business.dataengine.computing.funcs.map;

import java.util.Arrays;

import kd.bos.algo.RowMeta;
import kd.bos.algox.RowX;
import kd.epm.epbs.business.dataengine.computing.FuncExpress;
import kd.epm.epbs.business.dataengine.computing.FuncParam;

/**
 * 关系库规则跨模型取数。
 */
public class RuleColasmdMapFunction extends ColasmdMapFunction {

    private static final long serialVersionUID = 406707560380692808L;

    public RuleColasmdMapFunction(RowMeta inRowMeta, FuncExpress express, RowMeta outRowMeta, String jobName, boolean ignoreException) {
        super(inRowMeta, express, outRowMeta, jobName, ignoreException);
    }

    @Override
    protected RowX buildRowX(RowX rowX, FuncParam[] params) throws Exception {
        RowX newRow = new RowX(this.getOutRowMeta().getFieldCount());
        // When no output field has an empty name, this call copies the pass-through columns before
        // any metric is written.
        buildRowX(newRow, null, rowX, "");

        // For example, alias "amt,qty" evaluates the expression twice, once with amt's parameters
        // and once with qty's, and each result goes to the output field of that name.
        String[] metrics = express.getAlias().split(",");
        for (String metric : metrics) {
            FuncParam[] funcParams = findFuncParams(params, metric);
            String funcExpress = rules.buildExpress(rowX, getMapEnv(), funcParams, express.getExpress());
            Object value = rules.calculate(funcExpress);
            buildRowX(newRow, value, rowX, metric);
        }
        return newRow;
    }


    private FuncParam[] findFuncParams(FuncParam[] params, String metric) {
        // A parameter belongs to a metric when the part of its field name before the first
        // underscore equals the metric, so amt_1 and amt_2 both go to amt.
        return Arrays.stream(params).filter(funcParam -> metric.equals(funcParam.getField().split("_")[0])).toArray(FuncParam[]::new);
    }


    @Override
    public RowX buildRowX(RowX newRow, Object value, RowX rowX, String alias) {
        RowMeta outRowMeta = this.getOutRowMeta();
        RowMeta inRowMeta = this.getInRowMeta();
        int size = outRowMeta.getFieldCount();
        int inSize = rowX.size();

        for (int i = 0; i < size; i++) {
            // A name match sets only that field and returns without copying anything else.
            if (outRowMeta.getField(i).getName().equals(alias)) {
                newRow.set(i, value);
                return newRow;
            }
        }

        for (int i = 0; i < size; i++) {
            int idx = getIndexBy(outRowMeta.getField(i).getName(), inRowMeta);
            // Checking against rowX.size() skips indices that the metadata resolves but the row
            // does not hold.
            if (idx >= 0 && idx < inSize) {
                newRow.set(i, rowX.get(idx));
            }
        }

        return newRow;
    }
}
