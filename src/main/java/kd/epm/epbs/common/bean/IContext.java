package kd.epm.epbs.common.bean;

/**
 * Context passed between pages and services. Implementations are plain beans, so they can travel
 * as JSON.
 *
 * @param <T> type of the data carried
 */
public interface IContext<T> {
}
