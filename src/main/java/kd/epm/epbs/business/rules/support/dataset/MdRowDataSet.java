/*
 * Presents an OLAP MDResultSet as an algo DataSet. The result rows are held as they are and
 * wrapped into MdRow2RowWrapper only as the iterator advances. The wrapper uses either a RowMeta
 * built from the result metadata or one passed in. cache stores the data in a local cache under a
 * generated id and returns that same cache on later calls. realClose drops the rows and removes
 * the cache.
 */
package kd.epm.epbs.business.rules.support.dataset;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import kd.bos.algo.Algo;
import kd.bos.algo.CacheHint;
import kd.bos.algo.CachedDataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.RowMeta;
import kd.bos.algo.RowMetaFactory;
import kd.bos.algo.dataset.AbstractDataSet;
import kd.bos.algo.dataset.InnerRowIterator;
import kd.bos.algo.env.Environment;
import kd.bos.db.DB;
import kd.epm.epbs.business.olap.bean.MDColumn;
import kd.epm.epbs.business.olap.bean.MDResultSet;
import kd.epm.epbs.business.olap.bean.MDResultSetMetaData;
import kd.epm.epbs.business.olap.bean.Row;

public class MdRowDataSet extends AbstractDataSet {

    //行在迭代时才包装为 algo 的 Row
    private Row[] rows;

    private String cacheId;

    public MdRowDataSet(MDResultSet mdResultSet) {
        super(MdRowDataSet.class.getSimpleName(), (Environment) Algo.create(MdRowDataSet.class.getName()));
        this.rows = mdResultSet.getRows();
        this.rowMeta = this.createRowMeta(mdResultSet.getMetaData());
    }

    public MdRowDataSet(MDResultSet mdResultSet, RowMeta rowMeta) {
        super(MdRowDataSet.class.getSimpleName(), (Environment) Algo.create(MdRowDataSet.class.getName()));
        this.rows = mdResultSet.getRows();
        // The wrapper reads values by field name, so this meta's field names must be names that
        // Row.getOriginalValue can resolve.
        this.rowMeta = rowMeta ;
    }

    @Override
    protected RowMeta createTargetRowMeta() {
        return this.rowMeta;
    }

    @Override
    protected InnerRowIterator createIterator() {
        // Each call starts a new iterator over the same array, so the dataset can be read more
        // than once until realClose sets rows to null.
        final Iterator<Row> iterator = Arrays.stream(rows).iterator();
        return new InnerRowIterator() {
            @Override
            protected boolean _hasNext() {
                return iterator.hasNext();
            }

            @Override
            protected kd.bos.algo.Row _next() {
                // Wrapping happens per row on demand, so only rows actually iterated are copied
                // into value arrays.
                return new MdRow2RowWrapper(MdRowDataSet.this.rowMeta, iterator.next());
            }

        };
    }

    @Override
    public void realClose() {
        this.rows = null;
        Algo.removeCacheDataSet(this.cacheId);
    }

    private RowMeta createRowMeta(MDResultSetMetaData metaData){
        List<MDColumn> metaDatas = metaData.getMetaDatas();
        int size = metaDatas.size();
        List<String> fields = new ArrayList<>(size);
        List<DataType> types = new ArrayList<>(size);
        for(MDColumn colMetaData : metaDatas){
            fields.add(colMetaData.getMdName());
            // Every column becomes StringType, numeric ones included, so typed values need the
            // constructor that takes a RowMeta.
            types.add(DataType.StringType);
        }
        return RowMetaFactory.createRowMeta(fields.toArray(new String[0]), types.toArray(new DataType[0]));
    }

    @Override
    public CachedDataSet cache() {
        if (this.cacheId != null) {
            // A cache built earlier is returned instead of building another one.
            return Algo.getCacheDataSet(this.cacheId);
        }
        CacheHint hint = CacheHint.getDefault();
        // The generated id names this dataset's cache. It is saved so that later cache calls and
        // realClose find the same entry.
        String cacheId = DB.genStringId(null);
        hint.setCacheId(cacheId);
        hint.setStorageType("local");
        this.cacheId = hint.getCacheId();
        return super.cache(hint);
    }

    public Row[] getRows() {
        return rows;
    }

}
