/*
 * Declares a test of one value on a named column.
 */
package kd.epm.epbs.business.relation.storage.filter;

public interface IColumnFilter {

    boolean isMatched(Object value);

    String getColumnName();
}
