/*
 * Parses JSON into a SampleDAGTree, tags it as a rule job, saves it, and adds it to a forest
 * alongside any trees already there. submit has an empty body, so it builds and runs nothing.
 */
package kd.epm.epbs.business.dataengine.schedule;

import kd.epm.epbs.business.dataengine.computing.FuncEnv;
import kd.epm.epbs.business.dataengine.computing.OutputCallback;
import kd.epm.epbs.business.dataengine.enums.schedule.JobTypeEnum;
import kd.epm.epbs.business.dataengine.schedule.dag.DAGForest;
import kd.epm.epbs.business.dataengine.schedule.dag.DAGTree;
import kd.epm.epbs.business.dataengine.schedule.dag.SampleDAGTree;

public class RuleJob extends JobWrapper {
    private static RuleJob instance = null;

    public static RuleJob getInstance() {
        if (null == instance) {
            instance = new RuleJob();
        }
        return instance;
    }

    @Override
    public DAGForest treePlanting(DAGForest forest, String json, FuncEnv... envs) {
        // A non-JSON string returns null, not the forest.
        if (!ScheduleUtils.isJsonString(json)) {
            return null;
        }

        // Appends to the forest's existing trees instead of replacing them.
        forest.addTree(buildTree(json, null, envs));
        return forest;
    }

    @Override
    public void submit(DAGTree topTree, OutputCallback callback, FuncEnv... envs) {
    }

    @Override
    public DAGTree buildTree(String json, Long taskId, FuncEnv... envs) {
        SampleDAGTree dagTree = new SampleDAGTree();

        dagTree.buildFromJson(json, envs);
        dagTree.setTaskId(taskId);
        dagTree.setType(JobTypeEnum.RULE);
        // Saved after the task id and rule type are set, so the stored job carries both.
        saveJob(dagTree, json);
        return dagTree;
    }
}
