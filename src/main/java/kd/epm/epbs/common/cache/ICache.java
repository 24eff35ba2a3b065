package kd.epm.epbs.common.cache;

/**
 * A cache of values by text key that can be read and cleared.
 */
public interface ICache {

    /**
     * The cached value of the key, or null when there is none.
     */
    Object getIfPresent(String key);

    void invalidateByKey(String key);

    /**
     * Drops the values of all keys that start with the prefix.
     */
    void invalidateStartsWithKey(String prefix);

    void invalidateAll();
}
