// Stand-in for the OLAP client API: reads the rows of a select, measures first, then members.
package kd.bos.olap.dataSources;

import java.util.List;

public class OlapDataReader implements AutoCloseable {
    private final int fieldCount;
    private final List<Object[]> rows;
    private int index = -1;

    OlapDataReader(int fieldCount, List<Object[]> rows) {
        this.fieldCount = fieldCount;
        this.rows = rows;
    }

    public boolean next() {
        if (index + 1 < rows.size()) {
            index++;
            return true;
        }
        index = rows.size();
        return false;
    }

    public int getFieldCount() {
        return fieldCount;
    }

    public void getValues(Object[] values) {
        Object[] row = rows.get(index);
        System.arraycopy(row, 0, values, 0, Math.min(values.length, row.length));
    }

    @Override
    public void close() {
        index = rows.size();
    }
}
