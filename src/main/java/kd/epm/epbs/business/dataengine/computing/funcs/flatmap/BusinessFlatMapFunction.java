/*
 * Flat-map step that delegates row expansion to a public method named in the expression. That
 * method is invoked reflectively on a new instance of the named class, with the input meta, the
 * row, the output meta and the parameters as maps.
 */
package kd.epm.epbs.business.dataengine.computing.funcs.flatmap;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.algo.RowMeta;
import kd.bos.algox.RowX;
import kd.bos.exception.KDBizException;
import kd.epm.epbs.business.dataengine.computing.FuncExpress;
import kd.epm.epbs.business.dataengine.computing.FuncParam;

public class BusinessFlatMapFunction extends AbsFlatMapFunction {

    private final String className;
    private final String methodName;
    private final List<Map<String, Object>> params;

    public BusinessFlatMapFunction(RowMeta inMeta, FuncExpress express, RowMeta outMeta, String jobName) {
        super(inMeta, express, outMeta, jobName);
        className = express.getClassRef();
        methodName = express.getMethodRef();

        // Parameters are converted to maps once; null or empty parameters give an empty list, and
        // a toMap failure becomes KDBizException.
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
    public List<RowX> process(RowX rowX) {

        // Reflection and instantiation repeat for every row. The target needs a no-arg constructor
        // and a (RowMeta, RowX, RowMeta, List) method returning a list of rows, and any exception
        // is rethrown as KDBizException with its message.
        try {

            Class<?> clazz = Class.forName(className);
            Method method = clazz.getMethod(methodName, RowMeta.class, RowX.class, RowMeta.class, List.class);
            Object instance = clazz.getDeclaredConstructor().newInstance();

            return (List<RowX>) method.invoke(instance, inRowMeta, rowX, outRowMeta, params);
        } catch (Exception e) {
            throw new KDBizException(e.getMessage());
        }
    }


}
