/*
 * Turns a JSON job description into a one-tree DAG forest and submits that tree as a single
 * distributed dataset job. buildTree parses the JSON into a SampleDAGTree, marks it as a SINGLE
 * job and saves it, and treePlanting wraps that tree in the forest. submit opens a session sized
 * by the tree's parallelism and reads all inputs into a first dataset. buildTransferDAG then walks
 * the transfer nodes depth-first, appending one dataset per operator to a shared list and indexing
 * it by node number in a shared map. That map and the leaf nodes gathered on the way feed the
 * end-node check and the session commit.
 */
package kd.epm.epbs.business.dataengine.schedule;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Input;
import kd.bos.algo.RowMeta;
import kd.bos.algox.AlgoX;
import kd.bos.algox.DataSetX;
import kd.bos.algox.JobSession;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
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
import kd.epm.epbs.business.dataengine.schedule.dag.SampleDAGTree;
import kd.epm.epbs.business.dataengine.schedule.dag.TransferNode;

public class SingleJob extends JobWrapper {

    private static final Log log = LogFactory.getLog(SingleJob.class);
    /**
     * Created by getInstance on its first call and returned on every later call; the private
     * constructor stops other code here from making more.
     */
    private static SingleJob instance = null;

    public static SingleJob getInstance() {
        if(null == instance) {
            instance = new SingleJob();
        }
        return instance;
    }

    private SingleJob() {
    }

    /**
     * Description: 构建树
     *
     * @param forest 
     * @param json
     * @param envs
     * @return DAGForest
     */
    @Override
    public DAGForest treePlanting(DAGForest forest, String json, FuncEnv... envs) {

        // A string that fails the JSON check yields null and leaves the forest as it was;
        // otherwise any existing trees are replaced by a one-element list holding a tree built
        // with a null task id.
        if(!ScheduleUtils.isJsonString(json)) {
            //json 格式不对，返回空
            return null;
        }

        forest.setTrees(new ArrayList<>(1));
        forest.getTrees().add(buildTree(json, null, envs));
        return forest;
    }

    /**
     * Description: 提交批量任务处理
     *
     * @param topTree  最上级的树
     * @param callback  任务完成后的回调处理
     * @param envs
     */
    @Override
    public void submit(DAGTree topTree, OutputCallback callback, FuncEnv... envs) {
        // 创建job session
        JobSession session = AlgoX.createSession(topTree.getName(), topTree.getTitle());
        //并行度设置
        session.getContext().setParallelism(topTree.getParallelism());

        //构建数据集
        Input[] inputs = getInputs(topTree);
        //数据集处理链
        LinkedList<DataSetX> dataSetXList = new LinkedList<>();
        //数据集处理链Map， 构建map方便追踪树结构 {“nodeId":DataSetX}
        Map<String, DataSetX> dataSetXMap = new HashMap<>(8);
        //末端节点
        List<TransferNode> endNodes = new ArrayList<>(8);
        //构建第一个数据集
        dataSetXList.add(session.fromInput(inputs));

        //构建所有运算算子
        RowMeta rowMeta = ((InputNode)topTree.getInputs().get(0)).getRowMeta();
        // The root transfer reads the single dataset made from all inputs, using the first input
        // node's row meta, so the list holds exactly one element when the walk begins.
        buildTransferDAG(topTree.getTransfer(), topTree.getName(), dataSetXList, rowMeta, dataSetXMap, endNodes, envs);

        //构建出口
        validityEndNode(endNodes, topTree);

        //提交任务
        sessionCommit(topTree, dataSetXMap, session, callback);
    }


    /**
     * Description: 构建作业树
     *
     * @param json   json
     * @param taskId 任务id
     * @param envs 环境变量
     * @return DAGTree
     */
    @Override
    public DAGTree buildTree(String json, Long taskId, FuncEnv... envs) {

        // The task id and SINGLE type are set before saveJob runs, so the saved tree carries both.
        SampleDAGTree dagTree = new SampleDAGTree();
        dagTree.buildFromJson(json, envs);
        dagTree.setTaskId(taskId);
        dagTree.setType(JobTypeEnum.SINGLE);

        //保存根树
        saveJob(dagTree, json);
        return dagTree;
    }

    /**
     * Description: 构建算子步骤迭代处理
     *
     * @param transfer 当前算子
     * @param jobName 作业名称
     * @param dataSetXList 构建的链结构
     * @param inMeta 入参结构
     * @return void
     */
    private void buildTransferDAG(TransferNode transfer, String jobName, LinkedList<DataSetX> dataSetXList, RowMeta inMeta, Map<String, DataSetX> dataSetXMap, List<TransferNode> endNodes, FuncEnv[] envs) {
        //当前链非空
        int idx = dataSetXList.size();
        // idx is read before this node appends its dataset, so after the switch the new dataset
        // sits at position idx; on the root call the list holds only the input dataset, giving idx
        // 1 and parent position 0.
        DataSetX pDataSetX;
        // A node whose parent number is already in the map reads its parent's dataset rather than
        // the last one appended, so a second sibling branches from the shared parent instead of
        // chaining onto the first sibling's output.
        if(null != transfer.getParentNode() && dataSetXMap.containsKey(transfer.getParentNode().getNumber())) {
            //join的特殊处理
            pDataSetX = dataSetXMap.get(transfer.getParentNode().getNumber());
        } else {
            pDataSetX = dataSetXList.get(idx - 1);
        }

        if(null == pDataSetX) {
            return;
        }

        // Fresh on each call and handed only to the join factory, which records in it the node
        // numbers that must not become end nodes.
        Set<String> joinList = new HashSet<>(4);
        //当前算子处理
        switch (transfer.getType()) {
            case MAP:
                //map 算法处理
                dataSetXList.add(pDataSetX.map(MapFunctionFactory.factory(transfer, jobName, envs, inMeta)));
                break;
            case FLATMAP:
                //flatMap 算法处理
                dataSetXList.add(pDataSetX.flatMap(FlatMapFunctionFactory.factory(transfer, jobName, envs, inMeta)));
                break;
            case JOIN:
                //join 算法处理
                dataSetXList.add(JoinFunctionFactory.factory(transfer, jobName, dataSetXMap, joinList, envs));
                break;
            case FILTER:
                //filter算法处理
                dataSetXList.add(FilterFunctionFactory.factory(transfer, jobName, pDataSetX, envs));
                break;
            case COGROUP:
            case REDUCE:
                //reduce 算法处理
                dataSetXList.add(ReduceFunctionFactory.factory(transfer, jobName, inMeta, pDataSetX,envs));
                break;
            default:
                break;
        }

        // Stored under this node's number so that its children and any join referring to it can
        // find it.
        dataSetXMap.put(transfer.getNumber(), dataSetXList.get(idx));

        if(null != transfer.getChildren() && !transfer.getChildren().isEmpty()) {
            for(TransferNode subTransfer : transfer.getChildren()) {
                // Each child takes this node's own row meta as its input meta, and its whole
                // subtree is built before the next sibling starts.
                buildTransferDAG(subTransfer, jobName, dataSetXList, transfer.getRowMeta(), dataSetXMap, endNodes, envs);
            }
        } else {
            //直接出口
            if(!joinList.contains(transfer.getNumber())) {
                // A leaf becomes an end node unless the join built for this same node put its
                // number in joinList.
                endNodes.add(transfer);
            }
        }
    }

}
