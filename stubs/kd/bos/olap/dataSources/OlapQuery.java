// Part of the OLAP server stand-in: select commands, a parent member giving the sum of its descendants' cells.
package kd.bos.olap.dataSources;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.exception.KDException;
import kd.bos.olap.dataSources.OlapServer.Cell;
import kd.bos.olap.dataSources.OlapServer.Cube;
import kd.bos.olap.dataSources.OlapServer.Dim;
import kd.bos.olap.metadata.MemberStorageTypes;

/**
 * A selected dimension gives one row per member: its filter's members, or without a filter every
 * member holding a value (with excludeNull) or every member (without). A dimension that is filtered
 * but not selected keeps the cells under its filter's members; one neither filtered nor selected
 * adds up all its cells. excludeDynamicCalcResult keeps stored cells only: no parent sums and no
 * dynamically calculated members.
 */
final class OlapQuery {
    private static final int MAX_ROWS = 1000000;

    private OlapQuery() {
    }

    /** The running value of one output cell. */
    static final class Agg {
        BigDecimal sum;
        Object single;
        int count;

        void add(Object value, int factor) {
            count++;
            single = factor == 1 ? value : null;
            BigDecimal n = OlapServer.number(value);
            if (n != null) {
                sum = (sum == null ? BigDecimal.ZERO : sum).add(factor == 1 ? n : n.multiply(BigDecimal.valueOf(factor)));
            }
        }

        Object value() {
            if (count == 1 && single != null) {
                return single;
            }
            return sum != null ? sum : single;
        }
    }

    private static final class Option {
        final String member;
        final int factor;

        Option(String member, int factor) {
            this.member = member;
            this.factor = factor;
        }
    }

    static List<Object[]> select(Cube cube, SelectCommandInfo info) {
        List<String> dims = info.getDimensions();
        List<String> measures = info.getMeasures();
        if (measures.isEmpty()) {
            throw new KDException("a select needs at least one measure");
        }
        for (String d : dims) {
            OlapServer.requireDim(cube, d);
        }
        for (String m : measures) {
            OlapServer.requireMeasure(cube, m);
        }
        Map<String, Set<String>> filters = filters(cube, info.getFilter());
        boolean storedOnly = info.getExcludeDynamicCalcResult();

        Map<List<String>, Agg[]> result = new LinkedHashMap<>();
        for (Cell cell : OlapServer.loadCells(cube.name)) {
            int mi = measures.indexOf(cell.measure);
            if (mi < 0) {
                continue;
            }
            int factor = 1;
            for (String d : cube.dims) {
                if (!dims.contains(d) && filters.containsKey(d)) {
                    Integer f = coverAny(cube.dimMap.get(d), cell.key.get(d), filters.get(d));
                    if (f == null) {
                        factor = 0;
                        break;
                    }
                    factor *= f;
                } else if (!dims.contains(d) && storedOnly && isDynamic(cube.dimMap.get(d), cell.key.get(d))) {
                    factor = 0;
                    break;
                }
            }
            if (factor == 0) {
                continue;
            }
            List<List<Option>> options = new ArrayList<>(dims.size());
            for (String d : dims) {
                List<Option> opts = options(cube.dimMap.get(d), cell.key.get(d), filters.get(d), storedOnly);
                if (opts.isEmpty()) {
                    break;
                }
                options.add(opts);
            }
            if (options.size() < dims.size()) {
                continue;
            }
            addProduct(result, options, 0, new String[dims.size()], factor, measures.size(), mi, cell.value);
        }

        List<Object[]> rows = new ArrayList<>();
        int top = info.getTop() > 0 ? info.getTop() : MAX_ROWS;
        if (info.getExcludeNull()) {
            for (Map.Entry<List<String>, Agg[]> e : result.entrySet()) {
                Object[] row = row(e.getKey(), e.getValue(), measures.size());
                if (keep(row, measures.size(), true, info.getExcludeNullOrDefault())) {
                    rows.add(row);
                    if (rows.size() >= top) {
                        break;
                    }
                }
            }
            return rows;
        }
        List<List<String>> axes = new ArrayList<>(dims.size());
        for (String d : dims) {
            Dim dim = cube.dimMap.get(d);
            List<String> members = new ArrayList<>();
            for (String m : filters.containsKey(d) ? filters.get(d) : dim.members.keySet()) {
                if (!storedOnly || !isDynamic(dim, m) && !dim.parents.contains(m)) {
                    members.add(m);
                }
            }
            axes.add(members);
        }
        int[] idx = new int[dims.size()];
        for (List<String> axis : axes) {
            if (axis.isEmpty()) {
                return rows;
            }
        }
        while (true) {
            List<String> key = new ArrayList<>(dims.size());
            for (int i = 0; i < idx.length; i++) {
                key.add(axes.get(i).get(idx[i]));
            }
            Object[] row = row(key, result.get(key), measures.size());
            if (keep(row, measures.size(), false, info.getExcludeNullOrDefault())) {
                if (rows.size() >= top) {
                    if (info.getTop() > 0) {
                        return rows;
                    }
                    throw new KDException("the select gives more than " + MAX_ROWS + " rows; set a top or exclude null cells");
                }
                rows.add(row);
            }
            int i = idx.length - 1;
            while (i >= 0 && ++idx[i] == axes.get(i).size()) {
                idx[i] = 0;
                i--;
            }
            if (i < 0) {
                return rows;
            }
        }
    }

    /** The members of the filters on each dimension; several filters on one dimension add up. */
    static Map<String, Set<String>> filters(Cube cube, List<DimensionFilterItem> items) {
        Map<String, Set<String>> filters = new LinkedHashMap<>();
        if (items != null) {
            for (DimensionFilterItem item : items) {
                OlapServer.requireDim(cube, item.getName());
                filters.computeIfAbsent(item.getName(), k -> new LinkedHashSet<>())
                        .addAll(item.getValues() == null ? new ArrayList<>() : item.getValues());
            }
        }
        return filters;
    }

    /** The factor of the nearest of the members (the member itself or an ancestor) covering cellMember. */
    static Integer coverAny(Dim dim, String cellMember, Set<String> members) {
        int factor = 1;
        String m = cellMember;
        for (int depth = 0; m != null && depth < 1000; depth++) {
            if (members.contains(m)) {
                return factor;
            }
            OlapServer.Member member = dim.members.get(m);
            if (member == null) {
                return null;
            }
            factor *= member.factor;
            m = member.parent;
        }
        return null;
    }

    static boolean isDynamic(Dim dim, String member) {
        OlapServer.Member m = dim.members.get(member);
        return m != null && MemberStorageTypes.DynamicCalc.getCode().equals(m.storageType);
    }

    private static List<Option> options(Dim dim, String cellMember, Set<String> filter, boolean storedOnly) {
        List<Option> opts = new ArrayList<>();
        if (storedOnly) {
            if (!isDynamic(dim, cellMember) && (filter == null || filter.contains(cellMember))) {
                opts.add(new Option(cellMember, 1));
            }
            return opts;
        }
        int factor = 1;
        String m = cellMember;
        for (int depth = 0; m != null && depth < 1000 && factor != 0; depth++) {
            if (filter == null || filter.contains(m)) {
                opts.add(new Option(m, factor));
            }
            OlapServer.Member member = dim.members.get(m);
            if (member == null) {
                break;
            }
            factor *= member.factor;
            m = member.parent;
        }
        return opts;
    }

    private static void addProduct(Map<List<String>, Agg[]> result, List<List<Option>> options, int level, String[] key,
                                   int factor, int measureCount, int measure, Object value) {
        if (level == options.size()) {
            Agg[] aggs = result.computeIfAbsent(new ArrayList<>(Arrays.asList(key)), k -> new Agg[measureCount]);
            if (aggs[measure] == null) {
                aggs[measure] = new Agg();
            }
            aggs[measure].add(value, factor);
            return;
        }
        for (Option o : options.get(level)) {
            key[level] = o.member;
            addProduct(result, options, level + 1, key, factor * o.factor, measureCount, measure, value);
        }
    }

    private static Object[] row(List<String> key, Agg[] aggs, int measureCount) {
        Object[] row = new Object[measureCount + key.size()];
        for (int i = 0; i < measureCount; i++) {
            row[i] = aggs == null || aggs[i] == null ? null : aggs[i].value();
        }
        for (int i = 0; i < key.size(); i++) {
            row[measureCount + i] = key.get(i);
        }
        return row;
    }

    private static boolean keep(Object[] row, int measureCount, boolean excludeNull, boolean excludeNullOrDefault) {
        if (!excludeNull && !excludeNullOrDefault) {
            return true;
        }
        for (int i = 0; i < measureCount; i++) {
            Object v = row[i];
            if (v == null) {
                continue;
            }
            BigDecimal n = OlapServer.number(v);
            if (!excludeNullOrDefault || (n != null ? n.signum() != 0 : !v.toString().isEmpty())) {
                return true;
            }
        }
        return false;
    }
}
