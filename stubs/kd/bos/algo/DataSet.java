// Stand-in for the platform's data set: a forward-only row source. The stand-in's data sets are
// queries over the one H2 database (host.db.SqlDataSet).
package kd.bos.algo;

import java.util.Iterator;

public interface DataSet extends Iterable<Row>, Iterator<Row>, AutoCloseable {
    RowMeta getRowMeta();

    @Override
    boolean hasNext();

    @Override
    Row next();

    @Override
    void close();

    @Override
    default Iterator<Row> iterator() {
        return this;
    }

    boolean isEmpty();

    DataSet copy();

    DataSet distinct();

    /** Joins another data set; the join's on, select and finish give the result. */
    JoinDataSet join(DataSet other, JoinType type);
}
