/*
 * Presents a collection of RdRow as an algo DataSet. The rows are copied into an array and wrapped
 * into RdRow2RowWrapper only as the iterator advances. Unlike the OLAP variant, cache builds a new
 * local cache on every call and remembers every id, so realClose can remove all of them.
 */
package kd.epm.epbs.business.rules.support.dataset;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import kd.bos.algo.Algo;
import kd.bos.algo.CacheHint;
import kd.bos.algo.CachedDataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.AbstractDataSet;
import kd.bos.algo.dataset.InnerRowIterator;
import kd.bos.algo.env.Environment;
import kd.bos.db.DB;
import kd.epm.epbs.business.relation.model.RdRow;

public class RdRowDataSet extends AbstractDataSet {

    //行在迭代时才包装为 algo 的 Row
    private RdRow[] rows;

    private String cacheId;

    private final List<String> earlierCacheIds = new ArrayList<>();

    public RdRowDataSet(Collection<RdRow> rdRows, RowMeta rowMeta) {
        super(RdRowDataSet.class.getSimpleName(), (Environment) Algo.create(RdRowDataSet.class.getName()));
        // A null collection gives an empty dataset. The copy into an array also fixes the row
        // order at construction time.
        this.rows = (rdRows == null) ? new RdRow[0] : rdRows.toArray(new RdRow[0]);
        this.rowMeta = rowMeta;
    }

    @Override
    protected InnerRowIterator createIterator() {

        // A new iterator over the same array is made on each call, so repeated reads see the same
        // rows until realClose.
        final Iterator<RdRow> iterator = Arrays.stream(rows).iterator();
        return new InnerRowIterator() {

            @Override
            public boolean _hasNext() {
                return iterator.hasNext();
            }


            @Override
            public Row _next() {
                return new RdRow2RowWrapper(rowMeta, iterator.next());
            }

            @Override
            public void remove() {
                iterator.remove();
            }
        };
    }

    @Override
    protected RowMeta createTargetRowMeta() {
        return this.rowMeta;
    }

    @Override
    public void realClose() {
        this.rows = null;
        Algo.removeCacheDataSet(this.cacheId);
        for (String earlierId : earlierCacheIds) {
            Algo.removeCacheDataSet(earlierId);
        }
        // Clearing the list stops a second realClose from removing the earlier ids again.
        earlierCacheIds.clear();
    }

    @Override
    public CachedDataSet cache() {
        // Each call builds a new local cache under a fresh id. cacheId holds the latest id, and
        // realClose removes it and every earlier one.
        CacheHint hint = CacheHint.getDefault();
        hint.setCacheId(DB.genStringId(null));
        hint.setStorageType("local");
        if (cacheId != null) {
            earlierCacheIds.add(cacheId);
        }
        cacheId = hint.getCacheId();
        return super.cache(hint);
    }

    public RdRow[] getRows() {
        return rows;
    }

}
