/*
 * Fallback filter that keeps every row, used by the factory when the filter type matches no
 * specific case.
 */
package kd.epm.epbs.business.dataengine.computing.funcs.filter;

import kd.bos.algox.RowX;

public class EmptyFilterFunction extends AbsFilterFunction {

    public EmptyFilterFunction(FilterExpress express, String jobName) {
        super(express, jobName);
    }

    @Override
    public boolean process(RowX rowX) {
        return true;
    }
}
