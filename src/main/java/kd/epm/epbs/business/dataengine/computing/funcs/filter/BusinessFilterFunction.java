/*
 * Filter that delegates each row's keep-or-drop decision to a public method named in the
 * expression. That method is called reflectively on a fresh instance of the named class, with the
 * row and the expression's parameters converted to maps.
 */
package kd.epm.epbs.business.dataengine.computing.funcs.filter;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.algox.RowX;
import kd.bos.exception.KDBizException;
import kd.epm.epbs.business.dataengine.computing.FuncParam;

public class BusinessFilterFunction extends AbsFilterFunction {

    private final String className;
    private final String methodName;
    private final List<Map<String, Object>> params;

    public BusinessFilterFunction(FilterExpress express, String jobName) {
        super(express, jobName);
        className = express.getClassRef();
        methodName = express.getMethodRef();
        // Null or empty parameters give an empty list, so the target method still receives a
        // non-null List; any failure in toMap surfaces as KDBizException.
        if (null == express.getParams() || express.getParams().length <= 0) {
            params = new ArrayList<>(4);
        } else {
            params = new ArrayList<>(express.getParams().length);
            try {
                for (FuncParam param : express.getParams()) {
                    params.add(param.toMap());
                }
            } catch (Exception e) {
                throw new KDBizException(e.getMessage());
            }
        }
    }

    @Override
    public boolean process(RowX rowX) {

        // Class lookup, method lookup and instantiation repeat for every row. The method must take
        // (RowX, List) and return a boolean, and any exception is rethrown as KDBizException
        // carrying its message.
        try {

            Class<?> clazz = Class.forName(className);
            Method method = clazz.getMethod(methodName, RowX.class, List.class);
            Object instance = clazz.getDeclaredConstructor().newInstance();
            return (boolean) method.invoke(instance, rowX, params);
        } catch (Exception e) {
            throw new KDBizException(e.getMessage());
        }
    }

}
