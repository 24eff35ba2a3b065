/*
 * Writes dataset rows into a data model table, sending them as inserts or updates according to the
 * row's F_SYS_PKV marker, in batches of 5000 through a CUDWrapper. The constructor works out where
 * each output field's value sits in the source row and builds a set of audit values (times, user,
 * source type, batch number, task) that is merged into written rows. insert and update turn a row
 * into a column-name map and fill in defaults for missing values; updates are grouped by the key
 * column they are matched on. open must run before write, and close flushes whatever is still
 * buffered.
 */
package kd.epm.epbs.business.dataengine.computing.outputs;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.CustomizedOutput;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.id.IDService;
import kd.epm.epbs.common.database.AbsDataSource;
import kd.epm.epbs.common.database.CUDWrapper;
import kd.epm.epbs.common.database.EpbsDataSourceFactory;
import kd.epm.epbs.common.enums.ErTableColEnum;

public class DataModelDbOutput implements CustomizedOutput {

    private static final long serialVersionUID = 1553432676443L;
    private final RowMeta rowMeta;
    private final String table;

    private ArrayList<Map<String, Object>> batchInsertData = null;
    /**
     * Pending updates, grouped by key column name so that each group can be sent as one
     * updateBatch call keyed on that column.
     */
    private Map<String, ArrayList<Map<String, Object>>> batchUpdateData = null;
    private static final int batchSize = 5000;
    /**
     * insertCount and updateCount count buffered rows separately, so inserts and updates each
     * flush on their own once they reach batchSize.
     */
    private int insertCount = 0;
    private int updateCount = 0;
    private CUDWrapper wrapper;
    private AbsDataSource ds;
    private final DynamicObjectCollection fields;
    private final String dbRoute;
    private final String batchNo;
    private final String task;
    private static final String ID = "fid";
    /**
     * True when the configured fields include a fid column; insert then generates an id for each
     * row.
     */
    private boolean hasId = false;
    private final RowMeta srcRowMeta;
    private final int isNewIdx;
    private final int keysIdx;
    private final Map<String, Object> sysRow;
    /**
     * mapping[i] is the source index of output field i, or a negative value when the source has no
     * field with that alias.
     */
    private final int[] mapping;

    public DataModelDbOutput(RowMeta rowMeta, String table, String dbRoute,
                             DynamicObjectCollection fields, String batchNo, String task,
                             List<String> columns,String sourcetype, long userId, RowMeta srcRowMeta) {

        this.rowMeta = rowMeta;
        this.table = table;
        this.dbRoute = dbRoute;
        this.fields = fields;
        this.batchNo = batchNo;
        this.task = task == null ? " " : task;
        this.srcRowMeta = srcRowMeta;
        for (DynamicObject dy : fields) {
            if (ID.equalsIgnoreCase(dy.getString("field"))) {
                hasId = true;
                break;
            }
        }
        mapping = new int[rowMeta.getFieldCount()];
        for (int i = 0; i < rowMeta.getFieldCount(); i++) {
            // Fields are matched by alias, so output fields can take values from source columns in
            // a different order; e.g. if output field 0 has alias amt and amt sits at source index
            // 3, mapping[0] is 3.
            mapping[i] = srcRowMeta.getFieldIndex(rowMeta.getFieldAlias(i), false);
        }
        // Both control columns are optional; a negative index turns off the insert/update split or
        // the key-column exclusion.
        this.isNewIdx = srcRowMeta.getFieldIndex("F_SYS_PKV", false);
        this.keysIdx = srcRowMeta.getFieldIndex("F_KEYS_FIELD", false);
        // Audit values are computed once here, so every row written by this output carries the
        // same timestamps and user; a value is added only when its column is in columns.
        sysRow = new HashMap<>(8);
        if(columns.contains(ErTableColEnum.CREATETIME.getCode())){
            sysRow.put(ErTableColEnum.CREATETIME.getCode(),new Date());
        }
        if(columns.contains(ErTableColEnum.MODIFYTIME.getCode())){
            sysRow.put(ErTableColEnum.MODIFYTIME.getCode(),new Date());
        }
        if(columns.contains(ErTableColEnum.CREATOR.getCode())){
            sysRow.put(ErTableColEnum.CREATOR.getCode(),userId);
        }
        if(columns.contains(ErTableColEnum.MODIFIER.getCode())){
            sysRow.put(ErTableColEnum.MODIFIER.getCode(),userId);
        }
        if(columns.contains(ErTableColEnum.SOURCETYPE.getCode())){
            sysRow.put(ErTableColEnum.SOURCETYPE.getCode(),sourcetype);
        }
        if(columns.contains(ErTableColEnum.BATCHNO.getCode())){
            sysRow.put(ErTableColEnum.BATCHNO.getCode(),batchNo);
        }
        // This uses the task parameter, not the field, so a null task is stored here as null
        // rather than as the single space kept in this.task.
        if(columns.contains(ErTableColEnum.COLLECTTASK.getCode())){
            sysRow.put(ErTableColEnum.COLLECTTASK.getCode(),task);
        }
        if(columns.contains(ErTableColEnum.COLLECTTIME.getCode())){
            sysRow.put(ErTableColEnum.COLLECTTIME.getCode(),new Date());
        }
    }

    public void open() {
        batchInsertData = new ArrayList<>(32);
        batchUpdateData = new HashMap<>(4);
    }

    public void write(Object[] objects) {

        if (null == objects || objects.length < 1) {
            return;
        }
        // A null or Y marker means insert, N means an update matched on fid, and any other value
        // is taken as the key column name, e.g. fnumber puts the row in the fnumber group. Without
        // the marker column, every row is inserted.
        if (isNewIdx >= 0) {
            String sysPKV = null == objects[isNewIdx] ? "Y" : objects[isNewIdx].toString();
            if ("Y".equalsIgnoreCase(sysPKV)) {
                insert(objects);
            } else if ("N".equalsIgnoreCase(sysPKV)) {
                update(objects, "fid");
            } else {
                update(objects, sysPKV);
            }
        } else {
            insert(objects);
        }
    }

    public void close() {
        if (insertCount > 0) {
            // getWrapper() is evaluated before its arguments, which resolves this.ds in time for
            // the call.
            getWrapper().create(this.ds, this.table, fields, batchInsertData);
        }
        if (updateCount > 0) {
            // Each key group is sent as its own updateBatch call, keyed on that group's column.
            batchUpdateData.forEach((pk, rows) -> getWrapper().updateBatch(pk, this.ds, this.table, rows));
        }
    }

    @Override
    public RowMeta getRowMeta() {
        return rowMeta;
    }

    public boolean isSingleParallel() {
        return false;
    }

    protected CUDWrapper getWrapper() {
        if (null == wrapper) {
            // The data source and wrapper are created on the first flush and reused for the rest
            // of the output.
            this.ds = EpbsDataSourceFactory.getDataSource(dbRoute, true);
            wrapper = CUDWrapper.factory(ds);
        }
        return wrapper;
    }

    public String getBatchNo() {
        return batchNo;
    }

    private void insert(Object[] objects) {
        insertCount++;
        Map<String, Object> row = new HashMap<>(rowMeta.getFieldCount());
        for (int i = 0; i < rowMeta.getFieldCount(); i++) {
            Field field = rowMeta.getField(i);
            // The two control columns and fid never take their values from the row; fid is
            // generated further down.
            if("F_SYS_PKV".equals(field.getName())){
                continue;
            }
            if("F_KEYS_FIELD".equals(field.getName())){
                continue;
            }
            if(ID.equalsIgnoreCase(field.getName())){
                continue;
            }
            int idx = mapping[i];
            Object val = null;
            if (idx >= 0 && idx < objects.length) {
                val = objects[idx];
            }
            if (null ==  val) {
                // A missing value gets a placeholder chosen by data type ordinal: a space for 1,
                // int 0 for 2, long 0 for 3, 0.0 for 4, and BigDecimal zero for 5 and 200; any
                // other type stays null.
                switch (field.getDataType().ordinal) {
                    case 1:
                        val = " ";
                        break;
                    case 2:
                        val = 0;
                        break;
                    case 3:
                        val = 0l;
                        break;
                    case 4:
                        val = Double.parseDouble("0.0");
                        break;
                    case 5:
                    case 200:
                        val = BigDecimal.ZERO;
                        break;
                    default:
                        break;
                }
            }
            row.put(field.getName(), val);
        }
        // Because the loop skipped fid, the row never holds it at this point, so every inserted
        // row gets a fresh id when the fields include fid.
        if (hasId &&  (!row.containsKey(ID) || null == row.get(ID))) {
            row.put(ID, IDService.get().genLongId());
        }
        if(!sysRow.isEmpty()) {
            // Audit values are applied last and overwrite any column of the same name taken from
            // the row.
            row.putAll(sysRow);
        }
        batchInsertData.add(row);
        // After a flush the buffer is cleared and reused for the next batch.
        if (insertCount >= batchSize) {
            getWrapper().create(this.ds, this.table, fields, batchInsertData);
            insertCount = 0;
            batchInsertData.clear();
        }
    }

    private void update(Object[] objects, String pkName) {
        updateCount++;
        Map<String, Object> row = new HashMap<>(rowMeta.getFieldCount());
        Set<String> keySet = new HashSet<>(8);
        // F_KEYS_FIELD holds a comma-separated list of column names, e.g. fid,fnumber, and those
        // columns are left out of the update map. Entries are not trimmed, so a space after a
        // comma stops that name from matching.
        if(keysIdx >= 0){
            String keys = objects[keysIdx] == null ? null : objects[keysIdx].toString();
            if (null != keys && !keys.isEmpty()) {
                keySet.addAll(Arrays.asList(keys.split(",")));
            }
        }
        for (int i = 0; i < rowMeta.getFieldCount(); i++) {
            Field field = rowMeta.getField(i);
            if("F_SYS_PKV".equals(field.getName())){
                continue;
            }
            if("F_KEYS_FIELD".equals(field.getName())){
                continue;
            }
            if(keySet.contains(field.getName())){
                continue;
            }
            int idx = mapping[i];
            Object val = null;
            if (idx >= 0 && idx < objects.length) {
                val = objects[idx];
            }
            // Uses the same type-based placeholders as insert.
            if (null == val) {
                switch (field.getDataType().ordinal) {
                    case 1:
                        val = " ";
                        break;
                    case 2:
                        val = 0;
                        break;
                    case 3:
                        val = 0l;
                        break;
                    case 4:
                        val = Double.parseDouble("0.0");
                        break;
                    case 5:
                    case 200:
                        val = BigDecimal.ZERO;
                        break;
                    default:
                        break;
                }
            }
            row.put(field.getName(), val);
        }
        if(!batchUpdateData.containsKey(pkName)){
            batchUpdateData.put(pkName, new ArrayList<>(32));
        }
        if(!sysRow.isEmpty()) {
            sysRow.forEach((k,v)->{
                // Creator and create time are skipped, so an update keeps the values set when the
                // row was created; modifier, modify time and the other audit values are applied.
                if (ErTableColEnum.CREATOR.getCode().equals(k)
                        || ErTableColEnum.CREATETIME.getCode().equals(k)) {
                    return;
                }
                row.put(k,v);
            });
        }
        batchUpdateData.get(pkName).add(row);
        // The count covers all key groups together, so reaching batchSize flushes every group and
        // empties the map.
        if (updateCount >= batchSize) {
            batchUpdateData.forEach((pk, rows) -> getWrapper().updateBatch(pk, this.ds, this.table, rows));
            updateCount = 0;
            batchUpdateData.clear();
        }
    }
}
