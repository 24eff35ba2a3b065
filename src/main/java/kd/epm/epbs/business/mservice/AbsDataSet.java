package kd.epm.epbs.business.mservice;

import kd.bos.algo.dataset.AbstractDataSet;
import kd.bos.algo.env.Environment;

/**
 * Base of the module's own data sets; subclasses give the rows and their layout.
 */
public abstract class AbsDataSet extends AbstractDataSet {

    public AbsDataSet(String name, Environment env) {
        super(name, env);
    }
}
