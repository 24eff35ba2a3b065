// Stand-in for the platform's base of job functions: the layout of the rows it is given.
package kd.bos.algox;

import java.io.Serializable;

import kd.bos.algo.RowMeta;

public abstract class Function implements Serializable {
    private static final long serialVersionUID = 1L;
    protected RowMeta sourceRowMeta;

    public RowMeta getSourceRowMeta() {
        return sourceRowMeta;
    }

    public void setSourceRowMeta(RowMeta sourceRowMeta) {
        this.sourceRowMeta = sourceRowMeta;
    }

    /** The layout of the rows the function gives; by default that of the rows it is given. */
    public RowMeta getResultRowMeta() {
        return sourceRowMeta;
    }
}
