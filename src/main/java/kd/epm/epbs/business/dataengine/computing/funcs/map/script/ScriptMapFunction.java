/*
 * Produces each output row field by field. An output field whose alias has a script expression
 * gets the result of that script function. Every other field copies the input field of the same
 * name, converted to the output type, or gets null when no such input field exists. Script
 * functions call back into this object for parameter values, the arithmetic rules and the extended
 * input meta.
 */
package kd.epm.epbs.business.dataengine.computing.funcs.map.script;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algox.RowX;
import kd.epm.epbs.business.dataengine.computing.FuncExpress;
import kd.epm.epbs.business.dataengine.computing.funcs.FourFundamentalRules;
import kd.epm.epbs.business.dataengine.computing.funcs.map.AbsMapFunction;
import kd.epm.epbs.business.dataengine.enums.computing.ScriptFuncEnum;
import kd.epm.epbs.common.database.RowMetaPlus;
import kd.epm.epbs.common.util.epdm.DataSetRowUtil;

public class ScriptMapFunction extends AbsMapFunction {
    /**
     * Script expressions keyed by the output alias they compute; a repeated alias keeps the last
     * expression.
     */
    private final Map<String, ScriptExpress> funcMap = new HashMap<>(8);
    private final RowMetaPlus inMetaPlus;
    protected FourFundamentalRules rules;

    private final int[] indexMapping;//逐个复制时。记录输出字段到输入字段的索引映射


    public ScriptMapFunction(RowMeta inRowMeta, FuncExpress express, RowMeta outRowMeta, List<ScriptExpress> scripts, String jobName) {
        super(inRowMeta, express, outRowMeta, jobName);

        if (null != scripts && !scripts.isEmpty()) {
            for (ScriptExpress scriptExpress : scripts) {
                funcMap.put(scriptExpress.getAlias(), scriptExpress);
            }
        }

        inMetaPlus = RowMetaPlus.form(inRowMeta);
        rules = new FourFundamentalRules(getInRowMeta());

        // Resolved once here so process does no name lookup per row; a negative entry means no
        // input field carries that output alias.
        int size = getOutRowMeta().getFieldCount();
        indexMapping = new int[size];
        for (int i = 0; i < size; i++) {
            //name与alias在E层目前是一致的
            //在计算层面，数据通过建模统一别名之后，上游输出字段的别名 = 其在下游map函数中输入字段的名字
            indexMapping[i] = inRowMeta.getFieldIndex(outRowMeta.getFieldAlias(i), false);
        }
    }


    @Override
    public RowX process(RowX rowX) {
        int size = getOutRowMeta().getFieldCount();
        RowX newRow = new RowX(size);

        for (int i = 0; i < size; i++) {
            Field field = outRowMeta.getField(i);
            String alias = field.getAlias();
            if (funcMap.containsKey(alias)) {
                ScriptExpress sExpress = funcMap.get(alias);

                // An unrecognised function name yields a null enum, which exec turns into a null
                // value.
                ScriptFuncEnum funcEnum = ScriptFuncEnum.getBy(sExpress.getName());
                newRow.set(i, exec(field.getDataType(), funcEnum, sExpress, rowX));
            } else {
                int idx = indexMapping[i];
                if (idx >= 0) {
                    newRow.set(i, DataSetRowUtil.convertValue(outRowMeta.getDataType(i), rowX.get(idx)));
                } else {
                    newRow.set(i, null);
                }
            }
        }

        return newRow;
    }

    /**
     * Runs the registered implementation with this object as its context. Only IF results are
     * converted to the output field's data type, since its branches may return values of different
     * types; other results keep the type the function produced.
     */
    private Object exec(DataType type, ScriptFuncEnum func, ScriptExpress express, RowX rowX) {
        if (null == func) {
            //未知函数
            return null;
        }


        Object object = AbsScript.factory(func).exec(express, rowX, this);

        //这里再确保一次类型
        if (func == ScriptFuncEnum.IF) {
            return DataSetRowUtil.convertValue(type, object);
        }

        return object;
    }

    public RowMetaPlus getInMetaPlus() {
        return inMetaPlus;
    }

    public FourFundamentalRules getRules() {
        return rules;
    }
}
