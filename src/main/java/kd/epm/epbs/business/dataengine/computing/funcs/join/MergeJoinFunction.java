/*
 * Builds each output row from a joined pair. Most columns are taken from the left row when the
 * left input has them and otherwise from the right. Columns named in the expression's parameters
 * are instead combined by adding the left and right values. The set of added columns and their
 * types is fixed at construction, and each must have one of five accepted DataType ordinals or
 * construction fails.
 */
package kd.epm.epbs.business.dataengine.computing.funcs.join;

import java.util.HashMap;
import java.util.Map;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.JoinType;
import kd.bos.algo.RowMeta;
import kd.bos.algox.RowX;
import kd.bos.dataentity.resource.ResManager;
import kd.epm.epbs.business.dataengine.DataEngineException;
import kd.epm.epbs.business.dataengine.computing.FuncParam;
import kd.epm.epbs.common.constant.epdm.DataEngineErrorCode;
import kd.epm.epbs.common.util.D;
import kd.epm.epbs.common.util.StringUtils;

public class MergeJoinFunction extends AbsJoinFunction {

    /**
     * Maps a column name to its output DataType, for the columns that are added rather than
     * copied.
     */
    private final Map<String, DataType> mergeFields;

    public MergeJoinFunction(RowMeta lRowMeta, RowMeta rRowMeta, JoinExpress express, RowMeta outRowMeta, String jobName, JoinType joinType) {
        super(lRowMeta, rRowMeta, express, outRowMeta, jobName, joinType);

        //可累积字段
        FuncParam[] params = express.getParams();
        mergeFields = new HashMap<>(4);
        if (null != params && params.length != 0) {
            // Declared outside the loop, so a param with neither a field nor a value reuses the
            // previous param's column name.
            String alias = null;
            for (FuncParam param : params) {
                if (StringUtils.isNotEmpty(param.getField())) {
                    alias = param.getField();
                } else if (param.getValue() != null) {
                    alias = D.s(param.getValue());
                }
                Field field = outRowMeta.getField(alias);
                DataType dt = field.getDataType();
                // 按 DataType 序号判断是否为数值类型
                switch (dt.ordinal) {
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                    case 200:

                        mergeFields.put(alias, dt);
                        break;

                    default:
                        throw new DataEngineException(DataEngineErrorCode.FUNC_1004, String.format(ResManager.loadKDString("数据类型无法匹配算子：%s",
                                "MergeJoinFunction_1", "epm-epbs-business", new Object[0]), "MergeJoin"));
                }
            }
        }
    }

    @Override
    public RowX process(RowX row1, RowX row2) { // 获取左 右 字段
        int size = this.outRowMeta.getFieldCount();
        RowX newRow = new RowX(size);
        for (int i = 0; i < size; i++) {
            String alias = outRowMeta.getFieldAlias(i);
            String field = outRowMeta.getFieldName(i);
            // The lookup uses the output field name, while the values themselves are fetched by
            // alias.
            if (mergeFields.containsKey(field)) {
                newRow.set(i, merge(alias, mergeFields.get(field), row1, row2));
            } else {
                newRow.set(i, get(alias, row1, row2));

            }
        }
        return newRow;
    }

    private Object get(String alias, RowX row1, RowX row2) {
        //存在left 以 left 为主
        int idx = lRowMeta.getFieldIndex(alias, false);
        {
            if (idx >= 0) {
                if (null == row1) {
                    return null;
                }
                return row1.get(idx);
            }
            if (null == row2) {
                return null;
            }

            idx = rRowMeta.getFieldIndex(alias, false);
            if (idx >= 0) {
                return row2.get(idx);
            }
        }
        return null;
    }

    /**
     * 数值类型为累加
     */
    private Object merge(String alias, DataType type, RowX row1, RowX row2) {
        //左侧取值
        int idx = lRowMeta.getFieldIndex(alias, false);
        // A side contributes null when its meta lacks the alias or its row is missing, as on the
        // unmatched side of an outer join.
        Object valLeft = null;
        {
            if (idx >= 0) {
                if (null != row1) {
                    valLeft = row1.get(idx);
                }
            }
        }
        //右侧取值
        idx = rRowMeta.getFieldIndex(alias, false);
        Object valRight = null;
        {
            if (idx >= 0) {
                if (null != row2) {
                    valRight = row2.get(idx);
                }
            }
        }

        //数值类型为累加
        switch (type.ordinal) {
            // Ordinals 2 to 4 add the D.i, D.l or D.d forms of both values with +, so a null side
            // is passed to those helpers as is.
            case 2: {

                return D.i(valLeft) + D.i(valRight);
            }
            case 3: {
                return D.l(valLeft) + D.l(valRight);
            }
            case 4: {
                return D.d(valLeft) + D.d(valRight);
            }
            // When both values are present they are combined with add. When only one is present it
            // is returned alone through D.n. When neither is present the case falls through to
            // default and yields null.
            case 5:
            case 200:

            {
                if (null != valLeft && null != valRight) {
                    return D.n(valLeft).add(D.n(valRight));
                }
                if (null != valLeft) {
                    return D.n(valLeft);
                }
                if (null != valRight) {
                    return D.n(valRight);
                }
            }
            default: {
                return null;
            }
        }

    }
}
