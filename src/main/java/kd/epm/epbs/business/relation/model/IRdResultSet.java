/*
 * Cursor-style access to relation query rows. Callers move with next or beforeFirst, read typed
 * values by field name, and release the cursor with close, which declares no checked exception.
 */
package kd.epm.epbs.business.relation.model;

import java.math.BigDecimal;
import java.util.Date;

public interface IRdResultSet  extends AutoCloseable {

	boolean hasNext();

	boolean next();

	void beforeFirst();

	int getFetchSize();

	void populate(RdQueryComInfo queryComInfo);

	String getString(String fieldName);

	Date getDate(String fieldName);

	BigDecimal getBigDecimal(String fieldName);

	Object getOriginalValue(String fieldName);

	RdRow getRow();

	@Override
	void close();

	RdResultSetMetaData getMetaData();

	boolean  isEmpty();
}
