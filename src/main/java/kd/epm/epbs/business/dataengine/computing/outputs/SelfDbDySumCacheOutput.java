/*
 * Turns computed rows into hashed cache records, batch-inserts them into partitioned tables on a
 * dynamic database route, then deletes older versions of the same records. write finds key and
 * metric fields through the input metadata set by setInMeta, which must therefore be set before
 * the first write, hashes the key values to pick a partition and builds one record per row. Every
 * 5000 records, and on close for the rest, save inserts each partition's records into the table
 * named by the SQL template.
 */
package kd.epm.epbs.business.dataengine.computing.outputs;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import kd.bos.algo.CustomizedOutput;
import kd.bos.algo.RowMeta;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDBizException;
import kd.bos.id.ID;
import kd.epm.epbs.business.dataengine.computing.funcs.FunctionUtils;
import kd.epm.epbs.common.util.D;

/**
 * @Description 自定义Sql，插入到动态表，累计模式-指标不同度量都使用同一度量列名
 **/
public class SelfDbDySumCacheOutput implements CustomizedOutput {
    private static final String ENV_MODEL = "_env_model";
    private final RowMeta rowMeta;
    private RowMeta inMeta;

    /**
     * sql模板
     */
    private final String sql;
    /**
     * 动态库的路由
     */
    private final String route;
    /**
     * 分区数
     */
    private final int partitions;
    /**
     * 维度字段
     */
    private final String[] keys;
    /**
     * 度量字段
     */
    private final String[] metrics;
    private static final String VAR_PARTITION = "${PARTITION}";
    private Map<Integer, ArrayList<Object[]>> batchData = null;
    private int batchSize = 500 * 10;
    private int count;

    public SelfDbDySumCacheOutput(String route, String sql, RowMeta rowMeta, int partitions, String[] keys, String[] metrics) {
        this.rowMeta = rowMeta;
        this.sql = sql;
        this.route = route;
        // A partition count of zero or less is treated as one, so all records then go to partition
        // 0.
        this.partitions = Math.max(partitions, 1);
        this.keys = FunctionUtils.sortKeys(keys);
        this.metrics = metrics;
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
        batchData = new HashMap<>(partitions);
    }

    @Override
    public void write(Object[] row) {
        if (null == row || row.length < 1) {
            return;
        }
        int partition = 0;
        String[] numbers = new String[this.keys.length];
        for (int i = 0; i < this.keys.length; i++) {
            int idx = getInMeta().getFieldIndex(keys[i].trim());
            if (idx >= 0) {
                numbers[i] = D.s(row[idx]);
            } else {
                //缺失的维度记为NULL
                numbers[i] = "NULL";
            }
        }
        // The first two hash values become the shash and lhash columns of the record and also feed
        // the partition choice.
        String[] hashs = FunctionUtils.hash(numbers);
        if (partitions > 1) {
            partition = FunctionUtils.partition(partitions, hashs);
        }
        if (!this.batchData.containsKey(partition)) {
            this.batchData.put(partition, new ArrayList<>(16));
        }
        // Rows lacking the _env_model field are dropped, although their partition bucket has
        // already been created; they do not count toward the batch.
        int idx = getInMeta().getFieldIndex(ENV_MODEL);
        if (idx < 0) {
            return;
        }
        Object model = row[idx];
        //json
        StringBuilder val = new StringBuilder();
        // Builds the value column, e.g. metrics amount and qty with values 10 and 2 and keys A and
        // B give {"amount":10,"qty":2}!["A","B"]; metrics missing from the input are skipped.
        for (String metric : metrics) {
            idx = getInMeta().getFieldIndex(metric);
            if (idx >= 0) {
                if (val.length() == 0) {
                    val.append("{\"").append(metric).append("\"").append(":").append(row[idx]);
                } else {
                    val.append(",").append("\"").append(metric).append("\"").append(":").append(row[idx]);
                }
            }
        }
        val.append("}!").append(JSON.toJSONString(numbers));
        //主键id、基础模型id、shash、lhash、长整数版本、json列
        this.batchData.get(partition).add(new Object[]{ID.genLongId(), model, hashs[0], hashs[1], System.currentTimeMillis(), val.toString()});
        // count covers only records actually added; reaching 5000 saves every partition's buffer
        // and empties the map.
        if (++count >= batchSize) {
            save();
            count = 0;
            this.batchData.clear();
        }
    }

    @Override
    public void close() {
        if (count > 0) {
            save();
            this.batchData.clear();
        }
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public RowMeta getInMeta() {
        return inMeta;
    }

    public void setInMeta(RowMeta inMeta) {
        this.inMeta = inMeta;
    }


    /**
     * 保存数据库
     */
    private void save() {
        try {
            for (Map.Entry<Integer, ArrayList<Object[]>> entry : this.batchData.entrySet()) {
                if (null == entry.getValue() || entry.getValue().isEmpty()) {
                    continue;
                }
                // The partition number replaces ${PARTITION}, e.g. partition 3 turns a table name
                // ending in ${PARTITION} into one ending in 3.
                String insert = sql.replace(VAR_PARTITION, entry.getKey() + "");
                DB.executeBatch(DBRoute.of(route), insert, entry.getValue());

                // Only statements starting with INSERT trigger cleanup; the table name is the text
                // between INTO and the first "(", surrounding spaces included.
                if (insert.toUpperCase(Locale.ROOT).startsWith("INSERT")) {
                    //取出表名
                    int pos = insert.toUpperCase(Locale.ROOT).indexOf("INTO");
                    String table = insert.substring(pos + 4);
                    pos = table.indexOf("(");
                    table = table.substring(0, pos);
                    //清理旧数据，FMODEL、FHASHFST、FHASHSEC、FVERSION
                    String delete = "DELETE FROM " + table + " WHERE fmodel=? AND fhashfst=? AND fhashsec=? AND fversion<?";

                    // Each new record supplies its model, both hashes and its millisecond
                    // timestamp as version, so after the insert older versions of the same model
                    // and hash pair are removed while the new record, whose version is not below
                    // its own, survives.
                    ArrayList<Object[]> params = new ArrayList<>(8);
                    for (Object[] objs : entry.getValue()) {
                        params.add(new Object[]{objs[1], objs[2], objs[3], objs[4]});
                    }
                    DB.executeBatch(DBRoute.of(route), delete, params);
                }
            }
        } catch (Exception e) {
            // Database errors surface as KDBizException carrying only the original message.
            throw new KDBizException(e.getMessage());
        }
    }
}
