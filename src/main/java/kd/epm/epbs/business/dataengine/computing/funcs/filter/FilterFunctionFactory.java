/*
 * Applies one filter step of a transfer node to a distributed dataset and returns the filtered
 * dataset. The node's func string picks a FilterFuncTypeEnum, and its expression is parsed
 * together with the environment entries into a FilterExpress. SAMPLE passes the condition string
 * straight to DataSetX.filter, while BIZ, PARTITION and NORMAL wrap the expression in a row-level
 * filter function. Any other type keeps all rows.
 */
package kd.epm.epbs.business.dataengine.computing.funcs.filter;

import java.util.HashMap;
import java.util.Map;

import kd.bos.algox.DataSetX;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.util.StringUtils;
import kd.epm.epbs.business.dataengine.computing.FuncEnv;
import kd.epm.epbs.business.dataengine.computing.FuncParam;
import kd.epm.epbs.business.dataengine.computing.funcs.FunctionFactory;
import kd.epm.epbs.business.dataengine.enums.computing.FilterFuncTypeEnum;
import kd.epm.epbs.business.dataengine.schedule.dag.TransferNode;

public class FilterFunctionFactory extends FunctionFactory {

    public static DataSetX factory(TransferNode transfer, String jobName, DataSetX dataSetX, FuncEnv[] envs) {

        String func = transfer.getFunc();
        FilterFuncTypeEnum funcType = FilterFuncTypeEnum.getBy(func);
        FilterExpress express = buildFilterExpress(transfer.getExpress(), envs);
        switch (funcType) {
            case SAMPLE:
                // SAMPLE needs a condition; an empty one raises a localized KDBizException naming
                // the transfer number.
                if (StringUtils.isEmpty(express.getCondition())) {
                    throw new KDBizException(String.format(ResManager.loadKDString("过滤器%s的表达式配置不能为空。", "FilterFunctionFactory_1", "epm-epml-business", new Object[0]), transfer.getNumber()));
                }

                if (null == express.getParams() || express.getParams().length == 0) {
                    return dataSetX.filter(express.getCondition());
                }

                // Parameters become a name-to-value map for the condition. Entries with an empty
                // field name are dropped, and a repeated name keeps the last value, e.g. a=1 then
                // a=2 binds a to 2.
                Map<String, Object> params = new HashMap<>(express.getParams().length);

                for (FuncParam p : express.getParams()) {
                    if (!StringUtils.isEmpty(p.getField())) {
                        params.put(p.getField(), p.getValue());
                    }
                }
                return dataSetX.filter(express.getCondition(), params);
            case BIZ:

                return dataSetX.filter(new BusinessFilterFunction(express, jobName));
            case PARTITION:
                return dataSetX.filter(new PartitionFilterFunction(dataSetX.getRowMeta(), express, jobName));
            case NORMAL:
                return dataSetX.filter(new NormalFilterFunction(dataSetX.getRowMeta(), express, jobName));
            default:
                return dataSetX.filter(new EmptyFilterFunction(express, jobName));
        }

    }


}
