package kd.epm.epbs.common.enums;

/**
 * The shared caches: the common cache keeps values until cleared, the temporary cache for a fixed
 * time.
 */
public enum CacheTypeEnum {

    CommonCache,

    TemporaryCache
}
