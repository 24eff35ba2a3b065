/*
 * Buffers dataset rows and writes them to a table in batches of 5000. When the link is ClickHouse,
 * rows go through a CUDWrapper on the link's data source; otherwise they go through
 * DB.executeBatch on the configured route. write reshapes each row into the parameter array the
 * statement expects, counts it and flushes when the batch is full, and close flushes whatever
 * remains. open must run before write because it creates the buffer.
 */
package kd.epm.epbs.business.dataengine.computing.outputs;

import java.util.ArrayList;

import kd.bos.algo.CustomizedOutput;
import kd.bos.algo.RowMeta;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.epm.epbs.business.dataengine.computing.FuncEnv;
import kd.epm.epbs.common.constant.epdm.EPDMConstant;
import kd.epm.epbs.common.database.AbsDataSource;
import kd.epm.epbs.common.database.CUDWrapper;
import kd.epm.epbs.common.database.EpbsDataSourceFactory;

public class BalanceDbOutput implements CustomizedOutput {

    private final RowMeta rowMeta;
    private final String sql;
    private final String route;

    private ArrayList<Object[]> batchData = null;
    private int batchSize=5000;
    /**
     * Number of rows buffered since the last flush; write flushes and resets it to 0 when it
     * reaches batchSize exactly.
     */
    private int count;
    private final String[] paramFields;
    private final String table;

    private CUDWrapper wrapper;
    private AbsDataSource ds;
    private final String link;
    /**
     * Decided once in the constructor from the link; when true, every flush goes through the
     * ClickHouse wrapper instead of DB.executeBatch.
     */
    private final boolean isClickHouse;

    public BalanceDbOutput(String link, String route, String sql, String table, RowMeta rowMeta, String[] paramFields) {

        this.rowMeta = rowMeta;
        this.sql = sql;
        this.route = route;
        this.paramFields = paramFields;
        this.table = table;
        this.link = link;
        this.isClickHouse = EPDMConstant.isClickHouse(link) || EpbsDataSourceFactory.isClickhouse(link);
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
        // With paramFields, only the named columns are kept, trimmed and in paramFields order, so
        // the array lines up with the statement's parameters.
        if(null != paramFields && paramFields.length > 0){
            int size = paramFields.length;
            Object[] objs = new Object[size];
            for (int i = 0; i < size; i++) {
                int idx = rowMeta.getFieldIndex(paramFields[i].trim());
                objs[i] = row[idx];
            }
            batchData.add(objs);
        }else {
            // Without paramFields, the internal environment column is dropped if the row has one,
            // e.g. [a, env, b] with it at index 1 becomes [a, b]; otherwise the row array itself
            // is buffered.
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
        if( count == batchSize){
            executeBatch();
            count = 0;
            batchData.clear();
        }
    }

    public void close() {
        // Sends the remaining partial batch; a count of 0 means the last write already flushed
        // everything.
        if(count > 0){
            executeBatch();
        }
    }


    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    protected void executeBatch() {

        if (isClickHouse ) {
            // getWrapper() is evaluated before its arguments, so this.ds is already resolved when
            // it is passed in.
            getWrapper().create(sql, null, this.ds, table, batchData);
        } else {
            DB.executeBatch(DBRoute.of(route), sql, batchData);
        }

    }

    /**
     * The ClickHouse data source and wrapper are created on the first flush and reused for every
     * later batch.
     */
    protected CUDWrapper getWrapper() {
        if (null == wrapper) {
            this.ds = EPDMConstant.getClickHouseDs(link);
            wrapper = CUDWrapper.factory(ds);
        }
        return wrapper;
    }
}
