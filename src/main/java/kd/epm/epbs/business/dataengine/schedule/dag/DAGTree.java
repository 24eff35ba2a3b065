/*
 * Turns a JSON job definition into a runnable dataflow description made of settings, a list of
 * input nodes, a map of transfer nodes and a list of output nodes, with links to parent and child
 * DAGs of the same kind. buildFromJson runs the stages in a fixed order, and each stage feeds the
 * next. The RowMeta returned by the input stage goes to the subclass's buildTransfer, and the
 * transfer map it returns gives each output its parent's field layout. Field layouts flow
 * downward: a node that declares no fields takes its parent's RowMeta, and a node with no parent
 * takes the input layout. Subclasses supply only buildTransfer, and can use toTransferMap,
 * setRelationship and extendsRowMeta to assemble it.
 */
package kd.epm.epbs.business.dataengine.schedule.dag;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.util.StringUtils;
import kd.epm.epbs.business.dataengine.computing.FuncEnv;
import kd.epm.epbs.business.dataengine.enums.schedule.InputTypeEnum;
import kd.epm.epbs.business.dataengine.enums.schedule.JobTypeEnum;
import kd.epm.epbs.business.dataengine.enums.schedule.OutputTypeEnum;
import kd.epm.epbs.business.dataengine.enums.schedule.TransferTypeEnum;
import kd.epm.epbs.business.dataengine.schedule.ScheduleUtils;
import kd.epm.epbs.common.util.D;

/**
 * 父类，多节点输入，一个逻辑处理，多路输出，本业务类里面的DAG是父子关联的，是树的结构
 */
public abstract class DAGTree implements Serializable {
    //基本通用属性
    protected final String name;
    /**
     * Display title; it starts equal to name and is replaced by a non-empty config title in
     * buildConfig, or by the localized empty-job label when buildFromJson gets an empty
     * definition.
     */
    protected String title;
    //任务相关的默认配置，提交的超时时间，运行的超时时间，并发计算的线程数量
    protected int commitTimeout = 60;
    /**
     * Both timeouts are counted in timeUnit, so with the SECONDS default 60 means one minute to
     * commit and 3600 means one hour to run.
     */
    protected int runningTimeout = 3600;
    protected TimeUnit timeUnit = TimeUnit.SECONDS;
    /**
     * Default thread count, replaced by buildConfig only when config gives a positive parallelism.
     */
    protected int parallelism = 4;
    //输入、逻辑转换、输出的组成部分
    protected List<InputNode> inputs; //输入节点
    /**
     * buildFromJson itself never assigns this slot; the parsed transfer chain travels through the
     * map that buildTransfer returns.
     */
    protected TransferNode transfer; //转换节点
    /**
     * Holds the output nodes in the order of the JSON outputs array, skipping types without a
     * case; buildOutput replaces the list on each call.
     */
    protected List<OutputNode> outputs;
    //父DAG
    protected List<DAGTree> parent;
    //子DAG
    protected List<DAGTree> children;
    //父类层级结构的longnumber，顶级为空
    protected String parentLongNumber = null;
    //任务
    protected Long taskId;
    //作业
    protected Long jobId;
    //作业类型
    protected JobTypeEnum type;
    //是否是空作业
    protected boolean isNullJob;

    /**
     * 转换节点，按编码索引
     */
    protected Map<String, TransferNode> transferMap;

    /**
     * The name is fixed for the life of the object, while the title starts as a copy of it and may
     * be changed later.
     */
    public DAGTree(String name) {
        this.name = name;
        this.title = name;
    }

    /**
     * 从JSON中获取DAG结构
     *
     * @param json json串
     * @param envs 环境变量列表
     */
    public void buildFromJson(String json, FuncEnv[] envs) {
        // An empty definition is not an error: the DAG is flagged as a null job with a localized
        // title and returns before any stage runs, leaving inputs and outputs unbuilt.
        if (StringUtils.isEmpty(json)) {
            setNullJob(true);
            setTitle(ResManager.loadKDString("空任务", "DAGTree_1", "epm-epml-business"));
            return;
        }
        // Reordering the stages below would break field inheritance: buildTransfer needs the input
        // RowMeta, and buildOutput looks up each output's parent in the returned transfer map.
        JSONObject jsonObject = JSON.parseObject(json);
        //获取配置参数
        buildConfig(jsonObject);
        //获取基础数据
        RowMeta rowMeta = buildInput(jsonObject, envs);
        //获取转换逻辑
        Map<String, TransferNode> transferMap = buildTransfer(jsonObject, rowMeta);
        //获取输出
        buildOutput(jsonObject, transferMap);
    }

    /**
     * 从JSON中获取配置
     *
     * @param jsonObject json对象
     */
    public void buildConfig(JSONObject jsonObject) {
        JSONObject configObj = jsonObject.getJSONObject("config");
        // A missing or empty config object keeps every default, the title included.
        if (null == configObj || configObj.isEmpty()) {
            return;
        }
        // Each numeric setting replaces its default only when positive, so zero or negative values
        // are ignored; for example config {commitTimeout:0, parallelism:8} leaves commitTimeout at
        // 60 and sets parallelism to 8.
        int commitTimeout = D.i(configObj.get("commitTimeout"));
        if (commitTimeout > 0) {
            this.commitTimeout = commitTimeout;
        }
        int runningTimeout = D.i(configObj.get("runningTimeout"));
        if (runningTimeout > 0) {
            this.runningTimeout = runningTimeout;
        }
        int parallelism = D.i(configObj.get("parallelism"));
        if (parallelism > 0) {
            this.parallelism = parallelism;
        }
        String title = D.s(configObj.get("title"));
        // An empty title keeps the current one, which is the name unless it was changed earlier.
        if (!StringUtils.isEmpty(title)) {
            this.title = title;
        }
    }

    /**
     * 获取计算逻辑
     *
     * @param jsonObject json对象
     * @param inMeta 来源字段类型
     * @return Map<String, TransferNode>
     */
    public abstract Map<String, TransferNode> buildTransfer(JSONObject jsonObject, RowMeta inMeta);

    /**
     * number有父则有，用此方法，否则用extendsRowMeta
     *
     * @param number 开始节点，可分别用于转换、输出
     * @param transferMap 逻辑链路
     * @param parent 父节点
     */
    protected void setRelationship(String number, Map<String, TransferNode> transferMap, String parent) {
        // With no parent there is nothing to link; such nodes get their fields through
        // extendsRowMeta instead.
        if (StringUtils.isEmpty(parent)) {
            return;
        }

        // A link is made only when both codes exist in the map, so an unknown code is skipped
        // without error. The link goes both ways: the child points at the parent and is appended
        // to the parent's children list, which is created with capacity 8 on first use. Calling
        // this twice for the same pair appends the child twice.
        if (transferMap.containsKey(number) && transferMap.containsKey(parent)) {
            transferMap.get(number).setParentNode(transferMap.get(parent));
            //维护下一级节点
            if (null == transferMap.get(parent).getChildren()) {
                transferMap.get(parent).setChildren(new ArrayList<>(8));
            }
            transferMap.get(parent).getChildren().add(transferMap.get(number));
        }
    }

    /**
     * number无父则用此方法填充；有父时只补齐字段，不维护父子关系
     *
     * @param number 指定环节
     * @param transferMap 逻辑转换链条
     * @param parent 父节点编码，可为空
     * @param inMeta 输入字段类型
     */
    protected void extendsRowMeta(String number, Map<String, TransferNode> transferMap, String parent, RowMeta inMeta) {
        // Covers two cases: a node with no parent takes inMeta, and a node with a parent takes the
        // parent's RowMeta. In both cases an existing RowMeta with at least one field is kept, so
        // declared fields win. Example: t2 has parent t1, t2 declares no fields and t1 has fields
        // a,b, so t2 ends up sharing t1's RowMeta with a,b. The parent's RowMeta is read at call
        // time, so parents must be filled before their children for a layout to pass down a chain.
        if (StringUtils.isEmpty(parent) && transferMap.containsKey(number)) {
            //此部分塞入字段，不维护父子关系
            if (null == transferMap.get(number).getRowMeta() || transferMap.get(number).getRowMeta().getFieldCount() == 0) {
                transferMap.get(number).setRowMeta(inMeta);
            }
        } else if (!StringUtils.isEmpty(parent) && transferMap.containsKey(number) && transferMap.containsKey(parent)) {
            //增加上级字段信息
            if (null == transferMap.get(number).getRowMeta() || transferMap.get(number).getRowMeta().getFieldCount() == 0) {
                //未配置字段时，以上级字段为准
                transferMap.get(number).setRowMeta(transferMap.get(parent).getRowMeta());
            }
        }
    }

    /**
     * 将JSONArray转化为Map
     *
     * @param transArray JSONArray
     * @return Map
     */
    protected Map<String, TransferNode> toTransferMap(JSONArray transArray) {
        // A null or empty array yields a new empty map rather than null, so callers can look up
        // codes without a null check.
        if (null == transArray || transArray.isEmpty()) {
            return new HashMap<>(4);
        }

        final int size = transArray.size();
        Map<String, TransferNode> transferMap = new HashMap<>(size);
        for (int i = 0; i < size; i++) {
            JSONObject obj = transArray.getJSONObject(i);
            // Entries without a number code are dropped because the code is the map key; when two
            // entries share a code, only the later one is kept.
            if (StringUtils.isEmpty(obj.getString("number"))) {
                continue;
            }

            // Each node is built from its own entry only: type, declared fields, expression,
            // function, long number and code. Parent links and inherited fields are not set here;
            // setRelationship and extendsRowMeta do that afterwards.
            TransferNode transfer = new TransferNode(TransferTypeEnum.getBy(obj.getString("type")));
            transfer.buildRowMeta(obj);
            transfer.setExpress(obj.getJSONObject("express"));
            transfer.setFunc(obj.getString("func"));
            transfer.setLongnumber(obj.getString("longnumber"));
            transfer.setNumber(obj.getString("number"));
            // ignoreException is written only when the key is present; otherwise the node keeps
            // its own default.
            if (obj.containsKey("ignoreException")) {
                transfer.setIgnoreException(D.x(obj.get("ignoreException")));
            }

            transferMap.put(transfer.getNumber(), transfer);
        }
        return transferMap;
    }

    /**
     * 输出逻辑
     *
     * @param jsonObject json对象
     * @param transferMap 转换节点
     */
    protected void buildOutput(JSONObject jsonObject, Map<String, TransferNode> transferMap) {
        JSONArray outputArray = jsonObject.getJSONArray("outputs");
        // At least one output is required; a missing or empty outputs array stops the build with a
        // business exception.
        if (null == outputArray || outputArray.isEmpty()) {
            throw new KDBizException(ResManager.loadKDString("计算任务必须配置输出。", "DAGTree_2", "epm-epml-business"));
        }

        Map<String, Object> params;
        int size = outputArray.size();
        // The outputs list is replaced, not appended to, so calling buildOutput again discards
        // earlier outputs.
        setOutputs(new ArrayList<>(size));
        for (int i = 0; i < size; i++) {
            JSONObject outputObj = outputArray.getJSONObject(i);
            OutputTypeEnum outputType = OutputTypeEnum.getBy(outputObj.getString("type"));
            if (outputObj.containsKey("params")) {
                // params is copied into a fresh HashMap for each output, so nodes never share one
                // map and adding keys to a node's map does not change the parsed JSON object.
                params = new HashMap<>(outputObj.getJSONObject("params"));
            } else {
                params = new HashMap<>(4);
            }
            String parent = outputObj.getString("parent");
            // Every output must name a parent transfer code, because its fallback fields come from
            // that transfer node, and for DATA_MODEL its source fields as well.
            if (StringUtils.isEmpty(parent)) {
                throw new KDBizException(ResManager.loadKDString("output必须指定上级输入。", "DAGTree_3", "epm-epml-business"));
            }
            // Each case follows the same pattern: create the node type, set the code and parent,
            // read declared fields from the entry and, when none are declared, reuse the parent
            // transfer's RowMeta. Example: output o1 with parent t3 and no fields gets t3's
            // RowMeta. Types with no case are skipped without error.
            switch (outputType) {
                case DATASET:
                    DataSetOutputNode dataSetOutput = new DataSetOutputNode();
                    dataSetOutput.setNumber(outputObj.getString("number"));
                    dataSetOutput.setParent(parent);
                    dataSetOutput.buildRowMeta(outputObj);
                    if (null == dataSetOutput.getRowMeta() || dataSetOutput.getRowMeta().getFieldCount() == 0) {
                        //最后一个字段信息补齐
                        dataSetOutput.setRowMeta(transferMap.get(parent).getRowMeta());
                    }
                    getOutputs().add(dataSetOutput);
                    dataSetOutput.setParams(params);
                    break;
                // DB, REDIS and FILE all become a DbOutputNode; the enum value is not passed to
                // the node, so they differ only through params and the entry's own fields.
                case DB:
                case REDIS:
                case FILE:
                    DbOutputNode dbOutputNode = new DbOutputNode();
                    dbOutputNode.setNumber(outputObj.getString("number"));
                    dbOutputNode.setParent(parent);
                    dbOutputNode.buildRowMeta(outputObj);
                    if (null == dbOutputNode.getRowMeta() || dbOutputNode.getRowMeta().getFieldCount() == 0) {
                        //最后一个字段信息补齐
                        dbOutputNode.setRowMeta(transferMap.get(parent).getRowMeta());
                    }
                    getOutputs().add(dbOutputNode);
                    dbOutputNode.setParams(params);
                    break;
                case ORM:
                    OrmOutputNode ormOutputNode = new OrmOutputNode();
                    ormOutputNode.setNumber(outputObj.getString("number"));
                    ormOutputNode.setParent(parent);
                    ormOutputNode.buildRowMeta(outputObj);
                    if (null == ormOutputNode.getRowMeta() || ormOutputNode.getRowMeta().getFieldCount() == 0) {
                        //最后一个字段信息补齐
                        ormOutputNode.setRowMeta(transferMap.get(parent).getRowMeta());
                    }
                    getOutputs().add(ormOutputNode);
                    ormOutputNode.setParams(params);
                    break;
                case MEM:
                    MemOutputNode memOutputNode = new MemOutputNode();
                    memOutputNode.setNumber(outputObj.getString("number"));
                    memOutputNode.setParent(parent);
                    memOutputNode.buildRowMeta(outputObj);
                    if (null == memOutputNode.getRowMeta() || memOutputNode.getRowMeta().getFieldCount() == 0) {
                        //最后一个字段信息补齐
                        memOutputNode.setRowMeta(transferMap.get(parent).getRowMeta());
                    }
                    getOutputs().add(memOutputNode);
                    memOutputNode.setParams(params);
                    break;
                case BALANCE:
                    BalanceDbOutputNode balanceDbOutputNode = new BalanceDbOutputNode();
                    balanceDbOutputNode.setNumber(outputObj.getString("number"));
                    balanceDbOutputNode.setParent(parent);
                    balanceDbOutputNode.buildRowMeta(outputObj);
                    if (null == balanceDbOutputNode.getRowMeta() || balanceDbOutputNode.getRowMeta().getFieldCount() == 0) {
                        //最后一个字段信息补齐
                        balanceDbOutputNode.setRowMeta(transferMap.get(parent).getRowMeta());
                    }
                    getOutputs().add(balanceDbOutputNode);
                    balanceDbOutputNode.setParams(params);
                    break;
                case OLAP:
                    OlapOutputNode olapOutputNode = new OlapOutputNode();
                    olapOutputNode.setNumber(outputObj.getString("number"));
                    olapOutputNode.setParent(parent);
                    olapOutputNode.buildRowMeta(outputObj);
                    if (null == olapOutputNode.getRowMeta() || olapOutputNode.getRowMeta().getFieldCount() == 0) {
                        //最后一个字段信息补齐
                        olapOutputNode.setRowMeta(transferMap.get(parent).getRowMeta());
                    }
                    getOutputs().add(olapOutputNode);
                    olapOutputNode.setParams(params);
                    break;
                case SELFDB:
                    SelfDbOutputNode selfDbOutputNode = new SelfDbOutputNode();
                    selfDbOutputNode.setNumber(outputObj.getString("number"));
                    selfDbOutputNode.setParent(parent);
                    selfDbOutputNode.buildRowMeta(outputObj);
                    if (null == selfDbOutputNode.getRowMeta() || selfDbOutputNode.getRowMeta().getFieldCount() == 0) {
                        //最后一个字段信息补齐
                        selfDbOutputNode.setRowMeta(transferMap.get(parent).getRowMeta());
                    }
                    getOutputs().add(selfDbOutputNode);
                    selfDbOutputNode.setParams(params);
                    break;
                case EPDM_LINK:
                    EpdmLinkDbOutputNode linkDbOutputNode = new EpdmLinkDbOutputNode();
                    linkDbOutputNode.setNumber(outputObj.getString("number"));
                    linkDbOutputNode.setParent(parent);
                    linkDbOutputNode.buildRowMeta(outputObj);
                    if (null == linkDbOutputNode.getRowMeta() || linkDbOutputNode.getRowMeta().getFieldCount() == 0) {
                        //最后一个字段信息补齐
                        linkDbOutputNode.setRowMeta(transferMap.get(parent).getRowMeta());
                    }
                    getOutputs().add(linkDbOutputNode);
                    linkDbOutputNode.setParams(params);
                    break;
                case ORM_INSERT:
                    RuleDbOutputNode ruleDbOutputNode = new RuleDbOutputNode();
                    ruleDbOutputNode.setNumber(outputObj.getString("number"));
                    ruleDbOutputNode.setParent(parent);
                    ruleDbOutputNode.buildRowMeta(outputObj);
                    if (null == ruleDbOutputNode.getRowMeta() || ruleDbOutputNode.getRowMeta().getFieldCount() == 0) {
                        //最后一个字段信息补齐
                        ruleDbOutputNode.setRowMeta(transferMap.get(parent).getRowMeta());
                    }
                    getOutputs().add(ruleDbOutputNode);
                    ruleDbOutputNode.setParams(params);
                    break;
                case RULE_DATASET:
                    // RULE_DATASET takes model and bizModel from the entry itself, not from
                    // params, as constructor arguments.
                    RuleDataSetOutputNode ruleDataSetOutputNode = new RuleDataSetOutputNode(D.l(outputObj.get("model")),
                        D.l(outputObj.get("bizModel")));
                    ruleDataSetOutputNode.setNumber(outputObj.getString("number"));
                    ruleDataSetOutputNode.setParent(parent);
                    ruleDataSetOutputNode.buildRowMeta(outputObj);
                    if (null == ruleDataSetOutputNode.getRowMeta() || ruleDataSetOutputNode.getRowMeta().getFieldCount() == 0) {
                        //最后一个字段信息补齐
                        ruleDataSetOutputNode.setRowMeta(transferMap.get(parent).getRowMeta());
                    }
                    getOutputs().add(ruleDataSetOutputNode);
                    ruleDataSetOutputNode.setParams(params);
                    break;
                case DATA_MODEL:
                    // DATA_MODEL reads model, modelType, task and sourcetype from the copied
                    // params map instead of keeping the map; setParams is never called for this
                    // type.
                    DataModelOutputNode dataModelOutputNode = new DataModelOutputNode();
                    dataModelOutputNode.setNumber(outputObj.getString("number"));
                    dataModelOutputNode.setParent(parent);
                    dataModelOutputNode.setModel(D.l(params.get("model")));
                    dataModelOutputNode.setModelType(D.s(params.get("modelType")));
                    dataModelOutputNode.setTask(D.s(params.get("task")));
                    dataModelOutputNode.setSourcetype(D.s(params.get("sourcetype")));
                    dataModelOutputNode.buildRowMeta(outputObj);
                    if (null == dataModelOutputNode.getRowMeta() || dataModelOutputNode.getRowMeta().getFieldCount() == 0) {
                        //最后一个字段信息补齐
                        dataModelOutputNode.setRowMeta(transferMap.get(parent).getRowMeta());
                    }
                    // The parent transfer's RowMeta is always stored as the source layout, whether
                    // or not the output declared its own fields, so the node holds both the
                    // incoming and the outgoing layout.
                    dataModelOutputNode.setSrcRowMeta(transferMap.get(parent).getRowMeta());
                    getOutputs().add(dataModelOutputNode);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * 输入方案
     *
     * @param jsonObject json对象
     * @param envs 环境变量列表
     * @return RowMeta
     */
    private RowMeta buildInput(JSONObject jsonObject, FuncEnv[] envs) {
        // The definition must contain an input object, since its sources are read from it
        // directly; sources may be absent, in which case no inputs are built and null is returned.
        JSONObject inputObj = jsonObject.getJSONObject("input");
        JSONArray srcObj = inputObj.getJSONArray("sources");
        RowMeta rowMeta = null;
        Map<String, FuncEnv> FuncEnvMap = null;

        // Environment values are indexed by key for parameter lookup. With duplicate keys the
        // later env wins, and with no envs the map stays null and is passed on as null.
        if (null != envs && envs.length > 0) {
            FuncEnvMap = new HashMap<>(envs.length);
            for (FuncEnv env : envs) {
                FuncEnvMap.put(env.getKey(), env);
            }
        }
        //获取数据源
        if (null != srcObj && !srcObj.isEmpty()) {
            // The first source that yields a node fixes rowMeta, taken from its own declared
            // fields or, when it has none, built from the whole input object. Every later source
            // except MDD_STREAM then has its RowMeta replaced by that first layout, so all sources
            // present the same fields. Example: sources s1 declaring a,b and s2 declaring c both
            // end up with a,b.
            int size = srcObj.size();
            // inputs is set only when sources exist; otherwise it keeps whatever value it had
            // before.
            setInputs(new ArrayList<>(size));
            for (int i = 0; i < size; i++) {
                JSONObject obj = srcObj.getJSONObject(i);
                InputTypeEnum inputType = InputTypeEnum.getBy(obj.getString("type"));
                // Each case turns the entry's params object into the matching node class; if that
                // gives null, the entry is skipped without error.
                switch (inputType) {
                    case ORM:
                        OrmInputNode ormInput = ScheduleUtils.getFromJSONObjectProperty(obj, "params", OrmInputNode.class);
                        if (null != ormInput) {
                            ormInput.setNumber(obj.getString("number"));
                            // Filters come from the filters key of the same params object.
                            ormInput.setFilters(ScheduleUtils.jsonObjectToQFilters(obj.getJSONObject("params"), "filters", null, null));
                            if (null == rowMeta) {
                                if (null != ormInput.getRowMeta() && ormInput.getRowMeta().getFieldCount() != 0) {
                                    rowMeta = ormInput.getRowMeta();
                                } else {
                                    rowMeta = ormInput.buildRowMeta(inputObj);
                                }
                            } else {
                                ormInput.setRowMeta(rowMeta);
                            }
                            getInputs().add(ormInput);
                        }
                        break;
                    case DB:
                        DbInputNode dbInput = ScheduleUtils.getFromJSONObjectProperty(obj, "params", DbInputNode.class);
                        if (null != dbInput) {
                            // The SQL must be present and, after lowercasing with Locale.ROOT,
                            // must start with "select " including the space. "SELECT * FROM t"
                            // passes, while a statement with leading spaces or a line break right
                            // after select is rejected.
                            if (StringUtils.isEmpty(dbInput.getSql())) {
                                throw new KDBizException(ResManager.loadKDString("DbInput类似算子的SQL配置不能为空。", "DAGTree_4", "epm-epml-business"));
                            }
                            if (!dbInput.getSql().toLowerCase(Locale.ROOT).startsWith("select ")) {
                                throw new KDBizException(ResManager.loadKDString("DbInput类似算子的只支持SELECT查询。", "DAGTree_5", "epm-epml-business"));
                            }
                            dbInput.setNumber(obj.getString("number"));
                            // Positional parameters sit in a params array nested inside the params
                            // object; each one is resolved against the environment map and keeps
                            // its array index.
                            JSONArray jsonArray = obj.getJSONObject("params").getJSONArray("params");
                            if (null != jsonArray && !jsonArray.isEmpty()) {
                                int pSize = jsonArray.size();
                                Object[] params = new Object[pSize];
                                for (int j = 0; j < pSize; j++) {
                                    params[j] = ScheduleUtils.getParamValue(jsonArray.getJSONObject(j), FuncEnvMap);
                                }
                                dbInput.setParams(params);
                            }
                            if (null == rowMeta) {
                                if (null != dbInput.getRowMeta() && dbInput.getRowMeta().getFieldCount() != 0) {
                                    rowMeta = dbInput.getRowMeta();
                                } else {
                                    rowMeta = dbInput.buildRowMeta(inputObj);
                                }
                            } else {
                                dbInput.setRowMeta(rowMeta);
                            }
                            getInputs().add(dbInput);
                        }
                        break;
                    case JDBC:
                        JdbcInputNode jdbcInput = ScheduleUtils.getFromJSONObjectProperty(obj, "params", JdbcInputNode.class);
                        if (null != jdbcInput) {
                            if (StringUtils.isEmpty(jdbcInput.getSql())) {
                                throw new KDBizException(ResManager.loadKDString("JdbcInput类似算子的SQL配置不能为空。", "DAGTree_6", "epm-epml-business"));
                            }
                            // Same SELECT-only rule as for DB sources, applied to the JDBC
                            // statement.
                            if (!jdbcInput.getSql().toLowerCase(Locale.ROOT).startsWith("select ")) {
                                throw new KDBizException(ResManager.loadKDString("JdbcInput类似算子的只支持SELECT查询。", "DAGTree_7", "epm-epml-business"));
                            }
                            jdbcInput.setNumber(obj.getString("number"));
                            JSONArray jsonArray = obj.getJSONObject("params").getJSONArray("params");
                            if (null != jsonArray && !jsonArray.isEmpty()) {
                                int pSize = jsonArray.size();
                                Object[] params = new Object[pSize];
                                for (int j = 0; j < pSize; j++) {
                                    params[j] = ScheduleUtils.getParamValue(jsonArray.getJSONObject(j), FuncEnvMap);
                                }
                                jdbcInput.setParams(params);
                            }

                            // Connection settings are copied into a new map when a config object
                            // is present.
                            JSONObject config = obj.getJSONObject("config");
                            if (null != config) {
                                jdbcInput.setLinkCfg(new HashMap<>(config));
                            }

                            if (null == rowMeta) {
                                if (null != jdbcInput.getRowMeta() && jdbcInput.getRowMeta().getFieldCount() != 0) {
                                    rowMeta = jdbcInput.getRowMeta();
                                } else {
                                    rowMeta = jdbcInput.buildRowMeta(inputObj);
                                }
                            } else {
                                jdbcInput.setRowMeta(rowMeta);
                            }
                            getInputs().add(jdbcInput);
                        }
                        break;
                    case MODEL:
                        ModelInputNode modelInput = ScheduleUtils.getFromJSONObjectProperty(obj, "params", ModelInputNode.class);
                        if (null != modelInput) {
                            // A model id below 1 counts as unset and is rejected.
                            if (modelInput.getModel() < 1L) {
                                throw new KDBizException(ResManager.loadKDString("ModelInput类似算子的model配置不能为空。", "DAGTree_8", "epm-epml-business"));
                            }
                            modelInput.setNumber(obj.getString("number"));
                            JSONArray jsonArray = obj.getJSONObject("params").getJSONArray("params");
                            if (null != jsonArray && !jsonArray.isEmpty()) {
                                int pSize = jsonArray.size();
                                Object[] params = new Object[pSize];
                                for (int j = 0; j < pSize; j++) {
                                    params[j] = ScheduleUtils.getParamValue(jsonArray.getJSONObject(j), FuncEnvMap);
                                }
                                modelInput.setParams(params);
                            }

                            // buildSql runs only when config is present and only after linkCfg is
                            // set, so it sees the connection settings; without config no SQL is
                            // built here.
                            JSONObject config = obj.getJSONObject("config");
                            if (null != config) {
                                modelInput.setLinkCfg(new HashMap<>(config));
                                modelInput.buildSql();
                            }

                            if (null == rowMeta) {
                                if (null != modelInput.getRowMeta() && modelInput.getRowMeta().getFieldCount() != 0) {
                                    rowMeta = modelInput.getRowMeta();
                                } else {
                                    rowMeta = modelInput.buildRowMeta(inputObj);
                                }
                            } else {
                                modelInput.setRowMeta(rowMeta);
                            }
                            getInputs().add(modelInput);
                        }
                        break;
                    case OLAP:
                        OlapInputNode olapInput = ScheduleUtils.getFromJSONObjectProperty(obj, "params", OlapInputNode.class);
                        if (null != olapInput) {
                            olapInput.setNumber(obj.getString("number"));
                            if (null == rowMeta) {
                                if (null != olapInput.getRowMeta() && olapInput.getRowMeta().getFieldCount() != 0) {
                                    rowMeta = olapInput.getRowMeta();
                                } else {
                                    rowMeta = olapInput.buildRowMeta(inputObj);
                                }
                            } else {
                                olapInput.setRowMeta(rowMeta);
                            }
                            getInputs().add(olapInput);
                        }
                        break;
                    case MDD:
                        MDDInputNode mddInput = ScheduleUtils.getFromJSONObjectProperty(obj, "params", MDDInputNode.class);
                        if (null != mddInput) {
                            mddInput.setNumber(obj.getString("number"));
                            if (null == rowMeta) {
                                if (null != mddInput.getRowMeta() && mddInput.getRowMeta().getFieldCount() != 0) {
                                    rowMeta = mddInput.getRowMeta();
                                } else {
                                    rowMeta = mddInput.buildRowMeta(inputObj);
                                }
                            } else {
                                mddInput.setRowMeta(rowMeta);
                            }
                            getInputs().add(mddInput);
                        }
                        break;
                    case MDD_STREAM:
                        MDDStreamInputNode mddStreamInput = ScheduleUtils.getFromJSONObjectProperty(obj, "params", MDDStreamInputNode.class);
                        if (null != mddStreamInput) {
                            mddStreamInput.setNumber(obj.getString("number"));
                            // MDD_STREAM builds its layout with no arguments and always overwrites
                            // rowMeta. A stream source therefore replaces any layout set by
                            // earlier sources and never adopts the shared one.
                            rowMeta = mddStreamInput.buildRowMeta();
                            getInputs().add(mddStreamInput);
                        }
                        break;
                    case DB_STREAM:
                        DBStreamInputNode dbStreamInput = ScheduleUtils.getFromJSONObjectProperty(obj, "params", DBStreamInputNode.class);
                        if (null != dbStreamInput) {
                            // Route, table and condition are each required and checked in that
                            // order, so only the first missing one is reported.
                            if (StringUtils.isEmpty(dbStreamInput.getRoute())) {
                                throw new KDBizException(ResManager.loadKDString("请设置分库标识。", "JoinDAGTree_1", "epm-epml-business"));
                            }
                            if (StringUtils.isEmpty(dbStreamInput.getTable())) {
                                throw new KDBizException(ResManager.loadKDString("请设置数据表名称。", "JoinDAGTree_2", "epm-epml-business"));
                            }
                            if (StringUtils.isEmpty(dbStreamInput.getCondition())) {
                                throw new KDBizException(ResManager.loadKDString("请设置查询条件。", "JoinDAGTree_3", "epm-epml-business"));
                            }
                            dbStreamInput.setNumber(obj.getString("number"));
                            JSONArray jsonArray = obj.getJSONObject("params").getJSONArray("params");
                            if (null != jsonArray && !jsonArray.isEmpty()) {
                                int pSize = jsonArray.size();
                                Object[] params = new Object[pSize];
                                for (int j = 0; j < pSize; j++) {
                                    params[j] = ScheduleUtils.getParamValue(jsonArray.getJSONObject(j), FuncEnvMap);
                                }
                                dbStreamInput.setParams(params);
                            }
                            if (null == rowMeta) {
                                if (null != dbStreamInput.getRowMeta() && dbStreamInput.getRowMeta().getFieldCount() != 0) {
                                    rowMeta = dbStreamInput.getRowMeta();
                                } else {
                                    // Unlike most sources, the fallback layout here is built
                                    // without the input object.
                                    rowMeta = dbStreamInput.buildRowMeta();
                                }
                            } else {
                                dbStreamInput.setRowMeta(rowMeta);
                            }
                            getInputs().add(dbStreamInput);
                        }
                        break;
                    case RANDOM_STREAM:
                        RandomStreamInputNode randomStreamInput = ScheduleUtils.getFromJSONObjectProperty(obj, "params", RandomStreamInputNode.class);
                        if (null != randomStreamInput) {
                            randomStreamInput.setNumber(obj.getString("number"));
                            // values maps a field name to a JSON array; each value must be an
                            // array or the cast throws ClassCastException, and each array is
                            // stored as an Object[].
                            JSONObject jsonObj = obj.getJSONObject("params").getJSONObject("values");
                            if (null != jsonObj && !jsonObj.isEmpty()) {
                                Map<String, Object[]> values = new HashMap<>(jsonObj.size());
                                jsonObj.forEach((k, v) -> {
                                    JSONArray arr = (JSONArray) v;
                                    values.put(k, arr.toArray());
                                });
                                randomStreamInput.setValues(values);
                            }

                            if (null == rowMeta) {
                                if (null != randomStreamInput.getRowMeta() && randomStreamInput.getRowMeta().getFieldCount() != 0) {
                                    rowMeta = randomStreamInput.getRowMeta();
                                } else {
                                    rowMeta = randomStreamInput.buildRowMeta(inputObj);
                                }
                            } else {
                                randomStreamInput.setRowMeta(rowMeta);
                            }
                            getInputs().add(randomStreamInput);
                        }
                        break;
                    case ROW:
                        RowInputNode rowInput = ScheduleUtils.getFromJSONObjectProperty(obj, "params", RowInputNode.class);
                        if (null != rowInput) {
                            rowInput.setNumber(obj.getString("number"));
                            List<Row> rows = null;
                            // Rows come from envs, not from the JSON. The loop does not stop at a
                            // match, so when several ROW_INPUT_KEY entries hold lists the last one
                            // wins; if none matches, rows stays null and is set as null.
                            if (null != envs) {
                                for (FuncEnv env : envs) {
                                    if (FuncEnv.ROW_INPUT_KEY.equals(env.getKey()) && env.getValue() instanceof List) {
                                        rows = (List<Row>) env.getValue();
                                    }
                                }
                            }

                            if (null == rowMeta) {
                                if (null != rowInput.getRowMeta() && rowInput.getRowMeta().getFieldCount() != 0) {
                                    rowMeta = rowInput.getRowMeta();
                                } else {
                                    rowMeta = rowInput.buildRowMeta(inputObj);
                                }
                            } else {
                                rowInput.setRowMeta(rowMeta);
                            }
                            rowInput.setRows(rows);
                            getInputs().add(rowInput);
                        }
                        break;
                    default:
                        break;
                }
            }
        }
        // Null when no source produced a node; buildFromJson passes this value to buildTransfer as
        // inMeta.
        return rowMeta;
    }

    /**
     * Null until buildInput finds at least one source or setInputs is called.
     */
    public List<InputNode> getInputs() {
        return inputs;
    }

    public void setInputs(List<InputNode> inputs) {
        this.inputs = inputs;
    }

    public TransferNode getTransfer() {
        return transfer;
    }

    public void setTransfer(TransferNode transfer) {
        this.transfer = transfer;
    }

    public List<OutputNode> getOutputs() {
        return outputs;
    }

    public void setOutputs(List<OutputNode> outputs) {
        this.outputs = outputs;
    }

    public List<DAGTree> getParent() {
        return parent;
    }

    public void setParent(List<DAGTree> parent) {
        this.parent = parent;
    }

    public List<DAGTree> getChildren() {
        return children;
    }

    public void setChildren(List<DAGTree> children) {
        this.children = children;
    }

    public String getName() {
        return name;
    }

    public String getTitle() {
        return title;
    }

    public int getCommitTimeout() {
        return commitTimeout;
    }

    public void setCommitTimeout(int commitTimeout) {
        this.commitTimeout = commitTimeout;
    }

    public int getRunningTimeout() {
        return runningTimeout;
    }

    public void setRunningTimeout(int runningTimeout) {
        this.runningTimeout = runningTimeout;
    }

    /**
     * Applies to both commitTimeout and runningTimeout; buildConfig never changes it.
     */
    public TimeUnit getTimeUnit() {
        return timeUnit;
    }

    public void setTimeUnit(TimeUnit timeUnit) {
        this.timeUnit = timeUnit;
    }

    public int getParallelism() {
        return parallelism;
    }

    public void setParallelism(int parallelism) {
        this.parallelism = parallelism;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * Starts null, and the only assignment in this class is through the setter.
     */
    public String getParentLongNumber() {
        return parentLongNumber;
    }

    public void setParentLongNumber(String parentLongNumber) {
        this.parentLongNumber = parentLongNumber;
    }

    public void setTaskId(Long taskId) {
        this.taskId = taskId;
    }

    public Long getTaskId() {
        return taskId;
    }

    public void setType(JobTypeEnum type) {
        this.type = type;
    }

    public JobTypeEnum getType() {
        return type;
    }

    public void setJobId(Long jobId) {
        this.jobId = jobId;
    }

    public Long getJobId() {
        return jobId;
    }

    /**
     * True when buildFromJson received an empty definition or a caller set it; in that case
     * buildFromJson builds no inputs, transfers or outputs.
     */
    public boolean isNullJob() {
        return isNullJob;
    }

    public void setNullJob(boolean nullJob) {
        isNullJob = nullJob;
    }

    /**
     * buildFromJson passes the map from buildTransfer straight to buildOutput without storing it
     * here, so this holds only what a subclass or caller assigns.
     */
    public Map<String, TransferNode> getTransferMap() {
        return transferMap;
    }

    public void setTransferMap(Map<String, TransferNode> transferMap) {
        this.transferMap = transferMap;
    }
}
