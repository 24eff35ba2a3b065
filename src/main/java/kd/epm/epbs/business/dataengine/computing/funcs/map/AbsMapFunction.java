/*
 * Base for row-by-row map steps of the computing engine. The engine calls the final map, which
 * passes the row and the environment map through before and then hands the result to the
 * subclass's process. The environment map is built from the expression once, in the constructor,
 * and the setter can replace it for later rows. The output layout falls back to the input layout
 * when none is given, and the input layout reported to the engine gains a string column named
 * FuncEnv.SYS_ENV_KEY when it lacks one.
 */
package kd.epm.epbs.business.dataengine.computing.funcs.map;

import java.util.Map;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algox.MapFunction;
import kd.bos.algox.RowX;
import kd.epm.epbs.business.dataengine.computing.FuncEnv;
import kd.epm.epbs.business.dataengine.computing.FuncExpress;
import kd.epm.epbs.business.dataengine.computing.IFunction;

public abstract class AbsMapFunction extends MapFunction implements IFunction {
    
    protected final RowMeta inRowMeta;
    protected final FuncExpress express;
    protected final RowMeta outRowMeta;
    protected final String jobName;
    /**
     * Not final, so setMapEnv can swap in another environment after construction.
     */
    protected Map<String, FuncEnv> mapEnv;
    
    public AbsMapFunction(RowMeta inRowMeta, FuncExpress express, RowMeta outRowMeta, String jobName) {
        this.inRowMeta = inRowMeta;
        this.express = express;
        // A null output layout means the function writes rows in the input layout.
        if (null == outRowMeta) {
            this.outRowMeta = inRowMeta;
        } else {
            this.outRowMeta = outRowMeta;
        }
        this.jobName = jobName;
        mapEnv = envToMap(express);
    }
    
    public abstract RowX process(RowX rowX);
    
    @Override
    public final RowX map(RowX rowX) {
        return process(before(rowX, mapEnv));
    }
    
    @Override
    public RowMeta getResultRowMeta() {
        return outRowMeta;
    }
    
    protected RowX buildRowX(Object value, RowX rowX) {
        return buildRowX(value, rowX, express.getAlias());
    }
    
    /**
     * Resolves against the stored inRowMeta; the extra column added by getInRowMeta sits last, so
     * indexes match either layout.
     */
    protected int getIndexBy(String name) {
        return getIndexBy(name, inRowMeta);
    }
    
    @Override
    public RowMeta getInRowMeta() {
        
        // The stored inRowMeta is left as is: a new RowMeta copies the existing fields and appends
        // the env column last, keeping every existing index. A null inRowMeta is returned as null.
        if (null != inRowMeta && inRowMeta.getFieldIndex(FuncEnv.SYS_ENV_KEY, false) < 0) {
            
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
    
    public Map<String, FuncEnv> getMapEnv() {
        return mapEnv;
    }
    
    public void setMapEnv(Map<String, FuncEnv> mapEnv) {
        this.mapEnv = mapEnv;
    }
}
