// Stand-in for the platform's algo output: a sink that rows of a job are written to.
package kd.bos.algo;

import java.io.Serializable;

public interface Output extends Serializable {
    RowMeta getRowMeta();
}
