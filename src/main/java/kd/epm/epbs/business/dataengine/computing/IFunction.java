/*
 * Contract for a row-level computing operator with fixed input and output row layouts, plus
 * default helpers around it. Rows are routed by partition, which hashes the partition-key
 * parameters, and envToMap indexes environment variables so getValue can resolve a parameter from
 * the input row, the environment or its literal value. The buildRowX methods copy input columns
 * into a new row shaped like the output layout, optionally placing a computed value into one named
 * column, and getCacheRows loads dataset rows with caching for smaller sets.
 */
package kd.epm.epbs.business.dataengine.computing;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.CachedDataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algox.RowX;
import kd.bos.logging.Log;
import kd.epm.epbs.business.dataengine.enums.computing.FuncParamRefEnum;
import kd.epm.epbs.common.cache.factory.CacheGenFactory;
import kd.epm.epbs.common.util.D;

import org.apache.commons.codec.digest.MurmurHash2;

public interface IFunction {

    RowMeta getInRowMeta();

    RowMeta getOutRowMeta();

    /**
     * 分区
     *
     * @param rowX 数据行
     * @param envs 环境变量
     * @param rowMeta 数据信息
     * @param params 参数定义
     * @param partitions 分区数
     * @return 分区值
     */
    default int partition(RowX rowX, Map<String, FuncEnv> envs, RowMeta rowMeta, FuncParam[] params, int partitions) {
        // With fewer than two partitions every row goes to partition 0 and no key is built.
        if(partitions < 2) return 0;
        String key;
        // 组装key
        StringBuilder value = new StringBuilder();
        // Only partition-key parameters contribute, in array order, each followed by an
        // underscore; a ROWX column that is missing, an ENV key with no entry, or any other ref
        // falls back to the literal value.
        for(FuncParam param : params) {
            if(param.isPartitionKey()) {
                key = D.s(param.getValue());
                if(param.getRef() == FuncParamRefEnum.ROWX) {
                    int idx = getIndexBy(key, rowMeta);
                    if(idx >= 0) {
                        value.append((Object) rowX.get(idx));
                    } else {
                        value.append(key);
                    }
                } else if(param.getRef() == FuncParamRefEnum.ENV) {
                    if(null != envs && envs.containsKey(key)) {
                        value.append(envs.get(key).getValue());
                    } else {
                        value.append(key);
                    }
                } else {
                    value.append(key);
                }
                value.append("_");
            }
        }
        // The remainder lies between -(partitions-1) and partitions-1, so its absolute value is a
        // valid index; for example a ROWX key column holding 100 then a literal A gives the key
        // "100_A_", whose hash lands in 0..3 for 4 partitions.
        return Math.abs(MurmurHash2.hash32(value.toString()) % partitions);
    }

    default Map<String, FuncEnv> envToMap(AbsFuncExpress express) {
        // Returns null rather than an empty map when there is nothing to index; partition and
        // getValue check for null.
        if(null == express || null == express.getEnvs() || express.getEnvs().length == 0) {
            return null;
        }
        Map<String, FuncEnv> mapEnv = new HashMap<>(express.getEnvs().length);
        for(FuncEnv env : express.getEnvs()) {
            // If two environments share a key, the later one in the array replaces the earlier.
            mapEnv.put(env.getKey(), env);
        }
        return mapEnv;
    }
    default int getIndexBy(String name, RowMeta rowMeta) {
        // A null layout or one with no fields yields -1, which callers treat as column not found.
        if(null != rowMeta && rowMeta.getFieldCount() >= 1) {
            return rowMeta.getFieldIndex(name, false);
        }
        return -1;
    }
    default RowX before(RowX rowX, Map<String, FuncEnv> mapEnv) {
        return rowX;
    }

    default RowX buildRowXFromIn(RowX rowX) {
        RowX newRow = new RowX(getOutRowMeta().getFieldCount());
        RowMeta outRowMeta = getOutRowMeta();
        RowMeta inRowMeta = getInRowMeta();
        int idx;
        int size = outRowMeta.getFieldCount();
        int inSize = rowX.size();
        for (int i = 0; i < size; i++) {
            // Matches output fields to input fields by name and skips indexes beyond the input
            // row's size, leaving those output cells unset.
            idx = getIndexBy(outRowMeta.getField(i).getName(), inRowMeta);
            if (idx >= 0 && idx < inSize) {
                newRow.set(i, rowX.get(idx));
            }
        }
        return newRow;
    }

    default RowX setRowXValue(RowX rowX, String alias, Object value) {
        RowMeta outRowMeta = getOutRowMeta();
        int size = outRowMeta.getFieldCount();
        for (int i = 0; i < size; i++) {
            // Only the first output field whose name or alias equals the given alias is set; the
            // row is changed in place and returned.
            if(outRowMeta.getField(i).getName().equals(alias)
                    || outRowMeta.getField(i).getAlias().equals(alias)
            ) {
                rowX.set(i, value);
                break;
            }
        }
        return rowX;
    }
    default RowX buildRowX(Object value, RowX rowX, String alias) {
        RowX newRow = new RowX(getOutRowMeta().getFieldCount());
        return buildRowX(newRow, value, rowX, alias);
    }
    default RowX buildRowX(RowX newRow, Object value, RowX rowX, String alias) {
        RowMeta outRowMeta = getOutRowMeta();
        RowMeta inRowMeta = getInRowMeta();
        int idx;
        int size = outRowMeta.getFieldCount();
        int inSize = rowX.size();
        // With no alias, every output field is filled by looking up its alias in the input layout;
        // with an alias, matching fields get the given value and the rest are copied the same way.
        if(null == alias) {
            for (int i = 0; i < size; i++) {
                idx = getIndexBy(outRowMeta.getField(i).getAlias(), inRowMeta);
                if (idx >= 0 && idx < inSize) {
                    newRow.set(i, rowX.get(idx));
                }
            }
        } else {
            for (int i = 0; i < size; i++) {
                if(outRowMeta.getField(i).getAlias().equals(alias)
                || outRowMeta.getField(i).getName().equals(alias)
                ) {
                    newRow.set(i, value);
                } else {
                    idx = getIndexBy(outRowMeta.getField(i).getAlias(), inRowMeta);
                    if (idx >= 0 && idx < inSize) {
                        newRow.set(i, rowX.get(idx));
                    }
                }
            }
        }
        return newRow;
    }

    default Object getValue(String name, RowX rowX) {
        int idx = getIndexBy(name, getInRowMeta());
        if(idx >= 0) {
            return rowX.get(idx);
        }
        return null;
    }
    /**
     * 通过参数定义获取值
     * @param param 参数定义 see: FuncParam
     * @param rowX 入参源数据信息
     * @param mapEnv 环境变量
     * @return 参数值
     */
    default Object getValue(FuncParam param, RowX rowX, Map<String, FuncEnv> mapEnv) {
        String val;
        int idx;
        val = D.s(param.getValue());
        if(param.getRef() == FuncParamRefEnum.ROWX) {
            idx = getIndexBy(val, getInRowMeta());
            if (idx >= 0) {
                return rowX.get(idx);
            }
            return val;
        } else if(param.getRef() == FuncParamRefEnum.ENV) {
            // For ENV references this returns the FuncEnv entry itself, or null when the key is
            // absent, not the entry's value.
            if(null != mapEnv) {
                return mapEnv.get(val);
            }
            return val;
        } else {
            return val;
        }
    }

    default List<Row> getCacheRows(CachedDataSet cds, Log log) {
        try {
            // Datasets under 150000 rows are cached in the common cache under the dataset's cache
            // id, so repeated calls reuse the loaded list; larger ones are read in full on each
            // call.
            if(cds.getRowCount() < 150000) {
                return (List) CacheGenFactory.getCommonCache().getOrLoad(cds.getCacheId(), ()->{
                    return cds.getList(0, cds.getRowCount());
                });
            }
            return cds.getList(0, cds.getRowCount());
        } catch (Exception e) {
            // Any failure is logged when a log is given and null is returned, so callers must
            // handle a null list.
            if(null != log)log.error(e.getMessage(), e);
        }
        return null;
    }

}
