// Stand-in for the platform's data set over a collection of value arrays.
package kd.bos.algo.dataset.streamsource;

import java.util.Collection;
import java.util.Iterator;

import kd.bos.algo.Algo;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.AbstractDataSet;
import kd.bos.algo.dataset.InnerRowIterator;
import kd.bos.algo.dataset.PersistedArrayRow;
import kd.bos.algo.env.Environment;

public class CollectionDataSet extends AbstractDataSet {
    private final Collection<Object[]> collection;

    public CollectionDataSet(Algo algo, Collection<Object[]> collection, RowMeta rowMeta) {
        super(algo instanceof Environment ? ((Environment) algo).getName() : "CollectionDataSet", (Environment) algo);
        this.collection = collection;
        this.rowMeta = rowMeta;
    }

    @Override
    protected InnerRowIterator createIterator() {
        Iterator<Object[]> it = collection.iterator();
        return new InnerRowIterator() {
            @Override
            protected boolean _hasNext() {
                return it.hasNext();
            }

            @Override
            protected Row _next() {
                return new PersistedArrayRow(rowMeta, it.next());
            }
        };
    }

    @Override
    protected RowMeta createTargetRowMeta() {
        return rowMeta;
    }

    @Override
    public void realClose() {
    }
}
