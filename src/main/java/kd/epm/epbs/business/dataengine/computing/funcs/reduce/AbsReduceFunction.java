/*
 * Base class for group reducers: reduce feeds each group's rows through the overridable before
 * hook and then the subclass's process, and collects the single row that process returns. The
 * output layout falls back to the input layout when none is given. The environment map is built
 * from the expression once at construction and can be swapped through setMapEnv. getInRowMeta
 * reports the input layout with the system environment field appended when it is missing.
 */
package kd.epm.epbs.business.dataengine.computing.funcs.reduce;

import java.util.Map;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;
import kd.epm.epbs.business.dataengine.computing.FuncEnv;
import kd.epm.epbs.business.dataengine.computing.IFunction;

public abstract class AbsReduceFunction extends GroupReduceFunction implements IFunction {

    protected final RowMeta inRowMeta;
    protected final ReduceExpress express;
    protected final  RowMeta outRowMeta;
    protected final String jobName;
    /**
     * Not final, so setMapEnv can replace the map that subclasses read through getMapEnv.
     */
    protected Map<String, FuncEnv> mapEnv;

    public AbsReduceFunction(RowMeta inRowMeta, ReduceExpress express, RowMeta outRowMeta, String jobName) {
        this.inRowMeta = inRowMeta;
        this.express = express;
        if(null==outRowMeta){
            this.outRowMeta = inRowMeta;
        }else {
            this.outRowMeta = outRowMeta;
        }
        this.jobName = jobName;

        mapEnv = envToMap(express);
    }

    public abstract RowX process(Iterable<RowX> iterable);

    /**
     * Final, so subclasses change behaviour only through before and process; whatever process
     * returns, null included, goes to the collector as is.
     */
    public final void reduce(Iterable<RowX> iterable, Collector collector) {
        RowX rowX = this.process(this.before( iterable ));
        collector.collect(rowX);
    }

    public RowMeta getResultRowMeta() {
        return outRowMeta;
    }

    public Iterable<RowX> before(Iterable<RowX> it){
        return it;
    }

    protected int getIndexBy(String name){
        return getIndexBy(name, inRowMeta);
    }

    @Override
    public RowMeta getInRowMeta() {
        // When SYS_ENV_KEY is absent a new RowMeta is returned with it appended as a last string
        // field, so [a, b] becomes [a, b, SYS_ENV_KEY]; inRowMeta itself is left unchanged, and a
        // null inRowMeta is returned as null.
        if (null != inRowMeta && inRowMeta.getFieldIndex(FuncEnv.SYS_ENV_KEY, false) < 0) {
            Field[] oldFields = inRowMeta.getFields();
            Field[] fields = new Field[oldFields.length + 1];
            System.arraycopy(oldFields, 0, fields, 0, oldFields.length);
            fields[oldFields.length] = new Field(FuncEnv.SYS_ENV_KEY, DataType.StringType, true);
            return new RowMeta(fields);
        }
        return inRowMeta;
    }

    public ReduceExpress getExpress() {
        return express;
    }

    @Override
    public RowMeta getOutRowMeta() {
        return outRowMeta;
    }

    public String getJobName() {
        return jobName;
    }

    public Map<String, FuncEnv> getMapEnv() {
        return mapEnv;
    }

    public void setMapEnv(Map<String, FuncEnv> mapEnv) {
        this.mapEnv = mapEnv;
    }
}
