package kd.epm.epbs.common.cache;

public interface ILoader<T> {
}
