/*
 * Copies input values into the output layout by field name. The constructor works out once which
 * input index feeds each output position, and process fills a new row from that table, putting
 * null where an output alias has no input field.
 */
package kd.epm.epbs.business.dataengine.computing.funcs.map;

import kd.bos.algo.RowMeta;
import kd.bos.algox.RowX;
import kd.epm.epbs.business.dataengine.computing.FuncExpress;

/**
 * 空函数操作。
 */
public class EmptyMapFunction extends AbsMapFunction {
    private final int[] mapping;

    public EmptyMapFunction(RowMeta inMeta, FuncExpress express, RowMeta outMeta, String jobName) {
        super(inMeta, express, outMeta, jobName);
        int size = outRowMeta.getFieldCount();
        mapping = new int[size];
        for (int i = 0; i < size; i++) {
            // A missing alias gives a negative index here; for example, output [a, b] over input
            // [b, c] gives mapping [-1, 0].
            mapping[i] = inRowMeta.getFieldIndex(outRowMeta.getFieldAlias(i), false);
        }
    }

    @Override
    public RowX process(RowX rowX) {
        int size = outRowMeta.getFieldCount();
        RowX newRow = new RowX(size);
        for (int i = 0; i < size; i++) {
            if (mapping[i] >= 0) {
                newRow.set(i, rowX.get(mapping[i]));
            } else {
                newRow.set(i, null);
            }
        }
        return newRow;
    }
}
