// Stand-in for the platform's base of custom data sets: the subclass gives the rows through
// createIterator and the layout through createTargetRowMeta (or the rowMeta field); copy keeps the
// rest of the rows in memory, and join and distinct run in H2 over a temporary table of the rows.
package kd.bos.algo.dataset;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import host.db.SqlDataSet;
import kd.bos.algo.CacheHint;
import kd.bos.algo.CachedDataSet;
import kd.bos.algo.DataSet;
import kd.bos.algo.JoinDataSet;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.env.Environment;

public abstract class AbstractDataSet implements DataSet {
    protected final String name;
    protected final Environment env;
    protected RowMeta rowMeta;
    private Iterator<Row> rows;
    private boolean closed;
    private boolean buffered;

    public AbstractDataSet(String name, Environment env) {
        this.name = name;
        this.env = env;
    }

    protected abstract InnerRowIterator createIterator();

    protected abstract RowMeta createTargetRowMeta();

    public abstract void realClose();

    public String getName() {
        return name;
    }

    @Override
    public RowMeta getRowMeta() {
        if (rowMeta == null) {
            rowMeta = createTargetRowMeta();
        }
        return rowMeta;
    }

    private Iterator<Row> rows() {
        if (rows == null) {
            InnerRowIterator it = createIterator();
            it.setOwner(this);
            rows = it;
        }
        return rows;
    }

    @Override
    public boolean hasNext() {
        return (!closed || buffered) && rows().hasNext();
    }

    @Override
    public Row next() {
        return rows().next();
    }

    @Override
    public boolean isEmpty() {
        return !hasNext();
    }

    /** Reads the rest of the rows; this data set then gives them again from memory. */
    private List<Row> remaining() {
        List<Row> list = new ArrayList<>();
        while (hasNext()) {
            list.add(next());
        }
        rows = list.iterator();
        buffered = true;
        return new ArrayList<>(list);
    }

    @Override
    public DataSet copy() {
        return SqlDataSet.fromRows(getRowMeta(), rowValues(remaining()));
    }

    @Override
    public DataSet distinct() {
        return copy().distinct();
    }

    @Override
    public JoinDataSet join(DataSet other, JoinType type) {
        return copy().join(other, type);
    }

    public CachedDataSet cache() {
        return cache(CacheHint.getDefault());
    }

    public CachedDataSet cache(CacheHint hint) {
        return new CachedDataSet(hint.getCacheId(), getRowMeta(), rowValues(remaining()));
    }

    private List<Object[]> rowValues(List<Row> list) {
        int size = getRowMeta().getFieldCount();
        List<Object[]> values = new ArrayList<>(list.size());
        for (Row row : list) {
            Object[] v = new Object[size];
            for (int i = 0; i < size; i++) {
                v[i] = row.get(i);
            }
            values.add(v);
        }
        return values;
    }

    @Override
    public void close() {
        if (!closed) {
            closed = true;
            realClose();
        }
    }
}
