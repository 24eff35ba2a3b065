/*
 * Builds a query tree from JSON and runs it as a chain of AlgoX dataset operations. treePlanting
 * and buildTree parse the JSON into a QueryDAGTree, tag it as a query, and save it. submit opens a
 * session, reads the tree's inputs into one DataSetX, and starts buildTransferDAG from each
 * entrance that has no parent. buildTransferDAG recursively applies map, flatMap, join, filter or
 * reduce steps, and stores each result by node number in a map that later join steps read. It also
 * collects leaf nodes as end nodes, which are checked before the session is committed with the
 * callback.
 */
package kd.epm.epbs.business.dataengine.schedule;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Input;
import kd.bos.algo.RowMeta;
import kd.bos.algox.AlgoX;
import kd.bos.algox.DataSetX;
import kd.bos.algox.JobSession;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.epm.epbs.business.dataengine.computing.FuncEnv;
import kd.epm.epbs.business.dataengine.computing.OutputCallback;
import kd.epm.epbs.business.dataengine.computing.funcs.filter.FilterFunctionFactory;
import kd.epm.epbs.business.dataengine.computing.funcs.flatmap.FlatMapFunctionFactory;
import kd.epm.epbs.business.dataengine.computing.funcs.join.JoinFunctionFactory;
import kd.epm.epbs.business.dataengine.computing.funcs.map.MapFunctionFactory;
import kd.epm.epbs.business.dataengine.computing.funcs.reduce.ReduceFunctionFactory;
import kd.epm.epbs.business.dataengine.enums.schedule.JobTypeEnum;
import kd.epm.epbs.business.dataengine.schedule.dag.DAGForest;
import kd.epm.epbs.business.dataengine.schedule.dag.DAGTree;
import kd.epm.epbs.business.dataengine.schedule.dag.InputNode;
import kd.epm.epbs.business.dataengine.schedule.dag.QueryDAGTree;
import kd.epm.epbs.business.dataengine.schedule.dag.TransferNode;

public class QueryJob extends JobWrapper {
    /**
     * Created on the first getInstance call; later calls return the same object.
     */
    private static QueryJob instance = null;

    public static QueryJob getInstance() {
        if (null == instance) {
            instance = new QueryJob();
        }
        return instance;
    }

    @Override
    public DAGForest treePlanting(DAGForest forest, String json, FuncEnv... envs) {
        // A non-JSON string returns null, not a forest, so callers must check the result.
        if (!ScheduleUtils.isJsonString(json)) {
            return null;
        }

        // Replaces any trees already in the forest with a list holding only this query tree.
        forest.setTrees(new ArrayList<>(1));
        forest.getTrees().add(buildTree(json, null, envs));
        return forest;
    }

    @Override
    public void submit(DAGTree topTree, OutputCallback callback, FuncEnv... envs) {
        JobSession session = AlgoX.createSession(topTree.getName(), topTree.getTitle());
        // The whole session runs with the parallelism set on the tree.
        session.getContext().setParallelism(topTree.getParallelism());

        Input[] inputs = getInputs(topTree);

        DataSetX dataSetX = session.fromInput(inputs);

        // Stays true unless the tree is a QueryDAGTree with at least one entrance, in which case
        // the exception below is thrown.
        boolean error = true;
        Map<String, DataSetX> dataSetXMap = new HashMap<>(8);
        List<TransferNode> endNodes = new ArrayList<>(8);
        // The first input's row metadata is the starting metadata for every chain, so the tree
        // needs at least one input, and it must be an InputNode.
        RowMeta rowMeta = ((InputNode) topTree.getInputs().get(0)).getRowMeta();
        if (topTree instanceof QueryDAGTree) {
            QueryDAGTree tree = (QueryDAGTree) topTree;
            if (null != tree.getEntrances() && !tree.getEntrances().isEmpty()) {
                error = false;
                List<TransferNode> tops = new ArrayList<>(4);
                for (TransferNode transfer : tree.getEntrances()) {
                    // Entrances with a parent are skipped here because the recursion reaches them
                    // through their parent.
                    if (transfer.getParentNode() == null) {
                        tops.add(transfer);
                    }
                }
                if (!tops.isEmpty()) {
                    for (TransferNode transfer : tops) {
                        // Names grow along the path: tree "T" with entrance "N1" gives "T->N1",
                        // and its child "N2" later gives "T->N1->N2".
                        String jobName = topTree.getName() + "->" + transfer.getNumber();
                        buildTransferDAG(transfer, dataSetX, jobName, rowMeta, dataSetXMap, endNodes, envs);
                    }
                }
                // Runs only after every chain is built, so endNodes holds all leaves collected by
                // the recursion.
                validityEndNode(endNodes, topTree);

                //提交job
                sessionCommit(topTree, dataSetXMap, session, callback);
            }
        }

        if (error) {
            throw new KDBizException(String.format(ResManager.loadKDString("Job执行树%1$s解析错误。", "QueryJob_1", "epm-epml-business", new Object[0]), topTree.getName()));
        }
    }

    @Override
    public DAGTree buildTree(String json, Long taskId, FuncEnv... envs) {
        QueryDAGTree dagTree = new QueryDAGTree();

        dagTree.buildFromJson(json, envs);
        dagTree.setTaskId(taskId);
        dagTree.setType(JobTypeEnum.QUERY);
        // Saved after the task id and type are set, so the stored job carries them.
        saveJob(dagTree, json);
        return dagTree;
    }

    /**
     * 构建查询DAG
     * 将QDAGTree中的节点转化为ALGOX中的节点排列，构建任务执行链
     * @param transfer 操作节点
     * @param pDataSetX 上一个操作节点生成的数据
     * @param jobName 参数，任务名
     * @param inMeta 输入元数据
     * @param dataSetXMap 操作节点保存map
     * @param endNodes 结束节点
     * @param envs 参数
     */
    private void buildTransferDAG(TransferNode transfer, DataSetX pDataSetX, String jobName,
                                  RowMeta inMeta,
                                  Map<String, DataSetX> dataSetXMap,
                                  List<TransferNode> endNodes,
                                  FuncEnv... envs) {
        // A missing parent dataset ends this branch without recording the node.
        if (null == pDataSetX) {
            return;
        }

        DataSetX currDataSetX = null;

        //join 时记录的节点不作为结束节点
        Set<String> joinList = new HashSet<>(4);

        //任务节点调用解析
        switch (transfer.getType()) {
            case MAP:
                currDataSetX = pDataSetX.map(MapFunctionFactory.factory(transfer, jobName, envs, inMeta));
                break;
            case FLATMAP:
                currDataSetX = pDataSetX.flatMap(FlatMapFunctionFactory.factory(transfer, jobName, envs, inMeta));
                break;
            case JOIN:
                // Join ignores pDataSetX and takes its inputs from dataSetXMap, so the nodes it
                // joins must already be built earlier in this traversal.
                currDataSetX = JoinFunctionFactory.factory(transfer, jobName, dataSetXMap, joinList, envs);
                break;
            case FILTER:
                currDataSetX = FilterFunctionFactory.factory(transfer, jobName, pDataSetX, envs);
                break;
            case COGROUP:
                //cogroup 按 reduce 处理
            case REDUCE:
                // COGROUP reaches this case by falling through and is built exactly like REDUCE.
                currDataSetX = ReduceFunctionFactory.factory(transfer, jobName, inMeta, pDataSetX, envs);
                break;
            // Any other type yields no dataset, so the check below drops this node and its whole
            // subtree.
            default:
                break;
        }

        if (null == currDataSetX) {
            return;
        }

        // Keyed by node number, so a repeated number overwrites the earlier dataset that joins
        // would see.
        dataSetXMap.put(transfer.getNumber(), currDataSetX);

        //递归构建分支任务
        if (null != transfer.getChildren() && !transfer.getChildren().isEmpty()) {
            for (TransferNode subTransfer : transfer.getChildren()) {
                String subJobName = jobName + "->" + subTransfer.getNumber();
                // Children receive this node's row metadata only when it has at least one field;
                // otherwise the incoming metadata passes down unchanged.
                if ((null != transfer.getRowMeta()) && (0 != transfer.getRowMeta().getFieldCount())) {
                    buildTransferDAG(subTransfer, currDataSetX, subJobName, transfer.getRowMeta(), dataSetXMap, endNodes, envs);
                } else {
                    buildTransferDAG(subTransfer, currDataSetX, subJobName, inMeta, dataSetXMap, endNodes, envs);
                }
            }
        } else if (!joinList.contains(transfer.getNumber())) {
            // A childless node counts as an end node unless this call's join step recorded its
            // number in joinList.
            endNodes.add(transfer);
        }
    }
}
