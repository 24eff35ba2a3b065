// Stand-in for the platform's row iterator of a custom data set: subclasses give _hasNext and
// _next; _hasNext is asked once per row (hasNext keeps its answer until next takes the row); once
// the rows run out the owning data set is closed, unless auto-close is turned off.
package kd.bos.algo.dataset;

import java.util.Iterator;
import java.util.NoSuchElementException;

import kd.bos.algo.Row;

public abstract class InnerRowIterator implements Iterator<Row> {
    private boolean autoClose = true;
    private AbstractDataSet owner;
    private Boolean has;

    protected abstract boolean _hasNext();

    protected abstract Row _next();

    public void setAutoClose(boolean autoClose) {
        this.autoClose = autoClose;
    }

    void setOwner(AbstractDataSet owner) {
        this.owner = owner;
    }

    @Override
    public boolean hasNext() {
        if (has == null) {
            has = _hasNext();
            if (!has && autoClose && owner != null) {
                owner.close();
            }
        }
        return has;
    }

    @Override
    public Row next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        has = null;
        return _next();
    }
}
