// Stand-in for the platform's data set output: a job keeps its rows under this output's id, and
// JobSession.readDataSet(id) reads them back.
package kd.bos.algo.output;

import java.util.UUID;

import kd.bos.algo.Output;
import kd.bos.algo.RowMeta;

public class DataSetOutput implements Output {
    private static final long serialVersionUID = 1L;
    private final String id = "ds-" + UUID.randomUUID();
    private final RowMeta rowMeta;

    public DataSetOutput(RowMeta rowMeta) {
        this.rowMeta = rowMeta;
    }

    public String getId() {
        return id;
    }

    @Override
    public RowMeta getRowMeta() {
        return rowMeta;
    }
}
