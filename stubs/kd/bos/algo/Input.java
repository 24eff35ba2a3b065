// Stand-in for the platform's algo input: a source of rows with a known layout.
package kd.bos.algo;

import java.io.Serializable;

public interface Input extends Serializable {
    RowMeta getRowMeta();
}
