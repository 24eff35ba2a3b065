/*
 * Turns OLAP result rows into algo input arrays. createRowMeta types every column as String except
 * the one named DimConstant.MEASURE_KEY, which is typed BigDecimal, and records that column's
 * position. toValues then parses the measure text of each row into BigDecimal lazily, as the
 * iterator is consumed.
 */
package kd.epm.epbs.business.rules.support.dataset;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import kd.bos.algo.CustomizedInput;
import kd.bos.algo.DataType;
import kd.bos.algo.RowMeta;
import kd.bos.algo.RowMetaFactory;
import kd.epm.epbs.business.olap.bean.MDColumn;
import kd.epm.epbs.business.olap.bean.MDResultSetMetaData;
import kd.epm.epbs.business.olap.bean.Row;
import kd.epm.epbs.common.constant.DimConstant;

@SuppressWarnings("all")
public class OlapRowInput implements CustomizedInput {

	private Row[] rows;
	/**
	 * -1 means no measure column. createRowMeta sets this during construction, before any row is
	 * converted.
	 */
	private int measureIndex = -1;
	private final RowMeta rowMeta;

	public OlapRowInput(Row[] rows, MDResultSetMetaData rowMeta) {
		this.rows = rows;
		this.rowMeta = this.createRowMeta(rowMeta);
	}

	@Override
	public Iterator<Object[]> createIterator() {
		// Conversion happens per row during iteration, and after close sets rows to null this
		// throws NullPointerException.
		return Arrays.stream(rows).map(row -> this.toValues(row)).iterator();
	}

	private Object[] toValues(Row row) {
		Object[] values = row.getStrValues().toArray(new Object[0]);
		// The bounds check lets a row with fewer values than the meta pass through with no
		// conversion.
		if (measureIndex >= 0 && measureIndex < values.length) {
			Object v = values[measureIndex];
			// Null or blank text becomes null. Other text is trimmed and parsed, so " 12.50 "
			// gives 12.50, while non-numeric text throws NumberFormatException.
			values[measureIndex] = v == null || v.toString().trim().isEmpty() ? null : new BigDecimal(v.toString().trim());
		}
		return values;
	}

	@Override
	public void close() {
		this.rows = null;
	}

	@Override
	public RowMeta getRowMeta() {
		return rowMeta;
	}


	private RowMeta createRowMeta(MDResultSetMetaData metaData){
		List<MDColumn> metaDatas = metaData.getMetaDatas();
		int size = metaDatas.size();
		List<String> fields = new ArrayList<>(size);
		List<DataType> types = new ArrayList<>(size);
		for(MDColumn colMetaData : metaDatas){
			fields.add(colMetaData.getMdName());
			if(colMetaData.getMdName().equals(DimConstant.MEASURE_KEY)){
				// If several columns share the measure name, each is typed BigDecimal but only the
				// last one's position is kept for conversion.
				measureIndex = fields.size() - 1;
				types.add(DataType.BigDecimalType);
			}else{
				types.add(DataType.StringType);
			}
		}
		return RowMetaFactory.createRowMeta(fields.toArray(new String[0]), types.toArray(new DataType[0]));
	}

}
