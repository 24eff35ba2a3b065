/*
 * Base for job submission strategies. A subclass's buildTree turns JSON into a DAG tree and
 * records it through saveJob. doSubmit then runs the subclass submit, or submitNull when the tree
 * is a null job. On any exception it stores an Error status with the cause text before rethrowing.
 * Subclasses share the helpers here for turning input nodes into algo inputs, attaching outputs to
 * data sets keyed by transfer-node number, checking end nodes and committing the session. saveJob
 * must come before any status update, because updateJobStatus throws when no job record carries
 * the tree's name.
 */
package kd.epm.epbs.business.dataengine.schedule;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.Input;
import kd.bos.algo.Output;
import kd.bos.algox.DataSetX;
import kd.bos.algox.JobSession;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.logorm.LogORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.epbs.business.dataengine.computing.FuncEnv;
import kd.epm.epbs.business.dataengine.computing.OutputCallback;
import kd.epm.epbs.business.dataengine.enums.schedule.JobTypeEnum;
import kd.epm.epbs.business.dataengine.schedule.dag.DAGForest;
import kd.epm.epbs.business.dataengine.schedule.dag.DAGTree;
import kd.epm.epbs.business.dataengine.schedule.dag.InputNode;
import kd.epm.epbs.business.dataengine.schedule.dag.OutputNode;
import kd.epm.epbs.business.dataengine.schedule.dag.TransferNode;
import kd.epm.epbs.common.enums.epdm.DbeJobStatusEnum;
import kd.epm.epbs.common.enums.form.dbe.EpdmDbeJobEnum;
import kd.epm.epbs.common.enums.form.dbe.EpdmDbeLogEnum;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.common.util.TXUtils;
import kd.epm.epbs.common.util.ThrowableHelper;

public abstract class JobWrapper {

    protected static final Log log = LogFactory.getLog(JobWrapper.class);

    public static final String ROOT_NUMBER = "ROOT";

    public static final String NUMBER_SEP = "/";

    protected JobTypeEnum type;

    /**
     * 根据json参数构造计算job树
     * @param forest
     * @param json
     * @param envs
     * @return
     */
    public abstract DAGForest treePlanting(DAGForest forest, String json, FuncEnv... envs);

    /**
     * 执行各种模式的提交算法
     * @param dagTree
     * @param callback
     */
    public abstract void submit(DAGTree dagTree, OutputCallback callback, FuncEnv... envs);

    /**
     * 根据json参数构建basic算法执行树
     * @param json
     * @param taskId
     * @param envs
     * @return
     */
    public abstract DAGTree buildTree(String json, Long taskId, FuncEnv... envs);

    /**
     * 提交计算
     * @param dagTree
     * @param callback
     * @param envs
     */
    public void doSubmit(DAGTree dagTree, OutputCallback callback, FuncEnv... envs){
        // Exceptions from either branch reach the catch. The Error status is written and then the
        // same exception is rethrown, so callers still see the original failure. The exception is
        // the original one unless updateJobStatus itself throws, for example when no job record
        // matches the tree name.
        try {
            if(!dagTree.isNullJob()) {
                submit(dagTree, callback, envs);
            } else {
                submitNull(callback);
            }
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            updateJobStatus(dagTree, DbeJobStatusEnum.Error.getNumber(), ThrowableHelper.generateFirstThreadCauseMessageInfo(e, 30));
            throw e;
        }
    }

    /**
     * 校验尾部节点是否有输出
     * @param endNodes
     * @param topTree
     */
    protected void validityEndNode(List<TransferNode> endNodes, DAGTree topTree) {
        // Collects, joined by commas, the numbers of end nodes that no output node names as its
        // parent, and throws once for all of them. For example, end nodes A, B and C with outputs
        // only under B give the list "A,C". An empty endNodes list passes.
        StringBuilder errNode = new StringBuilder();

        for (TransferNode transfer : endNodes) {
            boolean find = false;
            for (OutputNode output : topTree.getOutputs()) {
                if (output.getParent().equals(transfer.getNumber())) {
                    find = true;
                    break;
                }
            }

            if (!find) {
                if (errNode.length() == 0) {
                    errNode.append(transfer.getNumber());
                } else {
                    errNode.append(",").append(transfer.getNumber());
                }
            }
        }

        if (errNode.length() > 0) {
            throw new KDBizException(String.format(ResManager.loadKDString("记录末端节点%s没有配置输出。", "JobWrapper_1", "epm-epml-business", new Object[0]), errNode));
        }
    }

    /**
     * Returns one built Output per output node, keyed by output number. When the parent number
     * maps to a non-null data set, the node gets that set's row meta before buildAlgoOutput runs,
     * and the built Output is then attached to the set. An output whose parent has no data set is
     * still built and returned but is not attached to any data set.
     */
    protected Map<String, Output> setAlgoOutputs(List<OutputNode> outNodes, Map<String, DataSetX> dataSetXMap) {
        Map<String, Output> outputs = new HashMap<>(outNodes.size());
        for (OutputNode output : outNodes) {
            if (dataSetXMap.containsKey(output.getParent()) && null != dataSetXMap.get(output.getParent())) {
                output.setInMeta(dataSetXMap.get(output.getParent()).getRowMeta());
            }

            Output out = output.buildAlgoOutput();
            outputs.put(output.getNumber(), out);
            if (dataSetXMap.containsKey(output.getParent()) && null != dataSetXMap.get(output.getParent())) {
                dataSetXMap.get(output.getParent()).output(out);
            }
        }

        return outputs;
    }

    /**
     * 保存job
     *
     * @param dagTree
     * @param json
     */
    protected void saveJob(DAGTree dagTree, String json) {
        // Job numbers are the tree names and must be unique: an existing record with the same
        // number aborts with a KDBizException before anything is written. The task link is set
        // only when IDUtils reports the task id as present, and the type only when the tree has
        // one.
        QFilter filter = new QFilter(EpdmDbeJobEnum.number.s(), "=", dagTree.getName());
        String entityName = EpdmDbeJobEnum.getFormId();
        if (QueryServiceHelper.exists(entityName, new QFilter[]{filter})) {
            throw new KDBizException(String.format(ResManager.loadKDString("任务名称：%s已经存在。", "JobWrapper_2", "epm-epml-business", new Object[0]), dagTree.getName()));
        }

        DynamicObject dy = BusinessDataServiceHelper.newDynamicObject(entityName);
        dy.set(EpdmDbeJobEnum.number.s(), dagTree.getName());
        dy.set(EpdmDbeJobEnum.name.s(), dagTree.getTitle());
        dy.set(EpdmDbeJobEnum.params.s(), json);
        dy.set(EpdmDbeJobEnum.status.s(), "5");
        if (IDUtils.isNotNull(dagTree.getTaskId())) {
            dy.set(EpdmDbeJobEnum.task.s(), dagTree.getTaskId());
        }

        if (null != dagTree.getType()) {
            dy.set(EpdmDbeJobEnum.type.s(), dagTree.getType().name());
        }

        dy.set(EpdmDbeJobEnum.creator.s(), RequestContext.get().getCurrUserId());
        SaveServiceHelper.save(new DynamicObject[]{dy});
    }

    /**
     * 更新job状态
     *
     * @param dagTree
     * @param status
     */
    protected void updateJobStatus(DAGTree dagTree, String status, String details) {
        // Requires the record saveJob created. Both the existence check and the load match on the
        // tree name, and the load reads only id, number, status and task.
        QFilter filter = new QFilter(EpdmDbeJobEnum.number.s(), "=", dagTree.getName());
        String entityName = EpdmDbeJobEnum.getFormId();
        if (!QueryServiceHelper.exists(entityName, new QFilter[]{filter})) {
            throw new KDBizException(String.format(ResManager.loadKDString("任务名称：%s不存在。", "JobWrapper_3", "epm-epml-business", new Object[0]), dagTree.getName()));
        }

        String selectFields = String.join(",", EpdmDbeJobEnum.id.s(), EpdmDbeJobEnum.number.s(), EpdmDbeJobEnum.status.s(), EpdmDbeJobEnum.task.s());
        DynamicObject dy = BusinessDataServiceHelper.loadSingle(entityName, selectFields, new QFilter[]{filter});
        dy.set(EpdmDbeJobEnum.status.s(), status);
        TXUtils.requiresNew(tx -> SaveServiceHelper.update(new DynamicObject[]{dy}));
        // The first call back-fills the tree's jobId and taskId from the stored record, so the log
        // row below and every later one reference the job. Once jobId is set, later calls leave
        // both untouched.
        if (IDUtils.isNull(dagTree.getJobId())) {
            dagTree.setJobId(EpdmDbeJobEnum.id.getLong(dy));
            DynamicObject task = EpdmDbeJobEnum.task.getDynamicObject(dy);
            dagTree.setTaskId(null != task ? (Long) task.getPkValue() : null);
        }

        // Each status change that gets this far also appends one log row carrying the same status
        // and details.
        addJobLog(dagTree, status, details);
    }

    /**
     * 添加运行日志
     *
     * @param dagTree
     * @param status
     * @param details
     */
    protected void addJobLog(DAGTree dagTree, String status, String details) {
        // Builds a single log row from the tree's current task and job ids and the request user's
        // name. opname and opdesc are set explicitly to null, and details may be null, as
        // sessionCommit passes.
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(EpdmDbeLogEnum.getFormId());
        DynamicObject dy = new DynamicObject(entityType);
        dy.set(EpdmDbeLogEnum.username.s(), RequestContext.get().getUserName());
        dy.set(EpdmDbeLogEnum.opname.s(), null);
        dy.set(EpdmDbeLogEnum.opdesc.s(), null);
        dy.set(EpdmDbeLogEnum.opdate.s(), new Date());
        dy.set(EpdmDbeLogEnum.task.s(), dagTree.getTaskId());
        dy.set(EpdmDbeLogEnum.job.s(), dagTree.getJobId());
        dy.set(EpdmDbeLogEnum.status.s(), status);
        dy.set(EpdmDbeLogEnum.details.s(), details);
        List<DynamicObject> objects = new ArrayList<>(8);
        objects.add(dy);
        TXUtils.requiresNew(tx -> LogORM.create().insert(objects));
    }

    protected Input[] getInputs(DAGTree topTree) {
        // Array positions follow the order of topTree.getInputs().
        Input[] inputs = new Input[topTree.getInputs().size()];
        int i = 0;
        for (InputNode input : topTree.getInputs()) {
            inputs[i++] = input.buildAlgoInput();
        }

        return inputs;
    }

    protected void sessionCommit(DAGTree topTree, Map<String, DataSetX> dataSetXMap, JobSession session, OutputCallback callback) {
        // Outputs must be attached to their data sets before the commit, so setAlgoOutputs runs
        // first. Running is stored before the commit and COMPLETE only after commit returns. If
        // commit throws, the exception reaches doSubmit, which stores Error instead. Only after
        // completion does the callback get the session and the outputs keyed by output number.
        Map<String, Output> outputs = setAlgoOutputs(topTree.getOutputs(), dataSetXMap);

        updateJobStatus(topTree, DbeJobStatusEnum.Running.getNumber(), null);
        session.commit(topTree.getCommitTimeout(), topTree.getRunningTimeout(), topTree.getTimeUnit());
        updateJobStatus(topTree, DbeJobStatusEnum.COMPLETE.getNumber(), null);
        if (null != callback) {
            callback.access(session, outputs);
        }
    }

    /**
     * A null job runs nothing. The callback still fires, but with a null session and null outputs,
     * so callbacks must accept both.
     */
    protected void submitNull(OutputCallback callback) {
        if (null != callback) {
            callback.access(null, null);
        }
    }

}
