/*
 * Builds the row-level map function for a transfer node, and parses the JSON parts of the
 * expression that some function types need. factory reads the function type from the node, builds
 * the shared function expression with the environment values, picks the output metadata and then
 * picks the concrete class. buildMappingExpress produces the map definitions that the two
 * mapping-cache types use, and buildScriptsExpress produces the script list for the script type.
 * Both parsers read fixed keys of the expression object, laid out as in the sample in the comment
 * on buildMappingExpress.
 */
package kd.epm.epbs.business.dataengine.computing.funcs.map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.RowMeta;
import kd.bos.algox.MapFunction;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.epm.epbs.business.dataengine.computing.FuncEnv;
import kd.epm.epbs.business.dataengine.computing.FuncExpress;
import kd.epm.epbs.business.dataengine.computing.FuncParam;
import kd.epm.epbs.business.dataengine.computing.MappingExpress;
import kd.epm.epbs.business.dataengine.computing.MappingExpressField;
import kd.epm.epbs.business.dataengine.computing.MappingExpressOn;
import kd.epm.epbs.business.dataengine.computing.funcs.FunctionFactory;
import kd.epm.epbs.business.dataengine.computing.funcs.map.script.ScriptExpress;
import kd.epm.epbs.business.dataengine.computing.funcs.map.script.ScriptMapFunction;
import kd.epm.epbs.business.dataengine.enums.computing.FuncParamRefEnum;
import kd.epm.epbs.business.dataengine.enums.computing.MapFuncTypeEnum;
import kd.epm.epbs.business.dataengine.schedule.dag.TransferNode;
import kd.epm.epbs.common.util.D;

/**
 * 作业算子工厂。
 */
public class MapFunctionFactory extends FunctionFactory {

    /**
     * 生成一个算子。
     *
     * @param transfer 算子的配置信息。
     * @param jobName 作业名称。
     * @return 一个算子。
     */
    public static MapFunction factory(TransferNode transfer, String jobName, FuncEnv[] envs, RowMeta inMeta) {

        String func = transfer.getFunc();
        // The switch below branches on this value, and types it does not name fall to the
        // EmptyMapFunction copy.
        MapFuncTypeEnum funcType = MapFuncTypeEnum.getBy(func);

        // Built once here for all types, though the division type does not use it and builds its
        // own expression from the same JSON.
        FuncExpress express = buildFuncExpress(transfer.getExpress(), envs);

        RowMeta outMeta;
        // The node's own metadata is used only when it has fields; otherwise the output keeps the
        // input layout, which EmptyMapFunction then copies one to one.
        if (null != transfer.getRowMeta() && transfer.getRowMeta().getFieldCount() != 0) {
            outMeta = transfer.getRowMeta();
        } else {
            outMeta = inMeta;
        }

        switch (funcType) {
            case CONCAT:
                return new ConcatMapFunction(inMeta, express, outMeta, jobName);
            case LEN:
                return new LenMapFunction(inMeta, express, outMeta, jobName);
            case BIZ:
                return new BusinessMapFunction(inMeta, express, outMeta, jobName);
            case MAPCACHE:
                return new MappingCacheMapFunction(inMeta, express, outMeta, jobName, buildMappingExpress(transfer.getExpress()));
            case RULEMAPCACHE:
                return new RuleMappingCacheMapFunction(inMeta, express, outMeta, jobName, buildMappingExpress(transfer.getExpress()));
            case COLASMD:
                // Only the two column-model types receive the node's ignoreException flag.
                return new ColasmdMapFunction(inMeta, express, outMeta, jobName, transfer.isIgnoreException());
            case RULECOLASMD:
                return new RuleColasmdMapFunction(inMeta, express, outMeta, jobName, transfer.isIgnoreException());
            // The balance and check types use the node's metadata for both input and output, and
            // DIV and SCRIPT use it for output, so none of these get the input-layout fallback
            // chosen above.
            case BALANCE:
                return new BalanceMapFunction(transfer.getRowMeta(), express, transfer.getRowMeta(), jobName);
            case CHECK_BALANCE:
                return new CheckBalanceMapFunction(transfer.getRowMeta(), express, transfer.getRowMeta(), jobName);
            case CHECK_CONVERT:
                return new CheckConvertMapFunction(transfer.getRowMeta(), express, transfer.getRowMeta(), jobName);
            case DIV:
                // 除法
                return new DivMapFunction(inMeta, buildDivExpress(transfer.getExpress(), envs), transfer.getRowMeta(), jobName);
            case SCRIPT:
                return new ScriptMapFunction(inMeta, express, transfer.getRowMeta(), buildScriptsExpress(transfer.getExpress()), jobName);
            default:
                return new EmptyMapFunction(inMeta, express, outMeta, jobName);

        }
    }


    /**
     * {
     * "partitions":1
     * "maps": [{
     * "fields": [{
     * "name": "BGT_COST_DETAIL_E",
     * "alias": "sub_ACCT_NUMBER",
     * "field": "ACCT_NUMBER"
     * }],
     * "on": [{
     * "left": "BUDGETORG_NUMBER",
     * "right": {
     * "value": "584513502465836032",
     * "type": "1",
     * "partitionKey": false,
     * "ref": "0"
     * }
     * }],
     * "sources": []
     * }]
     * }
     *
     * @param jExpr 表达式。
     * @return 映射。
     */
    public static MappingExpress[] buildMappingExpress(JSONObject jExpr) {
        // One partition count is shared by every map; a missing, zero or negative value becomes 1
        // through the max below.
        int partitions = 0;
        if (jExpr.containsKey("partitions")) {
            partitions = D.i(jExpr.get("partitions"));
        }
        partitions = Math.max(partitions, 1);
        JSONArray mapArray = jExpr.getJSONArray("maps");
        if (null != mapArray && !mapArray.isEmpty()) {
            int size = mapArray.size();
            // Each slot keeps the index of its JSON entry, so an entry without fields leaves a
            // null slot, which MappingCacheMapFunction.process skips.
            MappingExpress[] maps = new MappingExpress[size];
            for (int i = 0; i < size; i++) {
                JSONObject jsonObject = mapArray.getJSONObject(i);
                JSONArray fieldArray = jsonObject.getJSONArray("fields");
                if (null != fieldArray && !fieldArray.isEmpty()) {
                    maps[i] = new MappingExpress();
                    maps[i].setPartitions(partitions);
                    maps[i].setFields(new MappingExpressField[fieldArray.size()]);
                    MappingExpressField[] fields = maps[i].getFields();
                    for (int j = 0; j < fieldArray.size(); j++) {
                        JSONObject jObj = fieldArray.getJSONObject(j);
                        // A null field object leaves a null entry in the fields array.
                        if (null != jObj) {
                            fields[j] = new MappingExpressField(jObj.getString("name"), jObj.getString("alias"), jObj.getString("field"));
                        }
                    }

                    JSONArray onArray = jsonObject.getJSONArray("on");
                    if (null != onArray && !onArray.isEmpty()) {
                        maps[i].setOn(new MappingExpressOn[onArray.size()]);
                        for (int j = 0; j < onArray.size(); j++) {
                            JSONObject jObj = onArray.getJSONObject(j);
                            // Each join condition pairs a cached-row column name (left) with a
                            // parameter (right). The parameter's ref decides whether its value is
                            // a literal, an input-row field or an environment entry.
                            JSONObject right = jObj.getJSONObject("right");
                            FuncParam param = new FuncParam(right.get("value"), right.getString("type"));
                            param.setRef(FuncParamRefEnum.getBy(D.s(right.get("ref"))));
                            if (right.containsKey("partitionKey")) {
                                param.setPartitionKey(D.x(right.getString("partitionKey")));
                            }
                            maps[i].getOn()[j] = new MappingExpressOn(jObj.getString("left"), param);
                        }
                    }

                    JSONArray srcArray = jsonObject.getJSONArray("sources");
                    if (null != srcArray && !srcArray.isEmpty()) {
                        maps[i].setSources(new FuncParam[srcArray.size()]);
                        for (int j = 0; j < srcArray.size(); j++) {
                            JSONObject jObj = srcArray.getJSONObject(j);
                            FuncParam param = new FuncParam(jObj.get("value"), jObj.getString("type"));
                            param.setRef(FuncParamRefEnum.getBy(jObj.getString("ref")));
                            if (jObj.containsKey("partitionKey")) {
                                param.setPartitionKey(D.x(jObj.getString("partitionKey")));
                            }
                            maps[i].getSources()[j] = param;
                        }
                    }

                    // A map that has fields but no sources is rejected, because mapping would have
                    // no cache to search.
                    if (maps[i].getSources() == null || maps[i].getSources().length == 0) {
                        throw new KDBizException(ResManager.loadKDString("MAPCACHE类型的函数，map参数的数据源sources配置不能为空。", "MapFunctionFactory_1", "epm-epml-business"));
                    }
                }
            }
            return maps;
        } else {
            // A missing or empty maps array gives an empty array, so process finds nothing to map.
            return new MappingExpress[0];
        }
    }


    /**
     * Returns an empty list when the expression is null or has no scripts key. Otherwise each
     * script keeps its array order and gets its parameters from the inherited buildParams.
     */
    public static List<ScriptExpress> buildScriptsExpress(JSONObject jExpr) {
        List<ScriptExpress> scripts = new ArrayList<>(8);
        if (null != jExpr && jExpr.containsKey("scripts")) {
            JSONArray jsonArray = jExpr.getJSONArray("scripts");
            int size = jsonArray.size();
            for (int i = 0; i < size; i++) {
                ScriptExpress express = new ScriptExpress();
                JSONObject object = jsonArray.getJSONObject(i);
                express.setName(object.getString("name"));
                express.setAlias(object.getString("alias"));
                express.setExpress(object.getString("express"));
                buildParams(object, express);
                scripts.add(express);
            }
        }
        return scripts;
    }

}
