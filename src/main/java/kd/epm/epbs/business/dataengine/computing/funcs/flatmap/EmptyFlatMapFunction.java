/*
 * Pass-through flat-map step that emits each input row unchanged, using the input metadata as the
 * output metadata.
 */
package kd.epm.epbs.business.dataengine.computing.funcs.flatmap;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.RowMeta;
import kd.bos.algox.RowX;
import kd.epm.epbs.business.dataengine.computing.FuncExpress;

public class EmptyFlatMapFunction extends AbsFlatMapFunction {

    public EmptyFlatMapFunction(RowMeta rowMeta, FuncExpress express, String jobName) {
        super(rowMeta, express, rowMeta, jobName);
    }

    @Override
    public List<RowX> process(RowX rowX) {
        // Exactly one output row per input row, so the row count is preserved.
        List<RowX> rows = new ArrayList<>(4);
        rows.add(rowX);
        return rows;
    }

}
