/*
 * Groups formulas by getName into lists kept in insertion order, so iteration yields one entry per
 * name with its formulas in push order; pushes add to the existing groups until clear empties the
 * pool.
 */
package kd.epm.epbs.business.rules.support.formulas;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Formulas waiting for calculation, grouped by name in the order the names first came.
 */
public class FormulaPoolManager implements Iterable<Map.Entry<String, List<IFormula>>> {

    private final Map<String, List<IFormula>> pool = new LinkedHashMap<>(16);

    public void push(List<IFormula> formulas) {
        // Pushing the same formula twice adds it twice.
        formulas.forEach(f -> pool.computeIfAbsent(f.getName(), k -> new ArrayList<>(8)).add(f));
    }

    public void clear() {
        pool.clear();
    }

    public boolean isEmpty() {
        return pool.isEmpty();
    }

    @Override
    public Iterator<Map.Entry<String, List<IFormula>>> iterator() {
        return pool.entrySet().iterator();
    }
}
