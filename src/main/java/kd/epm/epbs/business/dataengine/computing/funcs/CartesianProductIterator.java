/*
 * Walks the Cartesian product of a list of lists lazily, one combination per call to next, in
 * odometer order where the last list changes fastest. The indices list holds the current position
 * in each input list and is the only state carried between calls. hasNext is computed up front and
 * cleared once the first index wraps back to zero.
 */
package kd.epm.epbs.business.dataengine.computing.funcs;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import kd.bos.exception.KDBizException;

/**
 * @Description 笛卡尔积迭代器
 */
public class CartesianProductIterator<T> implements Iterator<List<T>> {

    private final List<List<T>> sets;

    private final List<Integer> indices;

    private boolean hasNext;

    public CartesianProductIterator(List<List<T>> sets) {
        this.sets = sets;
        indices = new ArrayList<>(sets.size());
        boolean anyEmpty = false;
        for (int i = 0; i < sets.size(); i++) {
            indices.add(0);
            // an empty set makes the whole product empty
            if (sets.get(i).isEmpty()) {
                anyEmpty = true;
            }
        }
        // With no input lists there is nothing to combine, so iteration is off from the start in
        // that case too.
        hasNext = !sets.isEmpty() && !anyEmpty;
    }

    public boolean hasNext() {
        return hasNext;
    }

    public List<T> next() {
        if (!hasNext) {
            throw new KDBizException("No more elements");
        }
        List<T> result = new ArrayList<>(sets.size());
        for (int i = 0; i < sets.size(); i++) {
            result.add(sets.get(i).get(indices.get(i)));
        }
        // Update indices for the next iteration
        for (int i = sets.size() - 1; i >= 0; i--) {
            // Advances like an odometer, carrying leftward while a position wraps to zero: with
            // sizes 4, 2 and 2 the indices [0,1,1] become [1,0,0].
            indices.set(i, (indices.get(i) + 1) % sets.get(i).size());
            if (indices.get(i) != 0) {
                break;
            }
            // Only reached when every index has wrapped, so the combination just built was the
            // last one.
            if (i == 0) {
                hasNext = false;
            }
        }
        return result;
    }

    /**
     * Demo that prints all 16 combinations of lists of sizes 4, 2 and 2.
     */
    public static void main(String[] args) {
        List<List<String>> sets = new ArrayList<>();
        sets.add(Arrays.asList("1", "2", "3", "4"));
        sets.add(Arrays.asList("a", "b"));
        sets.add(Arrays.asList("true", "false"));
        CartesianProductIterator<String> iterator = new CartesianProductIterator<String>(sets);
        int idx = 1;
        while (iterator.hasNext()) {
            List<String> combination = iterator.next();
            System.out.println("[" + idx++ + "]" + combination);
        }
    }
}
