/*
 * Adds columns looked up in cached data sets to each input row. For each map definition, it finds
 * the first cached row whose join conditions all match the current row, then copies the chosen
 * columns into the output under their aliases. mapping decides the order in which a map's sources
 * are searched, starting from the one the partition index picks. mappingFromCache turns a source
 * into a cache id and scans that cache's rows. Values are compared through match, which subclasses
 * can override.
 */
package kd.epm.epbs.business.dataengine.computing.funcs.map;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import kd.bos.algo.Algo;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algox.RowX;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.epbs.business.dataengine.computing.FuncEnv;
import kd.epm.epbs.business.dataengine.computing.FuncExpress;
import kd.epm.epbs.business.dataengine.computing.FuncParam;
import kd.epm.epbs.business.dataengine.computing.IFunction;
import kd.epm.epbs.business.dataengine.computing.MappingExpress;
import kd.epm.epbs.business.dataengine.computing.MappingExpressField;
import kd.epm.epbs.business.dataengine.computing.MappingExpressOn;
import kd.epm.epbs.business.dataengine.enums.computing.FuncParamRefEnum;
import kd.epm.epbs.common.util.D;

/**
 * 映射算子，将目标对象缓存到内存中，利用内存数据进行映射。
 */
public class MappingCacheMapFunction extends AbsMapFunction implements IFunction {
    private static final Log log = LogFactory.getLog(MappingCacheMapFunction.class);

    /**
     * May hold null entries from buildMappingExpress; process skips those and also maps without
     * fields.
     */
    private final MappingExpress[] maps;

    public MappingCacheMapFunction(RowMeta inMeta, FuncExpress express, RowMeta outMeta, String jobName, MappingExpress[] maps) {
        super(inMeta, express, outMeta, jobName);
        this.maps = maps;
    }

    @Override
    public RowX process(RowX rowX) {

        // A later map overwrites an earlier map's value when both use the same alias.
        Map<String, Object> valMap = new HashMap<>(8);
        if (null != maps) {
            for (MappingExpress map : maps) {
                if (null == map || null == map.getFields() || map.getFields().length == 0) {
                    continue;
                }
                Row findRow = mapping(rowX, map);
                if (null != findRow) {
                    for (MappingExpressField f : map.getFields()) {
                        // f.getField() names a column of the cached row, and f.getAlias() names
                        // the output column it fills.
                        valMap.put(f.getAlias(), findRow.get(f.getField()));
                    }
                }
            }
        }

        RowX newRow = new RowX(this.getOutRowMeta().getFieldCount());
        if (!valMap.isEmpty()) {
            // When no value was found, one call with a null value and an empty alias is still
            // made, so the base buildRowX still runs on the input row.
            valMap.forEach((key, val) -> buildRowX(newRow, val, rowX, key));
        } else {
            buildRowX(newRow, null, rowX, "");
        }

        return newRow;
    }

    /**
     * 映射。
     *
     * @param rowX           当前对象。
     * @param mappingExpress 映射关系。
     * @return 映射后的对象。
     */
    protected Row mapping(RowX rowX, MappingExpress mappingExpress) {
        FuncParam[] sources = mappingExpress.getSources();
        int size = sources.length;
        FuncParam[] partParams = new FuncParam[mappingExpress.getOn().length];
        for (int i = 0; i < mappingExpress.getOn().length; i++) {
            partParams[i] = mappingExpress.getOn()[i].getRight();
        }
        // partition gets the right-hand sides of the join conditions and the partition count, and
        // returns the source to try first.
        int idx = partition(rowX, getMapEnv(), getInRowMeta(), partParams, mappingExpress.getPartitions());
        Row findRow = null;
        // An index past the last source is not used directly; every source is then scanned in
        // order.
        if (idx < size) {
            findRow = mappingFromCache(rowX, sources[idx], mappingExpress);
        }
        if (null != findRow) {
            return findRow;
        } else {
            // Falls back to the other sources in order, skipping the one already tried: with three
            // sources and idx 1, the search order is 1, 0, 2.
            for (int i = 0; i < size; i++) {
                if (i != idx) {
                    findRow = mappingFromCache(rowX, sources[i], mappingExpress);
                    if (null != findRow) {
                        return findRow;
                    }
                }
            }
        }
        return findRow;
    }

    private Row mappingFromCache(RowX rowX, FuncParam param, MappingExpress mappingExpress) {
        String val = D.s(param.getValue());
        String cacheId;
        if (param.getRef() == FuncParamRefEnum.ENV) {
            if (null != getMapEnv()) {
                // Environment keys for the cache id are looked up in upper case; the
                // join-condition lookup further down uses the value as given.
                FuncEnv env = (FuncEnv) getMapEnv().get(null != val ? val.toUpperCase(Locale.ENGLISH) : null);
                if (null == env) {
                    cacheId = val;
                } else {
                    cacheId = D.s(env.getValue());
                }
            } else {
                cacheId = val;
            }
        } else {
            cacheId = val;
        }
        // With no cache id or no cached rows this source has no match, and mapping goes on to the
        // next source.
        if (null == cacheId) {
            return null;
        }
        List<Row> rows = getCacheRows(Algo.getCacheDataSet(cacheId), log);
        if (null == rows) {
            return null;
        }
        Row findRow = null;
        for (Row row : rows) {
            boolean found = true;

            for (MappingExpressOn field : mappingExpress.getOn()) {
                Object left;
                try {
                    // If reading the left column throws, that condition is skipped and does not
                    // count against the row.
                    left = row.get(field.getLeft());
                } catch (Exception e) {
                    continue;
                }

                Object right;
                val = D.s(field.getRight().getValue());

                if (field.getRight().getRef() == FuncParamRefEnum.ROWX) {
                    int idx = getIndexBy(val);
                    if (idx >= 0) {
                        Object t = rowX.get(idx);
                        right = t;
                    } else {
                        right = val;
                    }
                } else if (field.getRight().getRef() == FuncParamRefEnum.ENV) {
                    if (null != getMapEnv()) {
                        FuncEnv env = (FuncEnv) getMapEnv().get(val);
                        // A named environment entry that is missing makes the right side null,
                        // which matches only a null column value.
                        right = null != env ? env.getValue() : null;
                    } else {
                        right = val;
                    }
                } else {
                    right = val;
                }

                if (!match(left, right)) {
                    found = false;
                    break;
                }
            }
            // The first row that meets every condition wins; with an empty condition array, the
            // first cached row is returned.
            if (found) {
                findRow = row;
                break;
            }
        }
        return findRow;
    }

    /**
     * 比较两个对象是否一致。
     *
     * @param left  对象1
     * @param right 对象2
     * @return true一致，false不一致。
     */
    protected boolean match(Object left, Object right) {
        // Objects.equals also needs the types to be equal, so a Long 5 in the cache does not match
        // a String "5" from the input row.
        return Objects.equals(left, right);
    }


    public MappingExpress[] getMaps() {
        return maps;
    }
}
