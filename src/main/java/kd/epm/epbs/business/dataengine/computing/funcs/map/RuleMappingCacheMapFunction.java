/*
 * Maps each input row to an output row in two steps. First it copies every input field whose name
 * matches an output field. Then it overwrites chosen output fields with values taken from rows
 * found through the configured mapping expressions. process collects those values into a map keyed
 * by output field name, and buildRowX acts both as the bulk copier and as the single-field setter.
 * match is overridden so that Date operands are compared by their OLAP date string.
 */
package kd.epm.epbs.business.dataengine.computing.funcs.map;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algox.RowX;
import kd.bos.db.DB;
import kd.epm.epbs.business.dataengine.computing.FuncExpress;
import kd.epm.epbs.business.dataengine.computing.MappingExpress;
import kd.epm.epbs.business.dataengine.computing.MappingExpressField;
import kd.epm.epbs.business.dataengine.enums.computing.FuncParamRefEnum;
import kd.epm.epbs.common.util.ArrayUtils;
import kd.epm.epbs.common.util.OlapDateUtils;
import kd.epm.epbs.common.util.StringUtils;

public class RuleMappingCacheMapFunction extends MappingCacheMapFunction {

    public RuleMappingCacheMapFunction(RowMeta inMeta, FuncExpress express, RowMeta outMeta, String jobName, MappingExpress[] maps) {
        super(inMeta, express, outMeta, jobName, maps);
    }

    /**
     * With no mapping expressions the row is only copied across by field name. Otherwise a fresh
     * id is stored under fid and each usable expression looks up its row. A field named CONST
     * contributes its alias as a literal under its field key; any other field copies the found
     * row's value into its alias key. Keys repeated across expressions are overwritten, so the
     * last expression that finds a row wins.
     */
    @Override
    public RowX process(RowX rowX) {
        if (getMaps() == null) {
            return buildRowX(new RowX(getOutRowMeta().getFieldCount()), null, rowX, "");
        }
        Map<String, Object> valMap = new HashMap<>(8);
        valMap.put("fid", DB.genGlobalLongId());
        for (MappingExpress map : getMaps()) {
            if (null == map || ArrayUtils.isEmpty(map.getFields())) {
                continue;
            }
            Row findRow = mapping(rowX, map);
            if (findRow == null) {
                continue;
            }

            for (MappingExpressField f : map.getFields()) {
                if (FuncParamRefEnum.CONST.name().equals(f.getName())) {
                    valMap.put(f.getField(), f.getAlias());
                } else {
                    valMap.put(f.getAlias(), findRow.get(f.getField()));
                }
            }
        }

        // The copied row is built first, and each collected value then replaces only the output
        // slot whose name equals its key; keys with no output field are dropped.
        if (!valMap.isEmpty()) {
            RowX newRow = buildRowX(new RowX(getOutRowMeta().getFieldCount()), null, rowX, "");
            valMap.forEach((key, val) -> {
                if (getIndexBy(key, getOutRowMeta()) >= 0) {
                    buildRowX(newRow, val, rowX, key);
                }
            });
            return newRow;
        }

        return buildRowX(new RowX(getOutRowMeta().getFieldCount()), null, rowX, "");
    }

    /**
     * A Date is turned into its OLAP date string before comparison, so a Date and a String holding
     * the same date text can match. When neither side yields a non-empty date string, the original
     * objects go to the parent comparison.
     */
    @Override
    protected boolean match(Object left, Object right) {
        String leftStr = null;
        if (left instanceof Date) {
            leftStr = OlapDateUtils.getOlapDateString(left);
        }
        String rightStr = null;
        if (right instanceof Date) {
            rightStr = OlapDateUtils.getOlapDateString(right);
        }
        if (!StringUtils.isNotEmpty(leftStr) && !StringUtils.isNotEmpty(rightStr)) {
            return super.match(left, right);
        }
        return super.match(getNewStr(left, leftStr), getNewStr(right, rightStr));
    }

    /**
     * Returns the converted string when one was produced, else the original operand.
     */
    private Object getNewStr(Object origin, Object transfer) {
        return Objects.isNull(transfer) ? origin : transfer;
    }

    /**
     * Works in two modes chosen by alias. If an output field's name equals alias, only that slot
     * receives value and the row is returned at once. Otherwise every output field whose name is
     * found in the input meta is copied from rowX and value is ignored; the inSize check skips
     * indexes beyond the actual row length. Passing an empty alias is how process asks for the
     * plain copy.
     */
    @Override
    public RowX buildRowX(RowX newRow, Object value, RowX rowX, String alias) {
        RowMeta outRowMeta = getOutRowMeta();
        RowMeta inRowMeta = getInRowMeta();
        int size = outRowMeta.getFieldCount();
        int inSize = rowX.size();
        for (int i = 0; i < size; i++) {
            if (outRowMeta.getField(i).getName().equals(alias)) {
                newRow.set(i, value);
                return newRow;
            }
        }

        for (int i = 0; i < size; i++) {
            //name与alias在E层目前是一致的
            //在计算层面，数据通过建模统一别名之后，上游输出字段的别名 = 其在下游map函数中输入字段的名字
            int idx = getIndexBy(outRowMeta.getField(i).getName(), inRowMeta);

            if (idx >= 0 && idx < inSize) {
                newRow.set(i, rowX.get(idx));
            }
        }
        return newRow;
    }
}
