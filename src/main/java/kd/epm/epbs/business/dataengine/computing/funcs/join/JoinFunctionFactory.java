/*
 * Builds the join step of a transfer node. It parses the node's expression, picks the left and
 * right datasets by node code, and chooses an inner, left, right or full join from the node's
 * func. It then applies every key pair and either attaches one of four row functions or selects
 * the output columns by name. Both node codes are added to the caller's joinList, so the caller
 * sees its set changed.
 */
package kd.epm.epbs.business.dataengine.computing.funcs.join;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.RowMeta;
import kd.bos.algox.DataSetX;
import kd.bos.algox.JoinDataSetX;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.util.StringUtils;
import kd.epm.epbs.business.dataengine.computing.FuncEnv;
import kd.epm.epbs.business.dataengine.computing.funcs.FunctionFactory;
import kd.epm.epbs.business.dataengine.enums.computing.JoinFuncTypeEnum;
import kd.epm.epbs.business.dataengine.enums.computing.JoinSelectTypeEnum;
import kd.epm.epbs.business.dataengine.schedule.dag.TransferNode;

public class JoinFunctionFactory extends FunctionFactory {
    /**
     * @param jobName           任务
     * @param dataSetXMap   数据源
     * @param joinList          记录参与 join 的节点编码
     */
    public static DataSetX factory(TransferNode transfer, String jobName, Map<String, DataSetX> dataSetXMap, Set<String> joinList, FuncEnv[] envs) {
        String func = transfer.getFunc();
        JoinFuncTypeEnum funcType = JoinFuncTypeEnum.getBy(func);
        //解析 表达式
        JoinExpress express = buildJoinExpress(transfer.getExpress(), envs);
        //左右数据源
        DataSetX leftSetX;
        DataSetX rightSetX;
        // Exactly two entries are required, looked up as "left" and "right". A code with no
        // matching dataset raises a localized KDBizException naming that code.
        if (null != express.getNumbers() && express.getNumbers().size() == 2) {
            leftSetX = dataSetXMap.get(express.getNumbers().get("left"));
            if (null == leftSetX) {
                throw new KDBizException(String.format(ResManager.loadKDString("JOIN参数指定的编码：%s不存在对应的计算节点。", "JoinFunctionFactory_1", "epm-epml-business", new Object[0]), express.getNumbers().get("left")));
            }
            rightSetX = dataSetXMap.get(express.getNumbers().get("right"));
            if (null == rightSetX) {
                throw new KDBizException(String.format(ResManager.loadKDString("JOIN参数指定的编码：%s不存在对应的计算节点。", "JoinFunctionFactory_1", "epm-epml-business", new Object[0]), express.getNumbers().get("right")));
            }
        } else {
            throw new KDBizException(ResManager.loadKDString("请指定JOIN两边的节点编码。", "JoinFunctionFactory_4", "epm-epml-business", new Object[0]));
        }
        //参数 校验
        validityParams(express.getOn());
        //构建 算子
        joinList.addAll(express.getNumbers().values());

        JoinDataSetX joinDataSetX = null;
        // Any func value other than INNER, LEFT or RIGHT falls to a full join.
        switch (funcType) {
            case INNER:
                joinDataSetX = leftSetX.join(rightSetX);
                break;
            case LEFT:
                joinDataSetX = leftSetX.leftJoin(rightSetX);
                break;
            case RIGHT:
                joinDataSetX = leftSetX.rightJoin(rightSetX);
                break;
            default:
                joinDataSetX = leftSetX.fullJoin(rightSetX);
                break;
        }
        if (null != joinDataSetX) {
            // Pairs are applied in list order, each matching a left dataset field against a right
            // dataset field.
            for (Map<String, String> onRow : express.getOn()) {
                joinDataSetX.on(onRow.get("left"), onRow.get("right"));
            }

            JoinSelectTypeEnum selectType = JoinSelectTypeEnum.getBy(express.getSelectType());
            switch (selectType) {
                case BIZ:
                    // Each function gets both input metas, the node's row meta as the output
                    // layout, and the join type reported by the join dataset itself.
                    return joinDataSetX.withFunc(new BusinessJoinFunction(leftSetX.getRowMeta(), rightSetX.getRowMeta(), express, transfer.getRowMeta(), jobName, joinDataSetX.getJoinType()));
                case PLUS:
                    return joinDataSetX.withFunc(new PlusJoinFunction(leftSetX.getRowMeta(), rightSetX.getRowMeta(), express, transfer.getRowMeta(), jobName, joinDataSetX.getJoinType()));
                case MERGE:
                    return joinDataSetX.withFunc(new MergeJoinFunction(leftSetX.getRowMeta(), rightSetX.getRowMeta(), express, transfer.getRowMeta(), jobName, joinDataSetX.getJoinType()));
                case UPSERT:
                    return joinDataSetX.withFunc(new UpsertJoinFunction(leftSetX.getRowMeta(), rightSetX.getRowMeta(), express, transfer.getRowMeta(), jobName, joinDataSetX.getJoinType()));
                // Any other select type becomes a plain projection. A field named amount with
                // alias total is selected as "amount AS total", while a field whose alias equals
                // its name is selected by name alone.
                default:
                    RowMeta rowMeta = transfer.getRowMeta();
                    int fieldCount = rowMeta.getFieldCount();
                    String[] fields = new String[fieldCount];
                    for (int i = 0; i < fieldCount; i++) {
                        String fieldName = rowMeta.getField(i).getName();
                        String fieldAlias = rowMeta.getField(i).getAlias();
                        if (fieldName.equals(fieldAlias)) {
                            fields[i] = fieldName;
                        } else {
                            fields[i] = fieldName + " AS " + fieldAlias;
                        }
                    }
                    return joinDataSetX.select(fields);
            }

        }

        return joinDataSetX;
    }

    /**
     * Rejects a null or empty list, then checks only the first pair's left and right keys for
     * emptiness; later pairs are not checked here.
     */
    public static void validityParams(List<Map<String, String>> params) {
        if (null == params || params.isEmpty()) {
            throw new KDBizException(ResManager.loadKDString("JOIN必须指定两个链接参数。", "JoinFunctionFactory_2", "epm-epml-business", new Object[0]));
        }
        if (StringUtils.isEmpty(params.get(0).get("left")) || StringUtils.isEmpty(params.get(0).get("right"))) {
            throw new KDBizException(ResManager.loadKDString("JOIN链接参数的key值不能为空。", "JoinFunctionFactory_3", "epm-epml-business", new Object[0]));
        }
    }
}
