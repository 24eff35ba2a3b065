/*
 * Row predicates take a row plus a match flag and can be chained with and/or. Chained filters run
 * left to right, and the second is called only when the first does not already decide the result;
 * SQLBuilder chains added row filters through and.
 */
package kd.epm.epbs.business.olap;

import java.util.Objects;

import kd.epm.epbs.business.olap.bean.Row;

public interface IRowLazyFilter {

    IRowLazyFilter alwayTrueFilter = new TrueFilter();
    IRowLazyFilter alwayFalseFilter = new FalseFilter();

    boolean isMatched(boolean ismatched, Row row);

    /**
     * Example: a.and(b) returns false without calling b when a fails; when a passes, b is called
     * with the flag forced to true.
     */
    default IRowLazyFilter and(IRowLazyFilter after) {
        Objects.requireNonNull(after);
        return (ismatched, row) ->
                isMatched(ismatched, row) ? after.isMatched(true, row) : alwayFalseFilter.isMatched(ismatched, row);
    }

    default <V> IRowLazyFilter or(IRowLazyFilter after) {
        Objects.requireNonNull(after);
        // When this filter fails, after is called with true rather than the incoming flag.
        return (ismatched, row) ->
                isMatched(ismatched, row) ? alwayTrueFilter.isMatched(ismatched, row) : after.isMatched(true, row);
    }

    class TrueFilter implements IRowLazyFilter {
        @Override
        public boolean isMatched(boolean ismatched, Row row) {
            return true;
        }
    }

    class FalseFilter implements IRowLazyFilter {
        @Override
        public boolean isMatched(boolean ismatched, Row row) {
            return false;
        }
    }
}
