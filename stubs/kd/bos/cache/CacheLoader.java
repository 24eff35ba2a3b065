// Stand-in for the platform's cache loader: makes the value of a missing key.
package kd.bos.cache;

@FunctionalInterface
public interface CacheLoader<T> {
    T load();
}
