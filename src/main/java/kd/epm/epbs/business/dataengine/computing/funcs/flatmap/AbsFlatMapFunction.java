/*
 * Base for AlgoX flat-map steps that turn one input row into zero or more output rows. flatMap
 * runs each row through the before hook with the env map built from the expression at
 * construction. It hands the result to the subclass's process and collects every returned row in
 * order. Input and output row metadata are fixed at construction, with the output defaulting to
 * the input, and subclasses resolve field positions against the input metadata through getIndexBy.
 */
package kd.epm.epbs.business.dataengine.computing.funcs.flatmap;

import java.util.List;
import java.util.Map;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.FlatMapFunction;
import kd.bos.algox.RowX;
import kd.epm.epbs.business.dataengine.computing.FuncEnv;
import kd.epm.epbs.business.dataengine.computing.FuncExpress;
import kd.epm.epbs.business.dataengine.computing.IFunction;
import lombok.Getter;
import lombok.Setter;

public abstract class AbsFlatMapFunction extends FlatMapFunction implements IFunction {

    protected final RowMeta inRowMeta;
    protected final FuncExpress express;
    protected final RowMeta outRowMeta;
    protected final String jobName;

    @Setter
    @Getter
    protected Map<String, FuncEnv> mapEnv;


    public AbsFlatMapFunction(RowMeta inRowMeta,
                              FuncExpress express,
                              RowMeta outRowMeta,
                              String jobName) {

        this.inRowMeta = inRowMeta;
        this.express = express;

        // A null output meta means the step keeps the input shape.
        if (null == outRowMeta)
            this.outRowMeta = inRowMeta;
        else
            this.outRowMeta = outRowMeta;

        this.jobName = jobName;

        mapEnv = this.envToMap(express);
    }


    public abstract List<RowX> process(RowX rowX);

    @Override
    public void flatMap(RowX rowX, Collector collector) {

        rowX = this.before(rowX, this.mapEnv);

        List<RowX> rows = this.process(rowX);

        // A null or empty result drops the input row; nothing is collected for it.
        if (null != rows && !rows.isEmpty()) {
            for (RowX row : rows)
                collector.collect(row);
        }
    }

    @Override
    public RowMeta getResultRowMeta() {
        return outRowMeta;
    }

    protected int getIndexBy(String name) {
        return getIndexBy(name, inRowMeta);
    }

    @Override
    public RowMeta getInRowMeta() {

        // append the system env field when the input meta lacks it
        if (null != inRowMeta && inRowMeta.getFieldIndex(FuncEnv.SYS_ENV_KEY, false) < 0) {

            // The copy keeps the original field order and adds the string field at the end, e.g.
            // three input fields yield a four-field meta; the stored inRowMeta is returned
            // untouched only when it already has the field.
            Field[] oldFields = inRowMeta.getFields();
            Field[] fields = new Field[oldFields.length + 1];
            System.arraycopy(oldFields, 0, fields, 0, oldFields.length);
            fields[oldFields.length] = new Field(FuncEnv.SYS_ENV_KEY, DataType.StringType, true);

            return new RowMeta(fields);
        }

        return inRowMeta;
    }

    public FuncExpress getExpress() {
        return express;
    }

    @Override
    public RowMeta getOutRowMeta() {

        return outRowMeta;
    }

    public String getJobName() {
        return jobName;
    }

}
