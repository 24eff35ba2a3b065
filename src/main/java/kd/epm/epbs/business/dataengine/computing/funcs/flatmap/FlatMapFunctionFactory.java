/*
 * Builds the flat-map function for a transfer node without applying it. The node's func string
 * selects a MapFuncTypeEnum, and its expression is parsed with the environment entries into a
 * FuncExpress. BIZ, MDD_STREAM and DB_STREAM steps take the node's row meta as output meta, which
 * the base constructor replaces with the input meta when null. Any other type gives a pass-through
 * function.
 */
package kd.epm.epbs.business.dataengine.computing.funcs.flatmap;

import kd.bos.algo.RowMeta;
import kd.bos.algox.FlatMapFunction;
import kd.epm.epbs.business.dataengine.computing.FuncEnv;
import kd.epm.epbs.business.dataengine.computing.FuncExpress;
import kd.epm.epbs.business.dataengine.computing.funcs.FunctionFactory;
import kd.epm.epbs.business.dataengine.enums.computing.MapFuncTypeEnum;
import kd.epm.epbs.business.dataengine.schedule.dag.TransferNode;

public class FlatMapFunctionFactory extends FunctionFactory {

    public static FlatMapFunction factory(TransferNode transfer,
                                          String jobName,
                                          FuncEnv[] envs,
                                          RowMeta inMeta
    ) {

        String func = transfer.getFunc();
        MapFuncTypeEnum funcType = MapFuncTypeEnum.getBy(func);
        FuncExpress express = buildFuncExpress(transfer.getExpress(), envs);

        switch (funcType) {
            case BIZ:

                return new BusinessFlatMapFunction(inMeta, express, transfer.getRowMeta(), jobName);
            case MDD_STREAM:

                return new MDDStreamFlatMapFunction(inMeta, express, transfer.getRowMeta(), jobName);
            case DB_STREAM:

                return new DBStreamFlatMapFunction(inMeta, express, transfer.getRowMeta(), jobName);

            default:
                return new EmptyFlatMapFunction(inMeta, express, jobName);
        }

    }


}
