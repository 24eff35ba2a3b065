/*
 * Runs linked (chain) jobs. buildTree parses the JSON into a SampleDAGTree, tags it LINKED and
 * stores the job record, and treePlanting places that one tree in the forest. submit opens an
 * AlgoX session with the tree's parallelism and reads all inputs as one starting data set. It then
 * walks the chain from the tree's root transfer, following only each node's first child and
 * building each step on the previous step's data set. Finally it hands the map from node number to
 * data set to sessionCommit.
 */
package kd.epm.epbs.business.dataengine.schedule;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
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

/**
 * @desc: 链式计算
 */
public class LinkedJob extends JobWrapper {

    /**
     * Shadows the inherited log inside this class.
     */
    private static final Log log = LogFactory.getLog(LinkedJob.class);

    private static LinkedJob instance = null;

    public static LinkedJob getInstance(){
        if(null == instance){
            instance = new LinkedJob();
        }
        return instance;
    }

    /**
     * Private, so getInstance is the only way to obtain a LinkedJob.
     */
    private LinkedJob() { }

    @Override
    public DAGForest treePlanting(DAGForest forest, String json, FuncEnv... envs) {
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
        session.getContext().setParallelism(topTree.getParallelism());
        Input[] inputs = getInputs(topTree);
        // The input data set and every transfer step are built here, before sessionCommit attaches
        // outputs and commits.
        Map<String, DataSetX> dataSetXMap = getDataSetX(topTree, session, inputs, envs);

        sessionCommit(topTree, dataSetXMap, session, callback);
    }

    @Override
    public DAGTree buildTree(String json, Long taskId, FuncEnv... envs) {
        SampleDAGTree dagTree = new SampleDAGTree();
        dagTree.buildFromJson(json, envs);
        dagTree.setTaskId(taskId);
        dagTree.setType(JobTypeEnum.LINKED);
        // 储存job执行参数
        saveJob(dagTree, json);

        return dagTree;
    }

    /**
     * 沿首个子节点依次构造算子，返回各节点编码对应的数据集
     *
     * @param topTree
     * @param session
     * @param inputs
     * @param envs
     * @return
     */
    private Map<String, DataSetX> getDataSetX(DAGTree topTree, JobSession session, Input[] inputs, FuncEnv... envs) {
        // Position i holds the data set feeding the current node, and i+1 holds its result. For
        // example, chain A (MAP) then B (FILTER) gives position 0 for the input, 1 for A's result
        // and 2 for B's, with the map {A: 1, B: 2}.
        LinkedList<DataSetX> dataSetXList = new LinkedList<>();
        DataSetX currDataSetX = null;
        dataSetXList.add(session.fromInput(inputs));
        TransferNode transfer = topTree.getTransfer();
        Map<String, DataSetX> dataSetXMap = new HashMap<>(8);
        int i = 0;
        RowMeta inMeta = null;
        Set<String> joinList = new HashSet<>(4);
        while (true) {
            currDataSetX = dataSetXList.get(i);
            // The first step takes its meta from the first input, so at least one input is
            // required. Later steps use the parent's row meta when a parent node exists, and
            // otherwise keep the previous meta.
            if (null == inMeta) {
                inMeta = topTree.getInputs().get(0).getRowMeta();
            } else if (null != transfer.getParentNode()) {
                inMeta = transfer.getParentNode().getRowMeta();
            }

            switch (transfer.getType()) {
                case MAP:
                    dataSetXList.add(currDataSetX.map(MapFunctionFactory.factory(transfer, topTree.getName(), envs, inMeta)));
                    break;
                case FLATMAP:
                    dataSetXList.add(currDataSetX.flatMap(FlatMapFunctionFactory.factory(transfer, topTree.getName(), envs, inMeta)));
                    break;
                case JOIN:
                    // JOIN reads earlier steps by number from dataSetXMap rather than using the
                    // current data set.
                    dataSetXList.add(JoinFunctionFactory.factory(transfer, topTree.getName(), dataSetXMap, joinList, envs));
                    break;
                case FILTER:
                    dataSetXList.add(FilterFunctionFactory.factory(transfer, topTree.getName(), currDataSetX, envs));
                    break;
                case COGROUP:
                case REDUCE:
                    dataSetXList.add(ReduceFunctionFactory.factory(transfer, topTree.getName(), inMeta, currDataSetX, envs));
                    break;
                default:
                    break;
            }

            i++;
            // Registering each result by node number lets JOIN steps and setAlgoOutputs find it.
            dataSetXMap.put(transfer.getNumber(), dataSetXList.get(i));

            if (null == transfer.getChildren() || transfer.getChildren().isEmpty()) {
                break;
            }
            // Only the first child is followed; other children are never built.
            transfer = transfer.getChildren().get(0);
        }

        return dataSetXMap;
    }
}
