/*
 * Delegates each joined row pair to a method named in the join expression, found by reflection on
 * every call. The expression's parameters are turned into maps once at construction and passed
 * along unchanged.
 */
package kd.epm.epbs.business.dataengine.computing.funcs.join;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.algo.JoinType;
import kd.bos.algo.RowMeta;
import kd.bos.algox.RowX;
import kd.bos.exception.KDBizException;
import kd.epm.epbs.business.dataengine.computing.FuncParam;

public class BusinessJoinFunction extends AbsJoinFunction {

    private final String              className;
    /**
     * 方法名
     */
    private final String              methodName;

    private final List<Map<String, Object>> params;

    public BusinessJoinFunction(RowMeta lRowMeta, RowMeta rRowMeta, JoinExpress express, RowMeta outRowMeta, String jobName, JoinType joinType) {
        super(lRowMeta, rRowMeta, express, outRowMeta, jobName, joinType);
        this.className = express.getClassRef();
        this.methodName = express.getMethodRef();

        // Each FuncParam becomes one map, kept in order, and a failing toMap is rethrown as
        // KDBizException with its message. With no params, an empty list is passed.
        if (null != express.getParams() && express.getParams().length > 0) {
            this.params = new ArrayList<>(express.getParams().length);
            try {
                for (FuncParam param : express.getParams()) {
                    params.add(param.toMap());
                }
            } catch (Exception e) {
                throw new KDBizException(e.getMessage());
            }
        } else {
            this.params = new ArrayList<>(4);
        }
    }

    @Override
    public RowX process(RowX row1, RowX row2) {
        // The target class needs a public no-arg constructor and a public method taking (RowMeta,
        // RowX, RowMeta, RowX, RowMeta, List). A fresh instance is made for each row pair, and any
        // lookup, invocation or cast failure becomes a KDBizException.
        try {
            Class<?> clazz = Class.forName(className);
            Method method = clazz.getMethod(methodName, RowMeta.class, RowX.class, RowMeta.class, RowX.class, RowMeta.class, List.class);
            Object instance = clazz.getDeclaredConstructor().newInstance();
            return (RowX) method.invoke(instance, lRowMeta, row1, rRowMeta, row2, outRowMeta, params);
        } catch (Exception e) {
            throw new KDBizException(e.getMessage());
        }
    }
}
