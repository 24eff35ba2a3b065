/*
 * Base for row filters run by the AlgoX engine. The constructor turns the expression's environment
 * entries into a map via envToMap. test then passes each row through the before hook with that
 * map, and hands the result to the subclass's process, whose boolean decides whether the row is
 * kept.
 */
package kd.epm.epbs.business.dataengine.computing.funcs.filter;

import java.util.Map;

import kd.bos.algo.RowMeta;
import kd.bos.algox.FilterFunction;
import kd.bos.algox.RowX;
import kd.epm.epbs.business.dataengine.computing.FuncEnv;
import kd.epm.epbs.business.dataengine.computing.IFunction;
import lombok.Getter;
import lombok.Setter;

public abstract class AbsFilterFunction extends FilterFunction implements IFunction {

    protected final FilterExpress express;
    protected final String jobName;

    @Setter
    @Getter
    protected Map<String, FuncEnv> mapEnv;

    protected AbsFilterFunction(FilterExpress express, String jobName) {
        this.express = express;
        this.jobName = jobName;
        mapEnv = this.envToMap(express);
    }

    @Override
    public boolean test(RowX rowX) {

        // The row returned by before, not the original one, is what process sees.
        rowX = this.before(rowX, this.mapEnv);

        return this.process(rowX);
    }

    public abstract boolean process(RowX rowX);

    @Override
    public RowMeta getInRowMeta() {
        return null;
    }

    @Override
    public RowMeta getOutRowMeta() {
        return null;
    }
}
