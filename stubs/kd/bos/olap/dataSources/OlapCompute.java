// Part of the OLAP server stand-in: computing commands, each assignment "left = expression" evaluated over the cells of its scope.
package kd.bos.olap.dataSources;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import kd.bos.exception.KDException;
import kd.bos.olap.dataSources.OlapServer.Cell;
import kd.bos.olap.dataSources.OlapServer.Cube;
import kd.bos.olap.dataSources.OlapServer.Dim;

/**
 * The left side names the target cells by Dim@Member pairs ("Measures@X" names the measure,
 * otherwise the main measure, otherwise the cube's first). The other dimensions are free: the
 * assignment runs for every combination of their members that the cube's data gives inside the
 * scope (the filters), taken from the cells already stored at the target and from the cells the
 * expression reads; an assignment of a constant with every free dimension filtered runs for every
 * combination of the filters. A reference v('Dim@M,...') reads the cell at the target's members
 * with the given ones put in, a parent member giving the sum of its descendants. A null result
 * deletes the cell. Assignments run in order, each one seeing the cells the earlier ones wrote.
 */
final class OlapCompute {
    private static final String MEASURES = "Measures";

    private OlapCompute() {
    }

    /** A parsed Dim@Member list. */
    private static final class Spec {
        final Map<String, String> members = new LinkedHashMap<>();
        String measure;
    }

    static void compute(Cube cube, ComputingCommandInfo cmd, String traceId) {
        Map<String, Set<String>> filters = OlapQuery.filters(cube, cmd.getFilter());
        long tx = OlapServer.newTransaction(cube.name, traceId, cmd.toString());
        for (IExpressionItem expressionItem : cmd.getExpressionItems()) {
            AbstractLambdaExpressionItem item = (AbstractLambdaExpressionItem) expressionItem;
            assign(cube, cmd, filters, item, tx);
        }
    }

    private static void assign(Cube cube, ComputingCommandInfo cmd, Map<String, Set<String>> filters,
                               AbstractLambdaExpressionItem item, long tx) {
        Spec left = spec(cube, stripCall(item.getExpressLeft()));
        String measure = left.measure;
        if (measure == null) {
            measure = cmd.getMainMeaName() != null && cube.measures.contains(cmd.getMainMeaName())
                    ? cmd.getMainMeaName() : cube.measures.isEmpty() ? null : cube.measures.get(0);
        }
        if (measure == null) {
            throw new KDException("cube " + cube.name + " has no measure to compute");
        }
        OlapServer.requireMeasure(cube, measure);
        FelExpression expression = FelExpression.parse(item.getExpression());
        List<String> free = new ArrayList<>(cube.dims);
        free.removeAll(left.members.keySet());

        Map<String, List<Cell>> cellsByCube = new HashMap<>();
        Map<String, Cube> cubes = new HashMap<>();
        cubes.put(cube.name, cube);
        cellsByCube.put(cube.name, OlapServer.loadCells(cube.name));

        Set<List<String>> points = new LinkedHashSet<>();
        for (Cell cell : cellsByCube.get(cube.name)) {
            if (cell.measure.equals(measure) && matches(cell, left.members) && inScope(cube, cell, free, filters)) {
                List<String> p = new ArrayList<>(free.size());
                for (String d : free) {
                    p.add(cell.key.get(d));
                }
                points.add(p);
            }
        }
        for (FelExpression.Ref ref : expression.getRefs()) {
            Cube rc = cubes.computeIfAbsent(ref.cube == null ? cube.name : ref.cube, OlapServer::requireCube);
            List<Cell> rcells = cellsByCube.computeIfAbsent(rc.name, OlapServer::loadCells);
            Spec rs = spec(rc, ref.spec);
            String rm = rs.measure != null ? rs.measure : measure;
            boolean usable = true;
            for (String d : free) {
                usable &= rs.members.containsKey(d) ? filters.containsKey(d) : rc.dimMap.containsKey(d);
            }
            if (!usable) {
                continue;
            }
            for (Cell cell : rcells) {
                if (!cell.measure.equals(rm) || !covered(rc, cell, rs.members) || !covered(rc, cell, without(left.members, rs.members))) {
                    continue;
                }
                List<String> freeFromCell = new ArrayList<>();
                for (String d : free) {
                    if (!rs.members.containsKey(d)) {
                        freeFromCell.add(d);
                    }
                }
                if (!inScope(cube, cell, freeFromCell, filters)) {
                    continue;
                }
                addPoints(points, free, filters, rs.members, cell, new ArrayList<>(), 0);
            }
        }
        if (expression.getRefs().isEmpty() && !expression.isNullLiteral() && filters.keySet().containsAll(free)) {
            addPoints(points, free, filters, new HashMap<>(), null, new ArrayList<>(), 0);
        }

        Map<String, Map<String, Object>> index = new HashMap<>();
        Map<String, Object> values = new LinkedHashMap<>();
        for (List<String> p : points) {
            Map<String, String> target = new TreeMap<>(left.members);
            for (int i = 0; i < free.size(); i++) {
                target.put(free.get(i), p.get(i));
            }
            if (skipTarget(cube, target)) {
                continue;
            }
            String keyText = OlapServer.fullKey(cube, target, true);
            String fmeasure = measure;
            BigDecimal value = expression.eval(ref -> {
                Cube rc = cubes.get(ref.cube == null ? cube.name : ref.cube);
                Spec rs = spec(rc, ref.spec);
                Map<String, String> key = new TreeMap<>(target);
                key.putAll(rs.members);
                return valueAt(rc, cellsByCube.get(rc.name), index, key, rs.measure != null ? rs.measure : fmeasure);
            });
            values.put(keyText, value);
        }
        for (Map.Entry<String, Object> e : values.entrySet()) {
            OlapServer.writeCell(cube.name, e.getKey(), measure, e.getValue(), tx);
        }
    }

    /** A dynamically calculated member holds no data, so no value is written to it. */
    private static boolean skipTarget(Cube cube, Map<String, String> target) {
        for (Map.Entry<String, String> e : target.entrySet()) {
            if (OlapQuery.isDynamic(OlapServer.requireDim(cube, e.getKey()), e.getValue())) {
                return true;
            }
        }
        return false;
    }

    private static void addPoints(Set<List<String>> points, List<String> free, Map<String, Set<String>> filters,
                                  Map<String, String> fixedByRef, Cell cell, List<String> p, int level) {
        if (level == free.size()) {
            points.add(new ArrayList<>(p));
            return;
        }
        String d = free.get(level);
        if (cell != null && !fixedByRef.containsKey(d)) {
            p.add(cell.key.get(d));
            addPoints(points, free, filters, fixedByRef, cell, p, level + 1);
            p.remove(p.size() - 1);
            return;
        }
        for (String m : filters.get(d)) {
            p.add(m);
            addPoints(points, free, filters, fixedByRef, cell, p, level + 1);
            p.remove(p.size() - 1);
        }
    }

    /** The value at a key: the cell itself when every member is a leaf, else the weighted sum of the cells under it. */
    private static BigDecimal valueAt(Cube cube, List<Cell> cells, Map<String, Map<String, Object>> index,
                                      Map<String, String> key, String measure) {
        if (!cube.measures.contains(measure)) {
            return null;
        }
        Map<String, String> own = new TreeMap<>();
        boolean leaves = true;
        for (String d : cube.dims) {
            Dim dim = cube.dimMap.get(d);
            String m = key.get(d);
            if (m == null || !dim.members.containsKey(m) || dim.parents.contains(m)) {
                leaves = false;
            }
            if (m != null) {
                own.put(d, m);
            }
        }
        if (leaves) {
            Map<String, Object> byKey = index.computeIfAbsent(cube.name + '\u0001' + measure, k -> {
                Map<String, Object> map = new HashMap<>();
                for (Cell c : cells) {
                    if (c.measure.equals(measure)) {
                        map.put(c.keyText, c.value);
                    }
                }
                return map;
            });
            return OlapServer.number(byKey.get(OlapServer.keyText(own)));
        }
        BigDecimal sum = null;
        for (Cell c : cells) {
            if (!c.measure.equals(measure)) {
                continue;
            }
            int factor = 1;
            for (Map.Entry<String, String> e : own.entrySet()) {
                Integer f = OlapServer.cover(cube.dimMap.get(e.getKey()), c.key.get(e.getKey()), e.getValue());
                if (f == null) {
                    factor = 0;
                    break;
                }
                factor *= f;
            }
            BigDecimal n = OlapServer.number(c.value);
            if (factor != 0 && n != null) {
                sum = (sum == null ? BigDecimal.ZERO : sum).add(n.multiply(BigDecimal.valueOf(factor)));
            }
        }
        return sum;
    }

    private static Spec spec(Cube cube, String text) {
        Spec spec = new Spec();
        for (String part : text.split(",")) {
            String p = part.trim();
            if (p.isEmpty()) {
                continue;
            }
            String[] dimAndMember = p.split("@", 2);
            if (dimAndMember.length == 1) {
                OlapServer.requireMeasure(cube, p);
                spec.measure = p;
            } else if (MEASURES.equals(dimAndMember[0]) && !cube.dimMap.containsKey(MEASURES)) {
                OlapServer.requireMeasure(cube, dimAndMember[1]);
                spec.measure = dimAndMember[1];
            } else {
                OlapServer.requireDim(cube, dimAndMember[0]);
                spec.members.put(dimAndMember[0], dimAndMember[1]);
            }
        }
        return spec;
    }

    /** The left side may come as the text of a v('...') call as well as the bare Dim@Member list. */
    private static String stripCall(String text) {
        String t = text.trim();
        if (t.startsWith("v(") && t.endsWith(")")) {
            t = t.substring(2, t.length() - 1).trim();
            if (t.length() >= 2 && (t.charAt(0) == '\'' || t.charAt(0) == '"')) {
                t = t.substring(1, t.length() - 1);
            }
        }
        return t;
    }

    private static boolean matches(Cell cell, Map<String, String> members) {
        for (Map.Entry<String, String> e : members.entrySet()) {
            if (!e.getValue().equals(cell.key.get(e.getKey()))) {
                return false;
            }
        }
        return true;
    }

    private static boolean covered(Cube cube, Cell cell, Map<String, String> members) {
        for (Map.Entry<String, String> e : members.entrySet()) {
            Dim dim = cube.dimMap.get(e.getKey());
            if (dim != null && OlapServer.cover(dim, cell.key.get(e.getKey()), e.getValue()) == null) {
                return false;
            }
        }
        return true;
    }

    private static boolean inScope(Cube cube, Cell cell, List<String> dims, Map<String, Set<String>> filters) {
        for (String d : dims) {
            Set<String> filter = filters.get(d);
            if (filter != null && OlapQuery.coverAny(cube.dimMap.get(d), cell.key.get(d), filter) == null) {
                return false;
            }
        }
        return true;
    }

    private static Map<String, String> without(Map<String, String> members, Map<String, String> removed) {
        Map<String, String> rest = new HashMap<>(members);
        rest.keySet().removeAll(removed.keySet());
        return rest;
    }
}
