package kd.epm.epbs.business.permission.data.handler;

import kd.epm.epbs.common.cache.permset.bean.MatchPermSetItem;

/**
 * Handles what the roles grant on one matched permission group; true stops the remaining groups.
 *
 * @param <T> type of the grants
 */
@FunctionalInterface
public interface DataPermFunction<T> {

    boolean accept(MatchPermSetItem item, T grants);
}
