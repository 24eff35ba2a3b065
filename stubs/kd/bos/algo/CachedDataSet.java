// Stand-in for the platform's cached data set: rows kept in process under a cache id, read by
// position; Algo.getCacheDataSet finds it by the id until it is closed.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import host.db.SqlDataSet;

public class CachedDataSet {
    private final String cacheId;
    private final RowMeta rowMeta;
    private final List<Object[]> rows;

    public CachedDataSet(String cacheId, RowMeta rowMeta, List<Object[]> rows) {
        this.cacheId = cacheId == null ? UUID.randomUUID().toString() : cacheId;
        this.rowMeta = rowMeta;
        this.rows = rows;
        Algo.putCacheDataSet(this);
    }

    public String getCacheId() {
        return cacheId;
    }

    public RowMeta getRowMeta() {
        return rowMeta;
    }

    public int getRowCount() {
        return rows.size();
    }

    public List<Row> getList(int start, int count) {
        List<Row> list = new ArrayList<>();
        for (int i = Math.max(start, 0); i < rows.size() && i < start + count; i++) {
            list.add(new SqlDataSet.ArrayRow(rowMeta, rows.get(i)));
        }
        return list;
    }

    public void close() {
        Algo.removeCacheDataSet(cacheId);
    }
}
