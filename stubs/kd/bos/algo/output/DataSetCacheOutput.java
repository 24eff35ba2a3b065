// Stand-in for the platform's cache output: a job caches its rows under this output's id, and
// Algo.getCacheDataSet(id) reads them.
package kd.bos.algo.output;

import java.util.UUID;

import kd.bos.algo.Output;
import kd.bos.algo.RowMeta;

public class DataSetCacheOutput implements Output {
    private static final long serialVersionUID = 1L;
    private final String id = "cache-" + UUID.randomUUID();
    private final RowMeta rowMeta;

    public DataSetCacheOutput(RowMeta rowMeta) {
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
