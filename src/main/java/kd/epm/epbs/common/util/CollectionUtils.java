package kd.epm.epbs.common.util;

import java.util.Collection;

public class CollectionUtils {

    public static boolean isEmpty(Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }

    public static boolean isNotEmpty(Collection<?> collection) {
        return !isEmpty(collection);
    }

    /**
     * The elements of a that are not in b, keeping a's order and repeats.
     */
    public static <T> Collection<T> subtract(Collection<T> a, Collection<T> b) {
        java.util.List<T> result = new java.util.ArrayList<>(a);
        java.util.Set<T> remove = new java.util.HashSet<>(b);
        result.removeIf(remove::contains);
        return result;
    }

    /**
     * The elements present in both a and b.
     */
    public static <T> Collection<T> intersection(Collection<T> a, Collection<T> b) {
        java.util.Set<T> in = new java.util.HashSet<>(b);
        java.util.Set<T> result = new java.util.LinkedHashSet<>();
        for (T t : a) {
            if (in.contains(t)) {
                result.add(t);
            }
        }
        return result;
    }
}
