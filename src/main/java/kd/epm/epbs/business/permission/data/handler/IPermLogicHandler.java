package kd.epm.epbs.business.permission.data.handler;

import java.util.Collection;

import kd.epm.epbs.business.permission.data.context.IPermContext;

/**
 * Filters a dimension's members by the data permission type of the context.
 * null: not filtered, empty: all filtered out, otherwise the members left.
 */
public interface IPermLogicHandler {

    /**
     * @param membIds the candidate members; null asks for all permitted members
     */
    Collection<Long> getMemIds(IPermContext _ctx, String dimNum, Collection<Long> membIds);

    Collection<String> getMemNumbers(IPermContext _ctx, String dimNum, Collection<String> memNumbers);
}
