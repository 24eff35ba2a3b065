package kd.epm.epbs.common.cache.factory;

public class CacheGenFactory {
}
