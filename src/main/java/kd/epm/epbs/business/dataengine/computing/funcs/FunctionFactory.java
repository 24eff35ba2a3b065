/*
 * Turns JSON expression definitions into the engine's expression objects: plain functions,
 * filters, joins, reductions and division expressions. Each builder copies its own keys, attaches
 * the given environments, and calls buildParams for the fields that every expression type shares:
 * classRef, methodRef and the parameter array. Depending on the builder, a key that is absent is
 * either left unset or stored as null.
 */
package kd.epm.epbs.business.dataengine.computing.funcs;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import kd.epm.epbs.business.dataengine.computing.AbsFuncExpress;
import kd.epm.epbs.business.dataengine.computing.FuncEnv;
import kd.epm.epbs.business.dataengine.computing.FuncExpress;
import kd.epm.epbs.business.dataengine.computing.FuncParam;
import kd.epm.epbs.business.dataengine.computing.funcs.filter.FilterExpress;
import kd.epm.epbs.business.dataengine.computing.funcs.join.JoinExpress;
import kd.epm.epbs.business.dataengine.computing.funcs.map.DivExpress;
import kd.epm.epbs.business.dataengine.computing.funcs.reduce.ReduceExpress;
import kd.epm.epbs.business.dataengine.enums.computing.FuncParamOptEnum;
import kd.epm.epbs.business.dataengine.enums.computing.FuncParamRefEnum;
import kd.epm.epbs.common.util.D;

/**
 * @Description 函数表达式构建工厂
 */
public class FunctionFactory {

    /**
     * A null definition still yields an expression that carries the environments, with nothing
     * else set.
     */
    public static FuncExpress buildFuncExpress(JSONObject jExpr, FuncEnv[] envs){
        FuncExpress express = new FuncExpress();
        if(null != jExpr){
            express.setName(jExpr.getString("name"));
            express.setAlias(jExpr.getString("alias"));
            express.setExpress(jExpr.getString("express"));
            buildParams(jExpr, express);
        }
        express.setEnvs(envs);
        return express;
    }

    /**
     * Unlike buildFuncExpress, this builder needs a non-null definition. The partitions and index
     * setters are called only when those keys exist.
     */
    public static FilterExpress buildFilterExpress(JSONObject jExpr, FuncEnv[] envs){
        FilterExpress express = new FilterExpress();
        express.setCondition(jExpr.getString("condition"));
        express.setEnvs(envs);
        if(jExpr.containsKey("partitions")) {
            express.setPartitions(jExpr.getInteger("partitions"));
        }
        if(jExpr.containsKey("index")){
            express.setIndex(jExpr.getInteger("index"));
        }
        buildParams(jExpr, express);
        return express;
    }

    public static JoinExpress buildJoinExpress(JSONObject jExpr, FuncEnv[] envs){
        JoinExpress express = new JoinExpress();
        express.setEnvs(envs);
        // The numbers map is always created, so getNumbers is never null after this builder, even
        // without a numbers key. The map holds at most the keys left and right.
        express.setNumbers(new HashMap<>(2));
        JSONObject numbers = jExpr.getJSONObject("numbers");
        if(null != numbers){
            express.getNumbers().put("left", numbers.getString("left"));
            express.getNumbers().put("right", numbers.getString("right"));
        }
        express.setSelectType(jExpr.getString("selectType"));
        express.setPk(jExpr.getString("pk"));
        buildParams(jExpr, express);
        // Each on entry becomes a small left/right map, one per join condition. If the on array is
        // missing or empty, setOn is never called.
        JSONArray onArray = jExpr.getJSONArray("on");
        if(null != onArray && onArray.isEmpty() == false){
            int size = onArray.size();
            express.setOn(new ArrayList<>(8));
            Map<String, String> row;
            for (int i = 0; i < size; i++) {
                JSONObject jsonObject = onArray.getJSONObject(i);
                row = new HashMap<>(2);
                row.put("left",jsonObject.getString("left"));
                row.put("right",jsonObject.getString("right"));
                express.getOn().add(row);
            }

        }
        return express;
    }

    public static ReduceExpress buildReduceExpress(JSONObject jExpr, FuncEnv[] envs){
        ReduceExpress express = new ReduceExpress();
        express.setEnvs(envs);
        // groupby entries are copied by position into a String array of the same length. A missing
        // or empty array leaves groups unset.
        JSONArray groups = jExpr.getJSONArray("groupby");
        if(null != groups && groups.isEmpty() == false){
            int size = groups.size();
            express.setGroups(new String[size]);
            for (int i = 0; i < size; i++) {
               express.getGroups()[i] = groups.getString(i);
            }
        }
        buildParams(jExpr, express);
        return express;
    }

    /**
     * Sets classRef and methodRef unconditionally, as null when the keys are absent. For a
     * non-empty params array it builds one FuncParam per entry at the same index. ref and opt go
     * through their enums' getBy, with PLUS supplied as the fallback for opt, and partitionKey is
     * set only when that key exists. A missing or empty params array leaves the parameter array
     * unset.
     */
    public static void buildParams(JSONObject jExpr, AbsFuncExpress express) {
        JSONArray params = jExpr.getJSONArray("params");
        express.setClassRef(jExpr.getString("classRef"));
        express.setMethodRef(jExpr.getString("methodRef"));
        if(null != params && params.isEmpty() == false) {
            int size = params.size();
            express.setParams(new FuncParam[size]);
            for (int i = 0; i < size; i++) {
                JSONObject jsonObj = params.getJSONObject(i);
                FuncParam param = new FuncParam(jsonObj.get("value"), jsonObj.getString("type"));
                param.setRef(FuncParamRefEnum.getBy(D.s(jsonObj.get("ref"))));
                param.setOpt(FuncParamOptEnum.getBy(D.s(jsonObj.get("opt")), FuncParamOptEnum.PLUS));
                param.setField(jsonObj.getString("field"));
                if(jsonObj.containsKey("partitionKey")) {
                    param.setPartitionKey(D.x(jsonObj.getString("partitionKey")));
                }
                express.getParams()[i] = param;
            }
        }
    }

    /**
     * Accepts a null definition, as buildFuncExpress does. Each divs element is bound by fastjson
     * to a DivExpress.Express object, and array order is kept.
     */
    public static DivExpress buildDivExpress(JSONObject jExpr, FuncEnv[] envs) {
        DivExpress express = new DivExpress();
        if(null!=jExpr) {
            if (jExpr.containsKey("divs")) {
                JSONArray jsonArray = jExpr.getJSONArray("divs");
                DivExpress.Express[] divs = new DivExpress.Express[jsonArray.size()];
                for (int i = 0; i < jsonArray.size(); i++) {
                    divs[i] = jsonArray.getObject(i, DivExpress.Express.class);
                }
                express.setDivs(divs);
            }
            express.setName(jExpr.getString("name"));
            express.setAlias(jExpr.getString("alias"));
            express.setExpress(jExpr.getString("express"));
            buildParams(jExpr, express);
        }
        express.setEnvs(envs);
        return express;
    }
}
