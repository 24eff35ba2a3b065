package kd.epm.epbs.business.mservice;

import java.util.List;
import java.util.Map;

/**
 * One batch of a streamed multidimensional query: the rows, keyed by dimension and measure, and
 * whether more batches follow.
 */
public class MDDStreamData {

    private List<Map<String, Object>> rows;

    private boolean hasNext;

    public MDDStreamData() {
    }

    public MDDStreamData(List<Map<String, Object>> rows, boolean hasNext) {
        this.rows = rows;
        this.hasNext = hasNext;
    }

    public List<Map<String, Object>> getRows() {
        return rows;
    }

    public boolean hasNext() {
        return hasNext;
    }
}
