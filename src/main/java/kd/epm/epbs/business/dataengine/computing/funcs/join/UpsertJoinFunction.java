/*
 * Shapes joined rows for an upsert. Each output row carries a flag column saying how to treat the
 * row and a column holding the joined left key names. Every other column is copied from the left
 * row, or from the right row when the left input lacks it. Column positions are resolved once, by
 * alias, in the constructor.
 */
package kd.epm.epbs.business.dataengine.computing.funcs.join;

import java.util.Map;
import java.util.StringJoiner;

import kd.bos.algo.JoinType;
import kd.bos.algo.RowMeta;
import kd.bos.algox.RowX;

public class UpsertJoinFunction extends AbsJoinFunction {

    public static final String IS_NEW_FIELD = "F_SYS_PKV";

    public static final String KEYS_FIELD = "F_KEYS_FIELD";

    private static final String ID="fid";

    /**
     * Left key names of the on pairs joined with commas; for example, pairs a=b and c=d give
     * "a,c".
     */
    private final String onKeys;

    /**
     * IS_NEW 字段索引
     */
    private final int isNewIdx;
    /**
     * Keys字段索引
     */
    private final int keysIdx;
    /**
     * 右表ID 存在即非新纪录
     */
    private final int idIndex;

    private final int pkIndex;

    private final LRIndex[] indexes;

    public UpsertJoinFunction(RowMeta lRowMeta, RowMeta rRowMeta, JoinExpress express, RowMeta outRowMeta, String jobName, JoinType joinType) {
        super(lRowMeta, rRowMeta, express, outRowMeta, jobName, joinType);

        //根据语法表达式
        StringJoiner joiner = new StringJoiner(",");
        if (null != express.getOn()) {
            for (Map<String, String> onRow : express.getOn()) {
                joiner.add(onRow.get("left"));
            }
        }
        this.onKeys = joiner.toString();
        // Each index is negative when the output meta lacks that column, and the keys column is
        // only written when it is present.
        this.isNewIdx = outRowMeta.getFieldIndex(IS_NEW_FIELD, false);
        this.keysIdx = outRowMeta.getFieldIndex(KEYS_FIELD, false);
        this.idIndex=outRowMeta.getFieldIndex(ID, false);
        this.pkIndex=outRowMeta.getFieldIndex(express.getPk(), false);

        //所有列的表达式
        int size = outRowMeta.getFieldCount();
        this.indexes = new LRIndex[size];
        for (int i = 0; i < size; i++) {
            String alias = outRowMeta.getFieldAlias(i);
            indexes[i] = new LRIndex(lRowMeta.getFieldIndex(alias, false), rRowMeta.getFieldIndex(alias, false));
        }
    }

    /**
     * 右数据源 行可空
     */
    @Override
    public RowX process(RowX row1, RowX row2) { // 获取左 右 字段
        int size = this.outRowMeta.getFieldCount();
        RowX newRow = new RowX(size);
        // The flag is "Y" when there is no right row. Otherwise it is "fid" when the output has a
        // fid column, else the pk name when that column exists, else "N".
        if (null == row2) {
            newRow.set(this.isNewIdx, "Y");
        } else if(this.idIndex>=0){
            //　根据Id 判定
            newRow.set(this.isNewIdx, "fid");
        }else if(this.pkIndex>=0){
           //　根据主键判定
            newRow.set(this.isNewIdx, express.getPk());
        } else {
            newRow.set(this.isNewIdx, "N");
        }
        if (this.keysIdx >= 0) {// Key字段
            newRow.set(this.keysIdx, onKeys);
        }

        // The flag and key columns are skipped so that copying cannot overwrite them.
        for (int i = 0; i < size; i++) {
            if (i != this.isNewIdx && i != keysIdx){
                newRow.set(i, get(indexes[i], row1, row2));
            }
        }
        return newRow;
    }

    private Object get(LRIndex index, RowX row1, RowX row2) {
        // With no left row, every copied column is null even where the right row has data, so only
        // the flag and key columns are filled.
        if (null == row1) {
            return null;
        }
        //存在left 以 left 为主
        int idx = index.getLeft();
        if (idx >= 0) {
            return row1.get(idx);
        }
        if (null == row2) {
            return null;
        }
        idx = index.getRight();
        if (idx >= 0) {
            return row2.get(idx);
        }
        return null;
    }
}
