/*
 * Runs join-mode jobs whose tree may have several entrance nodes. buildTree parses the JSON into a
 * JoinDAGTree, tags it JOIN and stores the job record, and treePlanting puts that single tree into
 * the forest. submit opens an AlgoX session and starts from each entrance that has no parent node.
 * From there it recursively derives each node's data set from its parent's, registering every data
 * set in dataSetXMap by node number so JOIN nodes can find their sides. Leaves consumed by a join
 * are dropped from the end nodes, each remaining leaf must have an output, and sessionCommit
 * attaches the outputs and commits.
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
import kd.epm.epbs.business.dataengine.enums.schedule.TransferTypeEnum;
import kd.epm.epbs.business.dataengine.schedule.dag.DAGForest;
import kd.epm.epbs.business.dataengine.schedule.dag.DAGTree;
import kd.epm.epbs.business.dataengine.schedule.dag.InputNode;
import kd.epm.epbs.business.dataengine.schedule.dag.JoinDAGTree;
import kd.epm.epbs.business.dataengine.schedule.dag.TransferNode;

/**
 * @desc: join模式的提交算法
 */
public class JoinJob extends JobWrapper {
    /**
     * Created on the first getInstance call and shared afterwards; JobWrapperFactory keeps the
     * instance returned when it initializes.
     */
    private static JoinJob instance = null;

    public static JoinJob getInstance(){
        if(null == instance){
            instance = new JoinJob();
        }
        return instance;
    }

    @Override
    public DAGForest treePlanting(DAGForest forest, String json, FuncEnv... envs) {
        // Non-JSON input yields null rather than the forest. Otherwise the forest's trees are
        // replaced by a list holding only the new tree, which buildTree has already saved.
        if(!ScheduleUtils.isJsonString(json)){
            return null;
        }
        forest.setTrees(new ArrayList<>(1));
        forest.getTrees().add(buildTree(json, null, envs));

        return forest;
    }

    @Override
    public void submit(DAGTree topTree, OutputCallback callback, FuncEnv... envs) {
        JobSession session = AlgoX.createSession(topTree.getName(), topTree.getTitle());
        // 并发数为4时调整为8
        if(topTree.getParallelism() == 4){
            topTree.setParallelism(8);
        }

        // The running timeout is fixed at 10800 whatever the tree held. sessionCommit reads it
        // back together with the tree's time unit, so the actual limit depends on that unit.
        topTree.setRunningTimeout(10800);
        session.getContext().setParallelism(topTree.getParallelism());
        Map<String, Input> inputMap = getInputMap(topTree);
        Map<String, DataSetX> dataSetXMap = new HashMap<>(8);
        List<TransferNode> endNodes = new ArrayList<>(8);
        Set<String> joinList = new HashSet<>(4);
        // Stays true, ending in the parse error below, unless the tree is a JoinDAGTree with at
        // least one entrance. A tree whose entrances all have parents still passes, with no data
        // sets built.
        boolean error = true;
        if(topTree instanceof JoinDAGTree){
            JoinDAGTree tree = (JoinDAGTree)topTree;
            if(null != tree.getEntrances() && !tree.getEntrances().isEmpty()){
                List<TransferNode> tops = new ArrayList<>(4);
                for (TransferNode transfer: tree.getEntrances()) {
                    if(transfer.getParentNode() == null){
                        tops.add(transfer);
                    }
                }
                if(!tops.isEmpty()) {
                    RowMeta rowMeta;
                    for (TransferNode transfer : tops) {
                        // Entrances whose input number matches an input start from that input's
                        // data set and row meta. The rest get a null data set, which
                        // buildTransferDAG only follows for JOIN nodes.
                        if (null != transfer.getInputNumber() && inputMap.containsKey(transfer.getInputNumber())) {
                            Input input = inputMap.get(transfer.getInputNumber());
                            rowMeta = input.getRowMeta();
                            DataSetX dataSetX = session.fromInput(input);
                            // Job names grow by one level per node: for example, tree T with
                            // entrance A and child B gives "T->A" and then "T->A->B".
                            String jobName = topTree.getName() + "->" + transfer.getNumber();
                            buildTransferDAG(transfer, dataSetX, jobName, rowMeta, dataSetXMap, endNodes, joinList, envs);
                        } else {
                            String jobName = topTree.getName() + "->" + transfer.getNumber();
                            buildTransferDAG(transfer, null, jobName, null, dataSetXMap, endNodes, joinList, envs);
                        }
                    }
                }
                // 移除参与join的尾部节点
                List<TransferNode> joinNodes = new ArrayList<>(4);
                // A leaf can be added to endNodes before a later JOIN puts its number in joinList,
                // so this second pass drops such leaves. For example, if leaf L1 was recorded
                // before join J named it, L1 is removed here and needs no output of its own.
                for (TransferNode node: endNodes) {
                    if(joinList.contains(node.getNumber())){
                        joinNodes.add(node);
                    }
                }

                for (TransferNode node: joinNodes) {
                    endNodes.remove(node);
                }

                // 判断尾节点是否有输出
                validityEndNode(endNodes, topTree);

                error = false;
            }
        }

        if(error) {
            throw new KDBizException(String.format(ResManager.loadKDString("Job执行树%1$s解析错误。", "QueryJob_1", "epm-epml-business", new Object[0]), topTree.getName()));
        }

        sessionCommit(topTree, dataSetXMap, session, callback);
    }

    @Override
    public DAGTree buildTree(String json, Long taskId, FuncEnv... envs) {
        JoinDAGTree dagTree = new JoinDAGTree();
        dagTree.buildFromJson(json, envs);
        dagTree.setTaskId(taskId);
        dagTree.setType(JobTypeEnum.JOIN);
        // 储存job执行参数
        saveJob(dagTree, json);

        return dagTree;
    }

    private void buildTransferDAG(TransferNode transfer, DataSetX pDataSetX, String jobName, RowMeta inMeta, Map<String, DataSetX> dataSetXMap,
                                  List<TransferNode> endNodes, Set<String> joinList, FuncEnv[] envs){
        // Non-JOIN nodes transform their parent's data set, so a missing parent skips the node and
        // its whole subtree. JOIN nodes take their sides from dataSetXMap instead.
        if(null == pDataSetX && transfer.getType() != TransferTypeEnum.JOIN){
            return;
        }
        DataSetX currDataSetX = getDataSetX(transfer, pDataSetX, jobName, inMeta, dataSetXMap, joinList, envs);
        // A null result, as for a type the switch does not handle, stops this branch: the node is
        // neither registered nor counted as an end node.
        if(null != currDataSetX) {
            dataSetXMap.put(transfer.getNumber(), currDataSetX);

            if (null != transfer.getChildren() && !transfer.getChildren().isEmpty()) {
                // 递归构建
                for (TransferNode subTransfer : transfer.getChildren()) {
                    String subJobName = jobName + "->" + subTransfer.getNumber();
                    // Children inherit this node's row meta when it has fields, and otherwise the
                    // meta this node itself received.
                    if (null != transfer.getRowMeta() && transfer.getRowMeta().getFieldCount() != 0) {
                        buildTransferDAG(subTransfer, currDataSetX, subJobName, transfer.getRowMeta(), dataSetXMap, endNodes, joinList, envs);
                    } else {
                        buildTransferDAG(subTransfer, currDataSetX, subJobName, inMeta, dataSetXMap, endNodes, joinList, envs);
                    }
                }
            } else {
                // 添加到末端节点
                if(joinList.contains(transfer.getNumber())){
                    endNodes.remove(transfer);
                } else {
                    endNodes.add(transfer);
                }
            }
        }
    }

    /**
     * Dispatches on transfer type. MAP and FLATMAP call the parent data set directly, and FILTER,
     * COGROUP and REDUCE pass it to their factories. JOIN ignores it and builds from dataSetXMap
     * and joinList. COGROUP and REDUCE share one factory, and any other type returns null.
     */
    protected DataSetX getDataSetX(TransferNode transfer, DataSetX pDataSetX, String jobName, RowMeta inMeta, Map<String, DataSetX> dataSetXMap, Set<String> joinList, FuncEnv[] envs) {
        DataSetX currDataSetX = null;
        switch (transfer.getType()) {
            case MAP:
                currDataSetX = pDataSetX.map(MapFunctionFactory.factory(transfer, jobName, envs, inMeta));
                break;
            case FLATMAP:
                currDataSetX = pDataSetX.flatMap(FlatMapFunctionFactory.factory(transfer, jobName, envs, inMeta));
                break;
            case JOIN:
                currDataSetX = JoinFunctionFactory.factory(transfer, jobName, dataSetXMap, joinList, envs);
                break;
            case FILTER:
                currDataSetX = FilterFunctionFactory.factory(transfer, jobName, pDataSetX, envs);
                break;
            case COGROUP:
            case REDUCE:
                currDataSetX = ReduceFunctionFactory.factory(transfer, jobName, inMeta, pDataSetX, envs);
                break;
            default:
                break;
        }
        return currDataSetX;
    }

    /**
     * Keyed by input number, which entrances reference through getInputNumber. If two inputs share
     * a number, the later one wins.
     */
    private Map<String, Input> getInputMap(DAGTree topTree){
        Map<String, Input> inputs = new HashMap<>(topTree.getInputs().size());
        for (InputNode input : topTree.getInputs()) {
            inputs.put(input.getNumber(), input.buildAlgoInput());
        }

        return inputs;
    }
}
