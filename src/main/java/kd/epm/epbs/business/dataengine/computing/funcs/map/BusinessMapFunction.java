/*
 * Runs a Java method named in the expression on each row by reflection. The constructor reads the
 * class and method names and converts the expression's parameters into a list of maps once. For
 * every row, process loads the class, creates an instance with its no-argument constructor, and
 * calls the public method that takes the input RowMeta, the row, the output RowMeta and the
 * parameter list, returning its RowX. Failures in either step are rethrown as KDBizException
 * carrying only the original message.
 */
package kd.epm.epbs.business.dataengine.computing.funcs.map;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.algo.RowMeta;
import kd.bos.algox.RowX;
import kd.bos.exception.KDBizException;
import kd.epm.epbs.business.dataengine.computing.FuncExpress;
import kd.epm.epbs.business.dataengine.computing.FuncParam;

public class BusinessMapFunction extends AbsMapFunction {
    
    private final String className;
    private final String methodName;
    private final List<Map<String, Object>> params;
    
    public BusinessMapFunction(RowMeta inMeta, FuncExpress express,RowMeta outMeta,String jobName) {
        
        super(inMeta, express,outMeta,jobName);
    
        this.className = express.getClassRef();
        this.methodName = express.getMethodRef();
        
        // No parameters gives an empty list rather than null, so the target method always receives
        // a list.
        if (null == express.getParams() || express.getParams().length <= 0) {
            params = new ArrayList<>(4);
            return;
        }
        params = new ArrayList<>(express.getParams().length);
        try {
            for (FuncParam param : express.getParams()) {
                params.add(param.toMap());
            }
        }catch (Exception e){
            throw new KDBizException(e.getMessage());
        }
    }
    
    @Override
    public RowX process(RowX rowX) {
        
        try {
            
            // Lookup and instantiation are repeated for every row, so each call runs on a fresh
            // instance.
            Class<?> clazz = Class.forName(className);
            Method method = clazz.getMethod(methodName, RowMeta.class, RowX.class, RowMeta.class, List.class);
            Object o = clazz.getDeclaredConstructor().newInstance();
            
            return (RowX)method.invoke(o, inRowMeta, rowX, outRowMeta, params);
        }catch (Exception e){
            throw new KDBizException(e.getMessage());
        }
    }
}
