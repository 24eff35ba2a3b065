/*
 * Creates data-engine tasks and their jobs, stores a parent/child relationship tree among a task's
 * jobs, and runs those jobs in tree order. create turns request JSON into a DAGTree through a
 * JobWrapper and saves a new task record. createTree checks a map of job number to parent numbers,
 * computes comma-joined path numbers, replaces the stored relationship rows and returns an
 * in-memory JobTreeNode root. submit loads that tree's jobs and hands them to submitNext, which
 * runs them recursively; each job's outputs become FuncEnv entries in a synchronized list that
 * later jobs receive. createAndSubmitRule chains these steps for rule JSON, and cached datasets
 * named in the env list are closed once submit ends.
 */
package kd.epm.epbs.business.dataengine.schedule.helper;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.stream.Collectors;

import kd.bos.algo.Algo;
import kd.bos.algo.CachedDataSet;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Output;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.output.DataSetCacheOutput;
import kd.bos.algo.output.DataSetOutput;
import kd.bos.algox.JobSession;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.epbs.business.dataengine.computing.FuncEnv;
import kd.epm.epbs.business.dataengine.computing.OutputCallback;
import kd.epm.epbs.business.dataengine.enums.schedule.JobTypeEnum;
import kd.epm.epbs.business.dataengine.schedule.JobWrapper;
import kd.epm.epbs.business.dataengine.schedule.JobWrapperFactory;
import kd.epm.epbs.business.dataengine.schedule.bean.EPDMComputeRequest;
import kd.epm.epbs.business.dataengine.schedule.bean.EPDMComputeResponse;
import kd.epm.epbs.business.dataengine.schedule.bean.JobTreeNode;
import kd.epm.epbs.business.dataengine.schedule.bean.RulesJobRequest;
import kd.epm.epbs.business.dataengine.schedule.dag.DAGTree;
import kd.epm.epbs.business.dataengine.schedule.dag.JoinDAGTree;
import kd.epm.epbs.business.dataengine.schedule.dag.QueryDAGTree;
import kd.epm.epbs.business.dataengine.schedule.dag.SampleDAGTree;
import kd.epm.epbs.common.cache.factory.CacheGenFactory;
import kd.epm.epbs.common.enums.form.dbe.EpdmDbeJobEnum;
import kd.epm.epbs.common.enums.form.dbe.EpdmDbeJobTreeEnum;
import kd.epm.epbs.common.enums.form.dbe.EpdmDbeTaskEnum;
import kd.epm.epbs.common.thread.EpbsThreadPools;
import kd.epm.epbs.common.util.ArrayUtils;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.D;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.common.util.MapUtils;
import kd.epm.epbs.common.util.TXUtils;

import org.apache.commons.collections4.map.MultiKeyMap;

public class JobServiceHelper {
    private static final Log log = LogFactory.getLog(JobServiceHelper.class);


    /**
     * Cap on result rows returned from submit: buildSubmitResultData asks a cached dataset for
     * rows 0 to 1000, and buildResultListData stops adding rows after 1000.
     */
    public static final int ResultDataRowMax = 1000;

    /**
     * A node whose isDiffuse is true may hold at most 10 children; buildJobTreeNode throws when
     * the 11th is added.
     */
    public static final int diffuseMax = 10;

    /**
     * Key under which getEnvParams expects the nested map of function environment values; the
     * field is public and not final.
     */
    public static String FUNC_ENV = "func_env";

    /**
     * Each call returns a fresh instance; the class keeps no instance fields, so instances behave
     * the same.
     */
    public static JobServiceHelper get() {
        return new JobServiceHelper();
    }

    /**
     * Failures use code 500 with the given message; callers check isSuccess rather than catching
     * exceptions.
     */
    public EPDMComputeResponse buildFailResponse(String message) {
        EPDMComputeResponse response = new EPDMComputeResponse(500, message);
        return response;
    }

    public EPDMComputeResponse buildSuccResponse() {
        return new EPDMComputeResponse(200, "OK");
    }

    /**
     * Success response carrying the task id and job number, as create returns after saving.
     */
    public EPDMComputeResponse buildSuccResponse(Long taskId, String jobNumber) {
        EPDMComputeResponse response = buildSuccResponse();
        response.setTaskId(taskId);
        response.setJobNumber(jobNumber);
        return response;
    }

    /**
     * Stamps the task id onto an existing response so failures from later steps still report which
     * task they belong to.
     */
    public EPDMComputeResponse buildResponse(Long taskId, EPDMComputeResponse response) {
        response.setTaskId(taskId);
        return response;
    }

    /**
     * 创建任务
     *
     * @param request
     * @return 响应结果
     */
    public EPDMComputeResponse create(EPDMComputeRequest request) {
        //校验数据，数据模型转换
        Long taskId = request.getTaskId();

        // An empty or unknown type name falls back to SINGLE instead of letting valueOf throw; the
        // match is case-sensitive, so "query" becomes SINGLE, not QUERY.
        String jobType = request.getJobType();
        JobTypeEnum jobTypeEnum = StringUtils.isNotEmpty(jobType)
                && Arrays.stream(JobTypeEnum.values()).map(Enum::name).anyMatch(name -> name.equals(jobType)) ? JobTypeEnum.valueOf(jobType) : JobTypeEnum.SINGLE;


        // A given task id must already exist; a null id passes and means a new task is created.
        EPDMComputeResponse response = valicateTask(taskId);
        if (!response.isSuccess()) {
            return response;
        }

        JobWrapper jobWrapper = JobWrapperFactory.factory(jobTypeEnum);
        // For a new task the global id is generated up front, so buildTree, saveTask and the
        // response all share the same id.
        boolean isAdd = IDUtils.isNull(taskId);
        long _taskId = isAdd ? DB.genGlobalLongId() : taskId.longValue();
        try {
            // The tree build and task save run together inside TXUtils.requiresNewFunc; any
            // exception is caught below and returned as a 500 response instead of being thrown.
            DAGTree tree = (DAGTree) TXUtils.requiresNewFunc(tx -> {
                DAGTree _tree = jobWrapper.buildTree(request.getJson(), _taskId);
                saveTask(_tree, isAdd, request.getSourceApp(), request.getTaskName());
                return _tree;
            });

            // The job number in the response is the tree's name, which saveTask also stores as the
            // task number for a new task.
            return buildSuccResponse(_taskId, tree.getName());
        } catch (Exception e) {
            log.error(e);
            return buildFailResponse(e.getMessage());
        }
    }

    /**
     * Succeeds when the id is null or names an existing task record, and fails only for an id with
     * no task.
     */
    protected EPDMComputeResponse valicateTask(Long taskId) {
        //校验任务是否存在
        if (IDUtils.isNotNull(taskId) && !QueryServiceHelper.exists(EpdmDbeTaskEnum.getFormId(), taskId)) {
            return buildFailResponse(String.format(ResManager.loadKDString("不存在ID为%s的任务。", "JobServiceHelper_1", "epm-epml-business"), taskId));
        }
        return buildSuccResponse();
    }


    /**
     * 创建任务拓扑关系（可选）
     *
     * @param taskId 任务id
     * @param trees  拓扑关系
     * @return
     */
    public JobTreeNode createTree(Long taskId, Map<String, List<String>> trees) {
        // Unlike create, a task id is required here, and validation failures are thrown as
        // KDBizException instead of returned.
        if (IDUtils.isNull(taskId)) {
            throw new KDBizException(ResManager.loadKDString("taskId不能为空。", "JobServiceHelper_2", "epm-epml-business"));
        }
        EPDMComputeResponse response = valicateTask(taskId);
        if (!response.isSuccess()) {
            throw new KDBizException(response.getMessage());
        }
        JobTreeNode jobTreeRoot = null;
        // With no map given, the stored tree of the task is loaded and reused; a task with no
        // stored rows is an error.
        if (MapUtils.isEmpty(trees)) {
            jobTreeRoot = getJobTreeRoot(taskId);
            if (null == jobTreeRoot) {
                throw new KDBizException(String.format(ResManager.loadKDString("不存在ID为%s的任务关系树。", "JobServiceHelper_3", "epm-epml-business"), taskId));
            }
            return jobTreeRoot;
        }
        // Exactly one key may have a null or empty parent list; for example {A:null, B:[A]}
        // passes, but {A:null, B:null} or a map with no root throws.
        List<Entry<String, List<String>>> list = trees.entrySet().stream().filter(e -> CollectionUtils.isEmpty(e.getValue())).collect(Collectors.toList());
        if (CollectionUtils.isEmpty(list) || list.size() > 1) {
            throw new KDBizException(ResManager.loadKDString("关系树有且只有一个根节点。", "JobServiceHelper_4", "epm-epml-business"));
        }
        //关系树作业及任务判断
        Set<String> numbers = new HashSet<>(16);
        // Every number named as a job or as a parent is collected, so a single query fetches the
        // id and number of each job in this task.
        trees.forEach((k, v) -> {
            numbers.add(k);
            if (CollectionUtils.isNotEmpty(v)) {
                numbers.addAll(v);
            }
        });
        QFilter filter = new QFilter(EpdmDbeJobEnum.task.s(), "=", taskId).and(EpdmDbeJobEnum.number.s(), "in", numbers);
        DynamicObjectCollection dyns = QueryServiceHelper.query(EpdmDbeJobEnum.getFormId(), String.join(",", EpdmDbeJobEnum.id.s(), EpdmDbeJobEnum.number.s()), filter.toArray());
        // Each number may match only one job of the task, because toMap rejects duplicate keys.
        Map<String, DynamicObject> idDynMap = dyns.stream().collect(Collectors.toMap(e -> e.getString(EpdmDbeJobEnum.number.s()), e -> e));

        //校验通过，构建关系树
        List<DynamicObject> jobTree = new ArrayList<>(16);
        // Path numbers are worked out before any row is built, so a loop in the map throws before
        // anything is deleted or saved.
        MultiKeyMap multiKeyMap = buildLongNumber(trees);
        // One row per job-parent pair: the root gets a single row with a null parent, and a job
        // with two parents gets two rows. For {A:null, B:[A], C:[A], D:[B,C]} the rows are A, B←A,
        // C←A, D←B and D←C, with path numbers A, "A,B", "A,C", "A,B,D" and "A,C,D".
        for (Entry<String, List<String>> e : trees.entrySet()) {
            if (CollectionUtils.isEmpty(e.getValue())) {
                jobTree.add(createJobTree(taskId, idDynMap.get(e.getKey()), null, e.getKey()));
                continue;
            }
            for (String parentNumber : e.getValue()) {
                jobTree.add(createJobTree(taskId, idDynMap.get(e.getKey()), idDynMap.get(parentNumber), (String) multiKeyMap.get(e.getKey(), parentNumber)));
            }
        }
        //保证父作业在前
        jobTree.sort(Comparator.comparingInt(e -> null == e.get(EpdmDbeJobTreeEnum.parentjob.s()) ? 0 : 1));
        // The node tree is built while the job fields still hold job objects, so nodes get their
        // numbers; the fields are replaced by plain ids only afterwards.
        jobTreeRoot = getJobTreeRoot(jobTree);
        //保存前将作业对象属性转为ID
        jobTree.forEach(e -> {
            e.set(EpdmDbeJobTreeEnum.job.s(), e.getDynamicObject(EpdmDbeJobTreeEnum.job.s()).getLong(EpdmDbeJobEnum.id.s()));
            e.set(EpdmDbeJobTreeEnum.parentjob.s(), null != e.get(EpdmDbeJobTreeEnum.parentjob.s()) ? e.getDynamicObject(EpdmDbeJobTreeEnum.parentjob.s()).getLong(EpdmDbeJobEnum.id.s()) : null);
        });
        // All old relationship rows of the task are deleted before the new ones are saved, so a
        // resubmitted map fully replaces the earlier tree.
        TXUtils.requiresNew(tx -> {
            //先删除旧关系数据
            DeleteServiceHelper.delete(EpdmDbeJobTreeEnum.getFormId(), new QFilter(EpdmDbeJobTreeEnum.task.s(), "=", taskId).toArray());
            SaveServiceHelper.save(jobTree.toArray(new DynamicObject[jobTree.size()]));
        });
        // The root returned is built from the in-memory rows; it is not reloaded after saving.
        return jobTreeRoot;
    }

    /**
     * Builds one unsaved relationship row; the job and parent arguments are job objects and may be
     * null for the root's parent.
     */
    protected DynamicObject createJobTree(Long taskId, DynamicObject jobId, DynamicObject parentJobId, String longnumber) {
        DynamicObject job = BusinessDataServiceHelper.newDynamicObject(EpdmDbeJobTreeEnum.getFormId());
        job.set(EpdmDbeJobTreeEnum.task.s(), taskId);
        job.set(EpdmDbeJobTreeEnum.job.s(), jobId);
        job.set(EpdmDbeJobTreeEnum.parentjob.s(), parentJobId);
        job.set(EpdmDbeJobTreeEnum.longnumber.s(), longnumber);
        return job;
    }

    /**
     * Maps each (job, parent) pair to its comma-joined path from the root; root entries have no
     * parent and are skipped here.
     */
    protected MultiKeyMap buildLongNumber(Map<String, List<String>> trees) {
        MultiKeyMap multiKeyMap = new MultiKeyMap();
        for (Entry<String, List<String>> e : trees.entrySet()) {
            if (CollectionUtils.isEmpty(e.getValue())) {
                continue;
            }
            for (String parentNumber : e.getValue()) {
                String longnumber = getLongNumber(trees, e.getKey(), parentNumber);
                if (StringUtils.isNotEmpty(longnumber)) {
                    multiKeyMap.put(e.getKey(), parentNumber, longnumber);
                }
            }
        }
        return multiKeyMap;
    }

    protected String getLongNumber(Map<String, List<String>> trees, String number, String parentNumber) {
        return getLongNumber(trees, number, parentNumber, new HashSet<>(16));
    }

    /**
     * Walks up from the parent, following only the first parent of each ancestor, so the path is
     * one route. For {A:null, B:[A], C:[B]} and pair (C,B), B's parents are [A] and A has none,
     * giving "A,B" and then "A,B,C". A parent that is not a key in the map is treated as a root.
     * In {A:null, B:[C], C:[B]}, B is visited twice and the loop error is thrown.
     */
    private String getLongNumber(Map<String, List<String>> trees, String number, String parentNumber, Set<String> visited) {
        if (!visited.add(number)) {
            throw new KDBizException(ResManager.loadKDString("关系树存在闭环。", "JobServiceHelper_5", "epm-epml-business"));
        }
        String longnumber;
        List<String> p_parentNumbers = trees.get(parentNumber);
        if (CollectionUtils.isEmpty(p_parentNumbers)) {//父节点是根节点
            longnumber = parentNumber;
        } else {
            longnumber = getLongNumber(trees, parentNumber, p_parentNumbers.get(0), visited);
        }
        return longnumber + "," + number;
    }

    /**
     * Writes a task record only for a new task; an existing task is left unchanged. The name comes
     * from the request when given, otherwise from the tree title.
     */
    protected void saveTask(DAGTree tree, boolean isAdd, String sourceApp, Object taskName) {
        DynamicObject taskDyn = null;
        if (isAdd) {
            taskDyn = BusinessDataServiceHelper.newDynamicObject(EpdmDbeTaskEnum.getFormId());
            taskDyn.set(EpdmDbeTaskEnum.id.s(), tree.getTaskId());
            taskDyn.set(EpdmDbeTaskEnum.number.s(), tree.getName());
            taskDyn.set(EpdmDbeTaskEnum.name.s(), null != taskName ? taskName : tree.getTitle());
            taskDyn.set(EpdmDbeTaskEnum.sourceapp.s(), sourceApp);
            taskDyn.set(EpdmDbeTaskEnum.creator.s(), RequestContext.get().getCurrUserId());
            SaveServiceHelper.save(new DynamicObject[]{taskDyn});
        }
    }

    /**
     * 根据任务及依赖关系树提交任务
     *
     * @param taskId 任务ID
     * @param trees  任务依赖关系（可选） key：任务，value：父任务
     * @return 响应结果
     */
    public EPDMComputeResponse submit(Long taskId, Map<String, List<String>> trees) {
        return submit(taskId, trees, null);
    }


    /**
     * 根据任务及依赖关系树提交任务
     *
     * @param taskId   任务ID
     * @param trees    任务依赖关系（可选） key：任务，value：父任务
     * @param funcEnvs 函数环境参数
     * @return 响应结果
     */
    public EPDMComputeResponse submit(Long taskId, Map<String, List<String>> trees, List<FuncEnv> funcEnvs) {
        // Starts as success; the leaf callback fills in the data later, and an exception replaces
        // the whole response.
        EPDMComputeResponse response = buildSuccResponse();
        // Synchronized because child jobs run on pool threads and append their outputs through
        // setFuncEnv at the same time. Caller-supplied values are added first, so the root job
        // receives them.
        List<FuncEnv> envs = Collections.synchronizedList(new ArrayList<>(16));
        if (CollectionUtils.isNotEmpty(funcEnvs)) {
            envs.addAll(funcEnvs);
        }
        //重建关系树
        try {
            // createTree is called on every submit, so a given map replaces the stored tree, and a
            // null map reuses it.
            JobTreeNode jobTreeRoot = createTree(taskId, trees);
            // The ids from getChildIds plus the root's own id choose which job records to load.
            Set<Long> jobIds = jobTreeRoot.getChildIds();
            jobIds.add(jobTreeRoot.getJobId());
            String selectProperties = String.join(",", EpdmDbeJobEnum.id.s(), EpdmDbeJobEnum.number.s(), EpdmDbeJobEnum.params.s(), EpdmDbeJobEnum.type.s(), EpdmDbeJobEnum.task.s());
            Map<Long, DynamicObject> jobMap = Arrays.stream(BusinessDataServiceHelper.load(EpdmDbeJobEnum.getFormId(), selectProperties, new QFilter(EpdmDbeJobEnum.id.s(), "in", jobIds).toArray()))
                    .collect(Collectors.toMap(e -> e.getLong(EpdmDbeJobEnum.id.s()), e -> e));
            // The callback fires at each leaf job, and each call sets the response data again from
            // that leaf's outputs.
            submitNext(jobMap, jobTreeRoot, (session, outputs) -> {
                response.setData(buildSubmitResultData(jobTreeRoot, session, outputs, envs));
            }, envs);
        } catch (Exception e) {
            log.error(e);
            return buildResponse(taskId, buildFailResponse(e.getMessage()));
        } finally {
            //缓存清理
            closeCache(envs);
        }
        return buildResponse(taskId, response);
    }

    /**
     * Rebuilds a job's DAGTree from its stored params JSON. The stored type goes through valueOf,
     * so an unknown type name throws here, unlike create's fallback to SINGLE.
     */
    protected DAGTree buildSampleDAGTree(Map<Long, DynamicObject> jobMap, Long jobId) {
        DynamicObject job = jobMap.get(jobId);
        DAGTree dagTree = getDagTree(job);
        dagTree.buildFromJson(job.getString(EpdmDbeJobEnum.params.s()), null);
        dagTree.setTaskId(job.getDynamicObject(EpdmDbeJobEnum.task.s()).getLong(EpdmDbeTaskEnum.id.s()));
        dagTree.setType(JobTypeEnum.valueOf(job.getString(EpdmDbeJobEnum.type.s())));
        return dagTree;
    }

    protected void submitNext(Map<Long, DynamicObject> jobMap, JobTreeNode jobTreeNode, OutputCallback callback, List<FuncEnv> envs) {
        // envs.toArray is evaluated when doSubmit is called, so each job sees the values collected
        // up to that moment, including its parent's outputs.
        DAGTree tree = buildSampleDAGTree(jobMap, jobTreeNode.getJobId());
        JobWrapper jobWrapper = JobWrapperFactory.factory(tree.getType());
        jobWrapper.doSubmit(tree, (session, outputs) -> {
            // Outputs are recorded before any child is submitted, so child jobs receive them.
            setFuncEnv(outputs, envs);
            if (CollectionUtils.isEmpty(jobTreeNode.getChildJobs())) {//当前节点为叶子节点
                log.info("submitNext node is end, end:jobnumber=" + jobTreeNode.getJobNumber());
                callback.access(session, outputs);
                return;
            }
            // A single child runs on the current thread. If it is a merge node, it is left for the
            // diverging ancestor to start after all branches finish.
            if (jobTreeNode.getChildJobs().size() == 1) {//只有一个子节点，无需线程池
                if (jobTreeNode.getChildJobs().get(0).isMerge()) {//子节点是合并节点，返回
                    log.info("submitNext child is merge, end:jobnumber=" + jobTreeNode.getJobNumber());
                    return;
                }
                submitNext(jobMap, jobTreeNode.getChildJobs().get(0), callback, envs);
            } else {//多个子节点，使用线程池分发
                // For tree A→{B,C}→D, A's two children run on the pool; B and C each stop at merge
                // node D. After the latch opens, A submits its next merge D exactly once.
                CountDownLatch latch = new CountDownLatch(jobTreeNode.getChildJobs().size());
                for (JobTreeNode node : jobTreeNode.getChildJobs()) {
                    EpbsThreadPools.commonExecute(() -> {
                        try {
                            submitNext(jobMap, node, callback, envs);
                        } catch (Exception e) {
                            log.error("submitNext execute error:jobnumber=" + jobTreeNode.getJobNumber(), e);
                        } finally {
                            // The count drops in finally, so a branch that throws is only logged
                            // and await still returns.
                            latch.countDown();
                        }
                    });
                }
                try {
                    latch.await();
                    JobTreeNode mergeNode = jobTreeNode.getNextMerge();
                    if (null != mergeNode) {
                        submitNext(jobMap, mergeNode, callback, envs);
                    }
                } catch (InterruptedException e) {
                    // Interruption while waiting is rethrown unchecked, so the merge node is not
                    // submitted.
                    throw new RuntimeException(e);
                }

            }
        }, envs.toArray(new FuncEnv[0]));

    }

    /**
     * Loads the task's relationship rows ordered by parent job; returns null when the task has
     * none.
     */
    protected JobTreeNode getJobTreeRoot(Long taskId) {
        //获取任务关系树
        QFilter filter = new QFilter(EpdmDbeJobTreeEnum.task.s(), "=", taskId);
        DynamicObject[] treeDyns = BusinessDataServiceHelper.load(EpdmDbeJobTreeEnum.getFormId(), String.join(",", EpdmDbeJobTreeEnum.job.s(), EpdmDbeJobTreeEnum.parentjob.s()), filter.toArray(), EpdmDbeJobTreeEnum.parentjob.s());
        if (ArrayUtils.isEmpty(treeDyns)) {
            return null;
        }
        List<DynamicObject> trees = Arrays.stream(treeDyns).collect(Collectors.toList());
        return getJobTreeRoot(trees);
    }

    protected JobTreeNode getJobTreeRoot(List<DynamicObject> trees) {
        //按父作业分层，作业属性可能是对象，也可能仅是ID
        long rootId = 0;//根节点默认Parent为null
        // Rows are grouped by parent job id, and rows with no parent fall under key 0, so
        // dynMap.get(0) holds the root rows.
        Map<Long, List<DynamicObject>> dynMap = trees.stream().collect(Collectors.groupingBy(e -> null != e.get(EpdmDbeJobTreeEnum.parentjob.s()) ? e.getDynamicObject(EpdmDbeJobTreeEnum.parentjob.s()).getLong(EpdmDbeJobEnum.id.s()) : rootId));
        //深度遍历 构建关系树
        Map<Long, JobTreeNode> nodeMap = new HashMap<>(8);
        // The first root row's job becomes the root at level 1; createTree has already ensured
        // there is exactly one root.
        Object rootDyn = dynMap.get(rootId).get(0).get(EpdmDbeJobTreeEnum.job.s());
        // The job field may hold a job object or only an id; with only an id the node number stays
        // null.
        long jobId = rootDyn instanceof DynamicObject ? ((DynamicObject) rootDyn).getLong(EpdmDbeJobEnum.id.s()) : D.l(rootDyn);
        String jobNumber = rootDyn instanceof DynamicObject ? ((DynamicObject) rootDyn).getString(EpdmDbeJobEnum.number.s()) : null;
        JobTreeNode rootNode = new JobTreeNode(jobId, jobNumber, 1);
        nodeMap.put(rootNode.getJobId(), rootNode);
        Long parentId = rootNode.getJobId();
        buildJobTreeNode(nodeMap, dynMap, parentId, rootNode);//递归构建关系树，根据jobid分层，根据level识别关系树中的环

        return rootNode;
    }

    /**
     * Depth-first build where each child sits one level below its parent. A job reached again
     * through another parent reuses its node, and this is only allowed at the same level. In A→B→D
     * plus A→C→D, D is level 3 both times and becomes a merge node. In A→B→D plus A→D, D is level
     * 3 then 2 and throws. A true cycle such as A→B→A also ends here instead of recursing forever.
     */
    protected void buildJobTreeNode(Map<Long, JobTreeNode> nodeMap, Map<Long, List<DynamicObject>> dynMap, Long parentId, JobTreeNode parentNode) {
        if (!dynMap.containsKey(parentId)) {
            return;
        }
        List<DynamicObject> childDyns = dynMap.get(parentId);
        JobTreeNode jobNode;
        int level = parentNode.getLevel() + 1;
        for (DynamicObject e : childDyns) {
            Object jobd = e.get(EpdmDbeJobTreeEnum.job.s());
            Object pjobd = e.get(EpdmDbeJobTreeEnum.parentjob.s());
            long jobId = jobd instanceof DynamicObject ? ((DynamicObject) jobd).getLong(EpdmDbeJobEnum.id.s()) : D.l(jobd);
            String jobNumber = jobd instanceof DynamicObject ? ((DynamicObject) jobd).getString(EpdmDbeJobEnum.number.s()) : null;
            long pjobId = pjobd instanceof DynamicObject ? ((DynamicObject) pjobd).getLong(EpdmDbeJobEnum.id.s()) : D.l(pjobd);
            jobNode = nodeMap.get(jobId);
            if (null == jobNode) {
                jobNode = new JobTreeNode(jobId, jobNumber, level);
                nodeMap.put(jobId, jobNode);
            } else if (level != jobNode.getLevel()) {
                //层级相同，属于合并节点，可以继续并行执行；层级不同，关系树有环，异常
                throw new KDBizException(ResManager.loadKDString("关系树存在闭环。", "JobServiceHelper_5", "epm-epml-business"));
            }

            // A reused node is still attached to this parent, so a merge node lists every parent
            // it was reached from.
            parentNode.addChild(jobNode);
            jobNode.addParent(pjobId);

            // Checked after each child is added, so the error comes as soon as the limit is
            // passed.
            if (parentNode.isDiffuse() && parentNode.getChildJobs().size() > diffuseMax) {
                throw new KDBizException(String.format(ResManager.loadKDString("关系树发散节点的子节点个数超过%s。", "JobServiceHelper_6", "epm-epml-business"), diffuseMax));
            }
            buildJobTreeNode(nodeMap, dynMap, jobId, jobNode);
        }
    }

    /**
     * Each cached output is registered under its cache env key, and each dataset output under its
     * dataset env key, with the output id as a string value. Null outputs add nothing.
     */
    protected void setFuncEnv(Map<String, Output> outputs, List<FuncEnv> envs) {
        if (null == outputs) {
            return;
        }
        for (Entry<String, Output> entry : outputs.entrySet()) {
            Output out = entry.getValue();
            if (out instanceof DataSetCacheOutput) {
                String cacheId = ((DataSetCacheOutput) out).getId();
                envs.add(new FuncEnv(RuleJobServiceHelper.getCacheEnvKey(entry.getKey()), cacheId, DataType.StringType));
            }
            if (out instanceof DataSetOutput) {
                String cacheId = ((DataSetOutput) out).getId();
                envs.add(new FuncEnv(RuleJobServiceHelper.getDatasetEnvKey(entry.getKey()), cacheId, DataType.StringType));
            }
        }
    }

    /**
     * Returns data from the first output in map order that yields rows. A cached output reads at
     * most 1000 rows and closes the cached set. An empty or unreadable dataset output is skipped,
     * and other outputs go through the row-capped list builder. Returns null when nothing
     * qualifies.
     */
    protected Object buildSubmitResultData(JobTreeNode jobTreeRoot, JobSession session, Map<String, Output> outputs, List<FuncEnv> envs) {
        for (Entry<String, Output> entry : outputs.entrySet()) {
            Output out = entry.getValue();

            if (out instanceof DataSetCacheOutput) {
                List<Map<String, Object>> resultData = null;
                CachedDataSet rows;
                CachedDataSet cacheDataSet = null;
                try {
                    cacheDataSet = Algo.getCacheDataSet(((DataSetCacheOutput) out).getId());
                    rows = cacheDataSet;
                    RowMeta rowMeta = rows.getRowMeta();
                    List<Row> rs = rows.getList(0, ResultDataRowMax);
                    resultData = buildResultListData(rs, rowMeta);
                } finally {
                    if (null != cacheDataSet) {
                        cacheDataSet.close();
                    }
                }
                return resultData;
            }
            if (out instanceof DataSetOutput) {
                List<Map<String, Object>> resultData = null;
                DataSet rows = session.readDataSet(((DataSetOutput) out).getId());
                try {
                    if (null == rows || rows.isEmpty()) {
                        continue;
                    }
                    RowMeta rowMeta = rows.getRowMeta();
                    resultData = buildResultListData(rows, rowMeta);
                } finally {
                    if (rows != null) {
                        rows.close();
                    }
                }
                return resultData;
            }
        }
        return null;
    }

    /**
     * Picks every env whose key contains the cache marker, including caller-supplied ones, and
     * treats its value as a cache id. Each id is closed and invalidated separately, and a failure
     * is logged without stopping the rest.
     */
    protected void closeCache(List<FuncEnv> envs) {
        List<String> cacheIds = envs.stream().filter(e -> e.getKey().contains(FuncEnv.CACHE)).map(e -> (String) e.getValue()).collect(Collectors.toList());
        for (String cacheId : cacheIds) {
            try {
                CachedDataSet cacheDataSet = Algo.getCacheDataSet(cacheId);
                cacheDataSet.close();
                CacheGenFactory.getCommonCache().invalidateByKey(cacheId);
            } catch (Exception e) {
                log.error("closeCache error:" + cacheId, e);
            }
        }
    }

    /**
     * Turns each row into a map of field name to value. Rows past the cap are still iterated but
     * not added.
     */
    protected List<Map<String, Object>> buildResultListData(Iterable<Row> rows, RowMeta rowMeta) {
        List<Map<String, Object>> resultData = new ArrayList<>(16);
        int rowCount = 0;
        for (Row r : rows) {
            if (rowCount >= ResultDataRowMax) {
                continue;
            }
            Map<String, Object> row = new HashMap<>(rowMeta.getFields().length);
            for (Field f : rowMeta.getFields()) {
                row.put(f.getName(), r.get(f.getName()));
            }
            resultData.add(row);
            rowCount++;
        }
        return resultData;
    }

    /**
     * 创建串联树（顺序执行）
     *
     * @param jobNumbers 任务编码
     * @return trees key：任务，value：父任务
     */
    public Map<String, List<String>> buildLinkTrees(List<String> jobNumbers) {
        // Chains jobs in list order: [A,B,C] gives {A:null, B:[A], C:[B]}. A repeated number keeps
        // only its last entry.
        Map<String, List<String>> trees = new HashMap<>(16);
        for (int i = 0; i < jobNumbers.size(); i++) {
            if (i == 0) {
                trees.put(jobNumbers.get(i), null);
            } else {
                trees.put(jobNumbers.get(i), Lists.newArrayList(jobNumbers.get(i - 1)));
            }
        }
        return trees;
    }

    /**
     * 创建发散树（并行执行）
     *
     * @param jobNumbers 任务编码
     * @return trees key：任务，value：父任务
     */
    public Map<String, List<String>> buildDiffuseTrees(String parentJobNumber, List<String> jobNumbers) {

        // Gives every job the same single parent, so ["J1","J2"] under "R" gives {J1:[R], J2:[R]}.
        // The parent itself gets no entry, so callers must add the root entry.
        Map<String, List<String>> trees = new HashMap<>(16);
        for (int i = 0; i < jobNumbers.size(); i++) {
            trees.put(jobNumbers.get(i), Lists.newArrayList(parentJobNumber));
        }
        return trees;
    }

    /**
     * 创建并提交规则任务
     *
     * @param request
     * @return
     */
    public EPDMComputeResponse createAndSubmitRule(EPDMComputeRequest request) {
        String jobType = request.getJobType();
        String sourceApp = request.getSourceApp();

        //规则json上拆分为多个任务json
        RulesJobRequest ruleRequest = RuleJobServiceHelper.buildJobRequest(request.getJson());
        String[] jsons = RuleJobServiceHelper.buildCacheJobJson(ruleRequest);
        EPDMComputeResponse response;
        Long taskId = null;
        List<String> jobNumbers = new ArrayList<>(jsons.length);
        // A request with null JSON and null task id creates the new task and its root job; the
        // returned number becomes the root of the tree.
        response = create(new EPDMComputeRequest(null, jobType, null, sourceApp));
        if (null == response) {
            return buildFailResponse("error");
        }
        if (null != response && !response.isSuccess()) {
            return response;
        }
        String rootJobNumber = response.getJobNumber();
        taskId = response.getTaskId();
        //创建json任务
        for (String json : jsons) {
            // Each split JSON becomes a job in the same task, and the loop stops at the first
            // failure.
            response = create(new EPDMComputeRequest(json, jobType, taskId, sourceApp));
            if (null == response || !response.isSuccess()) {
                break;
            }
            jobNumbers.add(response.getJobNumber());
        }
        // Returns the failure with the task id; jobs already created are not removed here.
        if (null != response && !response.isSuccess()) {
            return buildResponse(taskId, response);
        }
        //创建规则结束节点
        String endJson = RuleJobServiceHelper.buildRuleJobJson(ruleRequest, ruleRequest.getJobs()[0], jsons);
        response = create(new EPDMComputeRequest(endJson, jobType, taskId, sourceApp));
        if (null == response) {
            return buildFailResponse("error");
        }
        if (null != response && !response.isSuccess()) {
            return buildResponse(taskId, response);
        }
        String endJobNumber = response.getJobNumber();
        //创建关系树
        Map<String, List<String>> trees = buildDiffuseTrees(rootJobNumber, jobNumbers);
        trees.put(rootJobNumber, null);
        trees.put(endJobNumber, jobNumbers);
        response = submit(taskId, trees);
        return response;
    }

    /**
     * Reads the nested map under FUNC_ENV, whose cast fails for a non-map value, and infers each
     * DataType from the value's Java type; for example "count" = 5 becomes IntegerType. Values of
     * other types, and nulls, are dropped silently.
     */
    public List<FuncEnv> getEnvParams(Map<String, Object> params) {
        Map<String, Object> map = (Map<String, Object>) params.get(FUNC_ENV);
        if (MapUtils.isEmpty(map)) {
            return Collections.emptyList();
        }
        List<FuncEnv> funcEnvs = new ArrayList<>(map.size());
        for (Entry<String, Object> entry : map.entrySet()) {
            DataType dataType = null;
            if (entry.getValue() instanceof String) {
                dataType = DataType.StringType;
            } else if (entry.getValue() instanceof Boolean) {
                dataType = DataType.BooleanType;
            } else if (entry.getValue() instanceof Integer) {
                dataType = DataType.IntegerType;
            } else if (entry.getValue() instanceof Long) {
                dataType = DataType.LongType;
            } else if (entry.getValue() instanceof BigDecimal) {
                dataType = DataType.BigDecimalType;
            } else if (entry.getValue() instanceof Date) {
                dataType = DataType.DateType;
            }
            if (null != dataType) {
                funcEnvs.add(new FuncEnv(entry.getKey(), entry.getValue(), dataType));
            }
        }
        return funcEnvs;
    }

    /**
     * QUERY and JOIN get their own tree types, and every other type becomes a SampleDAGTree; a
     * type string that is not an enum name makes valueOf throw.
     */
    protected DAGTree getDagTree(DynamicObject job) {
        String number = job.getString(EpdmDbeJobEnum.number.s());
        String type = job.getString(EpdmDbeJobEnum.type.s());
        JobTypeEnum typeEnum = JobTypeEnum.valueOf(type);
        DAGTree dagTree;
        switch (typeEnum) {
            case QUERY:
                dagTree = new QueryDAGTree(number);
                break;
            case JOIN:
                dagTree = new JoinDAGTree(number);
                break;
            default://其他类型按数据采集处理
                dagTree = new SampleDAGTree(number);
                break;
        }
        return dagTree;
    }

    /**
     * Reads job numbers through the relationship rows, one per row, so a job with two parents is
     * listed twice. A null id returns an empty list.
     */
    public List<String> getJobNumbers(Long taskId) {
        if (IDUtils.isNotNull(taskId)) {
            DynamicObjectCollection jobs = QueryServiceHelper.query(EpdmDbeJobTreeEnum.getFormId(), "job.number", new QFilter("task", "=", taskId).toArray());
            return jobs.stream().map(e -> e.getString("job.number")).collect(Collectors.toList());
        }
        return Collections.emptyList();
    }
}
