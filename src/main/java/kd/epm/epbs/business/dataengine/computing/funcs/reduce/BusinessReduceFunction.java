/*
 * Hands each group to a method named by the expression's class and method references and invokes
 * it by reflection. Parameters are turned into maps once, in the constructor. Every process call
 * loads the class, finds a public method taking RowMeta, Iterable, RowMeta and List, creates an
 * instance through its no-argument constructor and casts the result to RowX. Any failure, a wrong
 * return type included, is rethrown as KDBizException carrying only the message.
 */
package kd.epm.epbs.business.dataengine.computing.funcs.reduce;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.algo.RowMeta;
import kd.bos.algox.RowX;
import kd.bos.exception.KDBizException;
import kd.epm.epbs.business.dataengine.computing.FuncParam;

public class BusinessReduceFunction extends AbsReduceFunction {

    private final String className;
    private final String methodName;
    private final List<Map<String,Object>> params;

    public BusinessReduceFunction(RowMeta inMeta, ReduceExpress express, RowMeta outMeta, String jobName) {
        super(inMeta, express, outMeta, jobName);
        this.className=express.getClassRef();
        this.methodName = express.getMethodRef();
        if(null!=express.getParams()&&express.getParams().length>0){
            params=new ArrayList<>(express.getParams().length);
            try {
                for (FuncParam param : express.getParams()) {
                    params.add(param.toMap());
                }
            } catch (Exception e) {
                throw new KDBizException(e.getMessage());
            }
        }else{
            // An empty list rather than null, so the invoked method always receives a list.
            params = new ArrayList<>(4);
        }
    }

    @Override
    public RowX process(Iterable<RowX> iterable) {
        try {
            Class<?> clazz = Class.forName(className);
            Method method = clazz.getMethod(methodName, RowMeta.class,Iterable.class,RowMeta.class,List.class);
            Object instance = clazz.getDeclaredConstructor().newInstance();
            Object o = method.invoke(instance,inRowMeta,iterable,outRowMeta,params);
            return (RowX)o;
        }catch (Exception e){
            throw new KDBizException(e.getMessage());
        }
    }
}
