/*
 * Hands out consecutive sub-lists of at most pageSize elements; a list of 5 with size 2 gives
 * [0,2), [2,4) and [4,5), and a null list gives none.
 */
package kd.epm.epbs.common.database;

import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * Walks a list in pages (sub-lists) of a fixed size.
 */
public class PageIterator<T> implements Iterator<List<T>> {

    private final List<T> list;

    private final int pageSize;

    private int index;

    public PageIterator(List<T> list, int pageSize) {
        this.list = list;
        this.pageSize = pageSize;
    }

    @Override
    public boolean hasNext() {
        return list != null && index < list.size();
    }

    @Override
    public List<T> next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        int end = Math.min(index + pageSize, list.size());
        // Each page is a view of the list, not a copy.
        List<T> page = list.subList(index, end);
        index = end;
        return page;
    }
}
