/*
 * Turns a transfer node into a reduced DataSetX. The node's function name selects a
 * ReduceFuncTypeEnum case, and its expression, together with the environments, becomes a
 * ReduceExpress. When the expression names group fields the dataset is grouped first, and each
 * case then works on that Grouper or on the whole dataset. Built-in cases call the library's sum,
 * count, max, min or distinct; the others wrap a reducer class in reduceGroup, with the node's row
 * meta as output layout.
 */
package kd.epm.epbs.business.dataengine.computing.funcs.reduce;

import kd.bos.algo.RowMeta;
import kd.bos.algox.DataSetX;
import kd.bos.algox.Grouper;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.epm.epbs.business.dataengine.computing.FuncEnv;
import kd.epm.epbs.business.dataengine.computing.funcs.FunctionFactory;
import kd.epm.epbs.business.dataengine.enums.computing.ReduceFuncTypeEnum;
import kd.epm.epbs.business.dataengine.schedule.dag.TransferNode;

public class ReduceFunctionFactory extends FunctionFactory {

    /**
     * 根据表达式获取一个函数
     */
    public static DataSetX factory(TransferNode transfer, String jobName, RowMeta inMeta, DataSetX dataSetX, FuncEnv[] envs){
        String func = transfer.getFunc();
        ReduceFuncTypeEnum funcType = ReduceFuncTypeEnum.getBy(func);
        ReduceExpress express = buildReduceExpress(transfer.getExpress(), envs);
        Grouper grouper = null;
        // A null or empty groups array leaves grouper null, so the chosen aggregation runs over
        // the whole dataset as one group.
        if(null!=express.getGroups()&&express.getGroups().length>0) {
            grouper = dataSetX.groupBy(express.getGroups());
        }
        switch (funcType){
            // One parameter passes its field alone, and two or more pass the first two fields;
            // with no parameters the case breaks and ends in the unsupported-function exception.
            case SYSSUM:{//系统算子的聚合
                if(null==grouper){
                    if(oneParam(express)){
                        return dataSetX.sum(express.getParams()[0].getField());
                    }else if(moreParam(express)){
                        return dataSetX.sum(express.getParams()[0].getField(),express.getParams()[1].getField());
                    }
                }else {
                    if(oneParam(express)){
                        return grouper.sum(express.getParams()[0].getField());
                    }else if(moreParam(express)){
                        return grouper.sum(express.getParams()[0].getField(),express.getParams()[1].getField());
                    }
                }
                break;
            }
            case SUM:{
                if(null==grouper){
                    // transfer.getRowMeta becomes the output layout; when it is null the base
                    // class falls back to inMeta.
                    return dataSetX.reduceGroup(new SumReduceFunction(inMeta,express,transfer.getRowMeta(),jobName));
                }else {
                    return grouper.reduceGroup(new SumReduceFunction(inMeta,express,transfer.getRowMeta(),jobName));
                }
            }
            case STRMAX:{
                if(null==grouper){
                    return dataSetX.reduceGroup(new StrMaxReduceFunction(inMeta,express,transfer.getRowMeta(),jobName));
                }else {
                    return grouper.reduceGroup(new StrMaxReduceFunction(inMeta,express,transfer.getRowMeta(),jobName));
                }
            }
            case STRMIN:{
                if(null==grouper){
                    return dataSetX.reduceGroup(new StrMinReduceFunction(inMeta,express,transfer.getRowMeta(),jobName));
                }else {
                    return grouper.reduceGroup(new StrMinReduceFunction(inMeta,express,transfer.getRowMeta(),jobName));
                }
            }
            // Runs on dataSetX with the group fields as distinct keys, whatever grouper holds.
            case DISTINCT:{
                return dataSetX.distinct(express.getGroups());
            }
            // COUNT, MAX and MIN follow the SYSSUM parameter rules: one field, the first two
            // fields, or a break to the exception when there are none.
            case COUNT:{
                if(null==grouper){
                    if(oneParam(express)){
                        return dataSetX.count(express.getParams()[0].getField());
                    }else if(moreParam(express)){
                        return dataSetX.count(express.getParams()[0].getField(),express.getParams()[1].getField());
                    }
                }else {
                    if(oneParam(express)){
                        return grouper.count(express.getParams()[0].getField());
                    }else if(moreParam(express)){
                        return grouper.count(express.getParams()[0].getField(),express.getParams()[1].getField());
                    }
                }
                break;
            }
            case MAX:{
                if(null==grouper){
                    if(oneParam(express)){
                        return dataSetX.max(express.getParams()[0].getField());
                    }else if(moreParam(express)){
                        return dataSetX.max(express.getParams()[0].getField(),express.getParams()[1].getField());
                    }
                }else {
                    if(oneParam(express)){
                        return grouper.max(express.getParams()[0].getField());
                    }else if(moreParam(express)){
                        return grouper.max(express.getParams()[0].getField(),express.getParams()[1].getField());
                    }
                }
                break;
            }
            case MIN:{
                if(null==grouper){
                    if(oneParam(express)){
                        return dataSetX.min(express.getParams()[0].getField());
                    }else if(moreParam(express)){
                        return dataSetX.min(express.getParams()[0].getField(),express.getParams()[1].getField());
                    }
                }else {
                    if(oneParam(express)){
                        return grouper.min(express.getParams()[0].getField());
                    }else if(moreParam(express)){
                        return grouper.min(express.getParams()[0].getField(),express.getParams()[1].getField());
                    }
                }
                break;
            }
            // Each group is pivoted into one row with a column per metric.
            case R2C:{//行转列
                if(null==grouper){
                    return dataSetX.reduceGroup(new RowToColumnReduceFunction(inMeta,express,transfer.getRowMeta(),jobName));
                }else {
                    return grouper.reduceGroup(new RowToColumnReduceFunction(inMeta,express,transfer.getRowMeta(),jobName));
                }
            }
            // Each group goes to a reflectively invoked business method.
            case BIZ:{//自定义
                if(null==grouper){
                    return dataSetX.reduceGroup(new BusinessReduceFunction(inMeta,express,transfer.getRowMeta(),jobName));
                }else {
                    return grouper.reduceGroup(new BusinessReduceFunction(inMeta,express,transfer.getRowMeta(),jobName));
                }
            }
            case DYAGGR:{//动态聚合
                // Checked here, so a missing parameter list fails with its own message before any
                // reducer is built.
                if(express.getParams()!=null && express.getParams().length!=0){
                    if(null == grouper){
                        return dataSetX.reduceGroup(new AggregateReduceFunction(inMeta,express, transfer.getRowMeta(),jobName));
                    }else {
                        return grouper.reduceGroup(new AggregateReduceFunction(inMeta,express,transfer.getRowMeta(),jobName));
                    }
                }else {
                    throw new KDBizException(ResManager.loadKDString("请设置聚合字段参数","ReduceFunctionFactory_1", "epm-epbs-business", new Object[0]));
                }
            }
        }
        // Reached when a case breaks for lack of parameters or when the function type has no case
        // in the switch.
        throw new KDBizException(String.format(ResManager.loadKDString("暂时不支持名称为：%s的Reduce函数。", "ReduceFunctionFactory_1", "epm-epml-business", new Object[0]), func));
    }

    /**
     * True for exactly one parameter; a null array counts as none.
     */
    private static boolean oneParam(ReduceExpress express){
        return null!=express.getParams() && express.getParams().length==1;
    }

    /**
     * True for two or more parameters; callers use only the first two.
     */
    private static boolean moreParam(ReduceExpress express){
        return null!=express.getParams() && express.getParams().length>1;
    }

}
