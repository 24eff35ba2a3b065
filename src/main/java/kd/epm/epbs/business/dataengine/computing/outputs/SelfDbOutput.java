/*
 * Writes computed rows to a database with a caller-supplied SQL statement on the given route, in
 * batches of 5000. Each row becomes one parameter array, either the named paramFields in their
 * given order or the full row minus the system environment column, and close sends whatever
 * remains after the last full batch.
 */
package kd.epm.epbs.business.dataengine.computing.outputs;

import java.util.ArrayList;

import kd.bos.algo.CustomizedOutput;
import kd.bos.algo.RowMeta;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.epm.epbs.business.dataengine.computing.FuncEnv;

/**
 * 自定义Sql，自定义的Value字段
 */
public class SelfDbOutput implements CustomizedOutput {
    private final RowMeta rowMeta;
    private final String sql;
    private final String route;
    private ArrayList<Object[]> batchData = null;
    private int batchSize = 500 * 10;
    private int count;
    /**
     * 顺序
     */
    private final String[] paramFields;

    public SelfDbOutput(String route, String sql, RowMeta rowMeta, String[] paramFields) {
        this.rowMeta = rowMeta;
        this.sql = sql;
        this.route = route;
        this.paramFields = paramFields;
    }

    @Override
    public RowMeta getRowMeta() {
        return this.rowMeta;
    }

    /**
     * 是否使用单线程计算
     */
    @Override
    public boolean isSingleParallel() {
        return false;
    }

    @Override
    public void open() {
        this.batchData = new ArrayList<>(8);
    }

    @Override
    public void write(Object[] row) {
        if (null == row || row.length < 1) {
            return;
        }
        count++;
        // Values are looked up by name in the output row metadata, so the SQL placeholders follow
        // the paramFields order.
        if(null!=paramFields && paramFields.length>0){
            //按参数名取值
            int size=paramFields.length;
            Object[] objs = new Object[size];
            for (int i = 0; i < size; i++) {
                int idx = rowMeta.getFieldIndex(paramFields[i].trim());
                objs[i] = row[idx];
            }
            batchData.add(objs);
        } else {
            //忽略环境上下文
            int idx = rowMeta.getFieldIndex(FuncEnv.SYS_ENV_KEY, false);

            // For example a row [a, env, b] with the environment field at index 1 yields [a, b].
            if (idx >= 0) {
                //忽略内部字段值
                Object[] objs = new Object[row.length - 1];
                int k = 0;
                //原始顺序
                for (int i = 0; i < row.length; i++) {
                    if (i != idx) {
                        objs[k++] = row[i];
                    }
                }

                batchData.add(objs);
            } else {
                //原始顺序
                batchData.add(row);
            }
        }

        // count includes every non-empty row, so the batch is sent exactly when it reaches 5000,
        // then counter and buffer are reset.
        if (count == batchSize) {
            DB.executeBatch(DBRoute.of(route), sql, batchData);
            count = 0;
            batchData.clear();
        }
    }

    @Override
    public void close() {
        // Sends the remainder; after an exact multiple of 5000 rows count is 0 and nothing is
        // sent.
        if (count > 0) {
            DB.executeBatch(DBRoute.of(route), sql, batchData);
        }
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }
}
