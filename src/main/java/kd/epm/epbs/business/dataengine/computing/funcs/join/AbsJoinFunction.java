/*
 * Base for the join functions passed to a join dataset. join runs the left and right rows through
 * before with the shared env map, then hands the results to the subclass's process, which returns
 * one row laid out by outRowMeta. The env map is built from the express once in the constructor
 * but read on every join call, so setMapEnv changes how later rows are prepared. getInRowMeta adds
 * the env column to the left layout when it is missing.
 */
package kd.epm.epbs.business.dataengine.computing.funcs.join;

import java.util.Map;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.JoinType;
import kd.bos.algo.RowMeta;
import kd.bos.algox.JoinFunction;
import kd.bos.algox.RowX;
import kd.epm.epbs.business.dataengine.computing.FuncEnv;
import kd.epm.epbs.business.dataengine.computing.IFunction;

public abstract class AbsJoinFunction extends JoinFunction implements IFunction {

    /**
     * Field layout of the left input; subclasses resolve left row positions against it.
     */
    protected final RowMeta     lRowMeta;
    /**
     * 右数据源
     */
    protected final RowMeta     rRowMeta;
    /**
     * 算子信息
     */
    protected final JoinExpress express;

    /**
     * 结果快照
     */
    protected final RowMeta     outRowMeta;

    /**
     * 任务
     */
    protected final String      jobName;
    /**
     * 算子类型
     */
    protected final JoinType    joinType;

    /**
     * 表达式 运行环境 系统参数
     */
    protected Map<String, FuncEnv> mapEnv;

    public AbsJoinFunction(RowMeta lRowMeta, RowMeta rRowMeta, JoinExpress express, RowMeta outRowMeta, String jobName, JoinType joinType) {
        this.lRowMeta = lRowMeta;
        this.rRowMeta = rRowMeta;
        this.express = express;
        this.outRowMeta = outRowMeta;
        this.jobName = jobName;
        mapEnv = envToMap(express);
        this.joinType = joinType;
    }

    /**
     * Final so that every subclass keeps the same before-then-process order for both sides.
     */
    public final RowX join(RowX rl, RowX rr) {
        return this.process(before(rl, mapEnv), before(rr, mapEnv));
    }

    public abstract RowX process(RowX rl, RowX rr);

    public RowMeta getResultRowMeta() {
        return outRowMeta;
    }

    @Override
    public RowMeta getInRowMeta() {
        //附加FuncEnv
        if (null != lRowMeta) {
            // When the left meta lacks the env key, a new RowMeta is returned with the old fields
            // copied in order and a string field for FuncEnv.SYS_ENV_KEY appended last. For
            // example, three fields become four, with the env field at index 3. lRowMeta itself is
            // left unchanged.
            if (lRowMeta.getFieldIndex(FuncEnv.SYS_ENV_KEY, false) < 0) {
                //原字段拷贝
                Field[] oldFields = lRowMeta.getFields();
                Field[] fields = new Field[oldFields.length + 1];
                System.arraycopy(oldFields, 0, fields, 0, oldFields.length);
                fields[oldFields.length] = new Field(FuncEnv.SYS_ENV_KEY, DataType.StringType, true);
                return new RowMeta(fields);
            }
        }
        return lRowMeta;
    }

    public RowMeta getlRowMeta() {
        return lRowMeta;
    }

    public RowMeta getrRowMeta() {
        return rRowMeta;
    }

    public JoinExpress getExpress() {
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

    public JoinType getJoinType() {
        return joinType;
    }
}
