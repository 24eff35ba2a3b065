// Stand-in for the OLAP client API: cells to save, keyed by their members, with one value per measure.
package kd.bos.olap.common;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.olap.dataSources.OlapDataWriter;

/**
 * Save writes one row per key: the measures in the cell set's order, then the members. A measure
 * never set for a key is passed as {@link #UNSET}, so the server leaves that value as it is; a
 * measure set to null deletes the stored value.
 */
public class CellSet {
    public static final Object UNSET = new Object() {
        @Override
        public String toString() {
            return "UNSET";
        }
    };

    private final String[] dimensions;
    private final String[] measures;
    private final Map<MembersKey, Object[]> cells = new LinkedHashMap<>();

    public CellSet(String[] dimensions, String[] measures) {
        this.dimensions = dimensions.clone();
        this.measures = measures.clone();
    }

    public void set(String[] members, Object value) {
        set(members, measures[0], value);
    }

    public void set(String[] members, String measure, Object value) {
        if (members.length != dimensions.length) {
            throw new IllegalArgumentException("cell has " + members.length + " members, the cell set has "
                    + dimensions.length + " dimensions");
        }
        int idx = measureIndex(measure);
        Object[] values = cells.computeIfAbsent(new MembersKey(members), k -> {
            Object[] v = new Object[measures.length];
            java.util.Arrays.fill(v, UNSET);
            return v;
        });
        values[idx] = value;
    }

    public int getCount() {
        return cells.size();
    }

    public Iterator<kotlin.Pair<MembersKey, Object>> getMetricEntries(String measure) {
        int idx = measureIndex(measure);
        List<kotlin.Pair<MembersKey, Object>> entries = new ArrayList<>(cells.size());
        for (Map.Entry<MembersKey, Object[]> e : cells.entrySet()) {
            Object v = e.getValue()[idx];
            if (v != UNSET) {
                entries.add(new kotlin.Pair<>(e.getKey(), v));
            }
        }
        return entries.iterator();
    }

    public void Save(OlapDataWriter writer) {
        for (Map.Entry<MembersKey, Object[]> e : cells.entrySet()) {
            MembersKey key = e.getKey();
            Object[] row = new Object[measures.length + dimensions.length];
            System.arraycopy(e.getValue(), 0, row, 0, measures.length);
            for (int i = 0; i < key.getCount(); i++) {
                row[measures.length + i] = key.getKey(i);
            }
            writer.setValues(row);
        }
        writer.flush();
    }

    private int measureIndex(String measure) {
        for (int i = 0; i < measures.length; i++) {
            if (measures[i].equals(measure)) {
                return i;
            }
        }
        throw new IllegalArgumentException("measure " + measure + " is not in the cell set");
    }
}
