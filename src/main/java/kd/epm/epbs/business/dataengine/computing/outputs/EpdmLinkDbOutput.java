/*
 * Buffers dataset rows and inserts them in batches of 5000 through a CUDWrapper on the data source
 * resolved from the link configuration returned by EPDMConstant.getLink together with defRoute.
 * The link configuration, data source and wrapper are all built in the constructor, so every flush
 * reuses them. write reshapes each row into the statement's parameter array and flushes when the
 * batch is full, and close sends the remainder. open must run first because it creates the buffer.
 */
package kd.epm.epbs.business.dataengine.computing.outputs;

import java.util.ArrayList;

import kd.bos.algo.CustomizedOutput;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.epm.epbs.business.dataengine.computing.FuncEnv;
import kd.epm.epbs.common.constant.epdm.EPDMConstant;
import kd.epm.epbs.common.database.AbsDataSource;
import kd.epm.epbs.common.database.CUDWrapper;
import kd.epm.epbs.common.database.DbQueryUtils;

public class EpdmLinkDbOutput implements CustomizedOutput {

    private final RowMeta rowMeta;
    private final String sql;
    private final String table;

    private ArrayList<Object[]> batchData = null;
    private int batchSize=5000;
    private int count;
    private final String[] paramFields;
    private final CUDWrapper wrapper;
    private final AbsDataSource ds;

    public EpdmLinkDbOutput(String link, String defRoute, String sql, String table, RowMeta rowMeta, String[] paramFields) {

        this.rowMeta = rowMeta;
        this.sql = sql;
        this.paramFields = paramFields;
        this.table = table;
        DynamicObject cfg = EPDMConstant.getLink(link,true,true);
        this.ds = DbQueryUtils.getDataSource(cfg, defRoute);
        wrapper = CUDWrapper.factory(ds);
    }

    @Override
    public RowMeta getRowMeta() {

        return rowMeta;
    }

    public boolean isSingleParallel() {

        return false;
    }

    public void open() {
        batchData = new ArrayList<>(8);
    }

    public void write(Object[] row) {

        if (null == row || row.length < 1) {
            return;
        }
        count ++;
        // With paramFields, only the named columns are taken, trimmed and in that order, to match
        // the statement's parameters.
        if(null != paramFields && paramFields.length > 0){
            int size = paramFields.length;
            Object[] objs = new Object[size];
            for (int i = 0; i < size; i++) {
                int idx = rowMeta.getFieldIndex(paramFields[i].trim());
                objs[i] = row[idx];
            }
            batchData.add(objs);
        }else {
            // Otherwise the internal environment column is removed if present, e.g. [a, env, b]
            // becomes [a, b]; rows without it are buffered unchanged.
            int idx = rowMeta.getFieldIndex(FuncEnv.SYS_ENV_KEY, false);
            if (idx >= 0) {
                Object[] objs = new Object[row.length - 1];
                int k = 0;
                for (int i = 0; i < row.length; i++) {
                    if (i != idx) {
                        objs[k++] = row[i];
                    }
                }
                batchData.add(objs);
            } else {
                batchData.add(row);
            }
        }
        // A flush happens only when count equals batchSize; the buffer is then cleared and reused.
        if( count == batchSize){
            wrapper.create(sql, null, this.ds, table, batchData);
            count = 0;
            batchData.clear();
        }
    }

    public void close() {
        if(count > 0){
            wrapper.create(sql, null, this.ds, table, batchData);
        }
    }


    /**
     * Number of rows buffered since the last flush.
     */
    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }
}
