package kd.epm.epbs.common.cache;

/**
 * Loads a value that is not in the cache yet.
 */
@FunctionalInterface
public interface ILoader<T> {

    T load();
}
