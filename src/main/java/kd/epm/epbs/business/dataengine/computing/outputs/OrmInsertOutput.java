/*
 * Gathers every row as a field-name to value map and inserts all of them into the table for the
 * data model in one call to RuleJobDataServiceHelper.insertData when the output closes; nothing is
 * written before close.
 */
package kd.epm.epbs.business.dataengine.computing.outputs;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.CustomizedOutput;
import kd.bos.algo.RowMeta;
import kd.epm.epbs.business.rules.computing.RuleJobDataServiceHelper;

public class OrmInsertOutput implements CustomizedOutput {
	private static final long serialVersionUID = -2304421409112625574L;
	private final Long dataModelId;
	private final String table;
	private final RowMeta rowMeta;

	private List<Map<String, Object>> rows;

	public OrmInsertOutput(Long dataModelId, String table, RowMeta rowMeta) {
		this.dataModelId = dataModelId;
		this.table = table;
		this.rowMeta = rowMeta;
	}

	public void open() {
		this.rows = new ArrayList<>();
	}

	public void write(Object[] objects) {
		// The map is sized at length / 0.75 so it holds all fields without resizing, e.g. 6 values
		// give capacity 8. Values are matched to field names by position, so the row must not be
		// longer than the row meta.
		Map<String, Object> row = new HashMap<>((int) (objects.length / 0.75));
		for (int i = 0; i < objects.length; i ++) {
			row.put(this.rowMeta.getField(i).getName(), objects[i]);
		}
		this.rows.add(row);
	}

	public void close() {
		RuleJobDataServiceHelper.insertData(dataModelId, this.table, this.rows);
	}

	@Override
	public RowMeta getRowMeta() {
		return this.rowMeta;
	}

	public boolean isSingleParallel() {
		return false;
	}
}
