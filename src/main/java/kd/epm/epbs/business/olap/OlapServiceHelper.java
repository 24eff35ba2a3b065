/*
 * Wraps the OLAP client for business-model cubes: metadata commands create, alter, repair and drop
 * cubes, measures, dimensions, members, partitions and aggregation shield rules, and query methods
 * turn SQLBuilder or SelectCommandInfo requests into result sets or maps. saveData rounds measure
 * values, writes a CellSet through an OlapDataWriter and records trace data. Most metadata writes
 * go through executeCommand or executeUpdateMetadata, which open a connection per call, run one
 * command, close the connection and turn any failure into a KDBizException. Member creation first
 * asks the server which members are absent. Aggregation factors are synced only after member
 * storage types are altered. The only shared state is the static logger.
 */
package kd.epm.epbs.business.olap;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.audit.Audit;
import kd.bos.audit.Auditable;
import kd.bos.context.OperationContext;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.login.utils.ErrorCodeUtils;
import kd.bos.olap.backup.DirectFile;
import kd.bos.olap.common.CellSet;
import kd.bos.olap.common.CommandTypes;
import kd.bos.olap.common.MembersKey;
import kd.bos.olap.common.PropertyBag;
import kd.bos.olap.dataSources.AggFactorMetadataItem;
import kd.bos.olap.dataSources.AggShieldRuleBlackListMetadataItem;
import kd.bos.olap.dataSources.BatchCommandInfo;
import kd.bos.olap.dataSources.CommandInfo;
import kd.bos.olap.dataSources.ComputingCommandInfo;
import kd.bos.olap.dataSources.FelLambdaExpressionItem;
import kd.bos.olap.dataSources.FixedDimension;
import kd.bos.olap.dataSources.FunctionCommandInfo;
import kd.bos.olap.dataSources.Level;
import kd.bos.olap.dataSources.MemberMetadataItem;
import kd.bos.olap.dataSources.MetadataCommandInfo;
import kd.bos.olap.dataSources.MetadataItem;
import kd.bos.olap.dataSources.OlapCommand;
import kd.bos.olap.dataSources.OlapConnection;
import kd.bos.olap.dataSources.OlapDataReader;
import kd.bos.olap.dataSources.OlapDataWriter;
import kd.bos.olap.dataSources.RecoveryCommandInfo;
import kd.bos.olap.dataSources.SaveCommandInfo;
import kd.bos.olap.dataSources.SelectCommandInfo;
import kd.bos.olap.metadata.MemberStorageTypes;
import kd.bos.olap.metadata.MetadataTypes;
import kd.bos.olap.metadata.OlapDataTypes;
import kd.bos.olap.metadata.StringMetadataBuilder;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.trace.TraceConfig;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.bos.trace.tracer.MemSpanTrace;
import kd.bos.util.JSONUtils;
import kd.bos.util.StringUtils;
import kd.epm.epbs.business.datatrace.DataTraceHelper;
import kd.epm.epbs.business.datatrace.model.TraceInfoParam;
import kd.epm.epbs.business.log.audit.OlapAuditServiceHelper;
import kd.epm.epbs.business.log.trace.BaseOlapOpTarget;
import kd.epm.epbs.business.log.trace.OlapTraceServiceHelper;
import kd.epm.epbs.business.mservice.BizDataModelRequest;
import kd.epm.epbs.business.mservice.helper.BizModelQueryServiceHelper;
import kd.epm.epbs.business.olap.bean.CellSetResultSet;
import kd.epm.epbs.business.olap.bean.IMDResultSet;
import kd.epm.epbs.business.olap.bean.MDDXResultSetReader;
import kd.epm.epbs.business.olap.bean.MDResultSet;
import kd.epm.epbs.business.olap.bean.MDResultSetReader;
import kd.epm.epbs.business.olap.exception.MDQueryException;
import kd.epm.epbs.common.constant.DimConstant;
import kd.epm.epbs.common.ds.DataConnectCacheUtil;
import kd.epm.epbs.common.ds.DatasourceModel;
import kd.epm.epbs.common.enums.MemberDataTypeEnum;
import kd.epm.epbs.common.enums.model.BizModelStorageTypeEnum;
import kd.epm.epbs.common.enums.model.DimTypeEnum;
import kd.epm.epbs.common.enums.model.MDDimTypeEnum;
import kd.epm.epbs.common.enums.model.MemberStorageTypeEnum;
import kd.epm.epbs.common.enums.model.ProcessPreMemberEnum;
import kd.epm.epbs.common.error.CommonErrorCode;
import kd.epm.epbs.common.log.EpbsLogFactory;
import kd.epm.epbs.common.log.WatchLogger;
import kd.epm.epbs.common.model.bean.BaseBean;
import kd.epm.epbs.common.model.bean.BizModelBean;
import kd.epm.epbs.common.model.bean.DimensionBean;
import kd.epm.epbs.common.model.bean.IBizModelDim;
import kd.epm.epbs.common.model.bean.MemberBean;
import kd.epm.epbs.common.model.bean.ModelBean;
import kd.epm.epbs.common.model.bean.metric.RelationMetricDim;
import kd.epm.epbs.common.model.bean.metric.RelationMetricMember;
import kd.epm.epbs.common.model.cache.EpbsModelCache;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;
import kd.epm.epbs.common.util.ArrayUtils;
import kd.epm.epbs.common.util.BatchProcessHelper;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.LongUtil;
import kd.epm.epbs.common.util.MapInitHelper;
import kd.epm.epbs.common.util.OlapConnectionBuilderWrapper;
import kd.epm.epbs.common.util.OlapManagerHelper;
import kd.epm.epbs.common.util.ThrowableHelper;
import kd.epm.epbs.common.util.Tuple;

import org.apache.commons.lang.math.NumberUtils;

public class OlapServiceHelper {
    /**
     * Property key written with the value "true" on every cube created by createCubeSchemes,
     * marking the cube as defined with dynamic datasets and computed members.
     */
    public final static String IS_UPGRADE_DYNA_COMPUTING = "is_dynamic";

    private static final WatchLogger logger;

    static {
        // Created once at class load, so all static helpers below log through the same watch
        // logger instance.
        logger = EpbsLogFactory.getWatchLogInstance(true, OlapServiceHelper.class);
    }

    /**
     * 创建cube catalog
     *  @param bizModel 业务模型
     * @param modelId 多维库id
     */
    public static void createCubeSchemes(BizModelBean bizModel, long modelId) {
        // The cube name comes from the business model and doubles as the command name and the
        // connection route; an empty name is rejected before any command is built.
        String cube = bizModel.getCube();
        checkCubeCatalogIsNotNull(cube);
        MetadataCommandInfo cmd = new MetadataCommandInfo();
        cmd.setAction(CommandTypes.create);
        cmd.setMetadataType(MetadataTypes.Cube);
        cmd.setName(cube);
        // 设置CubeCatalog元数据的标题,标题使用运行时获取的租户id信息进行填充
        cmd.getProperties().set("caption",
                bizModel.getNameString() + "(" +
                        bizModel.getNumber() + "," +
                        RequestContext.get().getTenantId() + ")");
        //设置多dataset定义了动态数据集、计算成员
        cmd.getProperties().set(IS_UPGRADE_DYNA_COMPUTING, "true");
        // The database property is built by string concatenation of the numeric id and the show
        // number, so modelId 1001 with show number "M1" gives "1001M1"; the caption likewise
        // becomes e.g. "Sales(BM01,t1)" for name Sales, number BM01 and tenant t1.
        ModelBean model = (ModelBean) EpbsModelCacheHelper.get(modelId).getModel();
        String modelShowNumber = model.getShowNumber();
        cmd.getProperties().set("database",modelId+modelShowNumber); // CubeCatalog id
        executeCommand(cmd, cube, modelId);
    }


    /**
     * 创建聚合规则黑名单
     *
     * @param modelId  多维库id
     * @param cube     业务模型的cube
     * @param ruleName 规则名称，业务模型的number
     * @param dimList  聚合排除数值维度列表
     */
    public static void createAggShieldRuleBlackList(long modelId, String cube, String ruleName, List<String> dimList) {
        // Builds one blacklist item and sends it as create, or as repair when the rule already
        // exists.
        MetadataCommandInfo createAggShieldRuleCmd = new MetadataCommandInfo();
        createAggShieldRuleCmd.setMetadataType(MetadataTypes.AggShieldRule);
        createAggShieldRuleCmd.setAction(CommandTypes.create);
        createAggShieldRuleCmd.setOwnerUniqueName(cube);

        List<MetadataItem> items = createAggShieldRuleCmd.getItems();
        AggShieldRuleBlackListMetadataItem item1 = new AggShieldRuleBlackListMetadataItem(ruleName);
        item1.setDimensionList(dimList);
        items.add(item1);
        // If the first attempt fails with a KDBizException (executeCommand wraps every failure in
        // one), the same command is sent again as repair, so a server that rejects the create path
        // still gets the rule.
        try {
            boolean exis = existAggShieldRule(cube, modelId, ruleName);
            if (exis) {
                createAggShieldRuleCmd.setAction(CommandTypes.repair);
            }
            executeCommand(createAggShieldRuleCmd, cube, modelId);
        } catch (KDBizException e) { // 多维库版本低，抛出异常
            createAggShieldRuleCmd.setAction(CommandTypes.repair);
            executeCommand(createAggShieldRuleCmd, cube, modelId);
        }
    }

    /**
     * Calls the server function getAggShieldRules, parses its "result" JSON as an array of maps
     * and matches ruleName against each map's "name" entry; an IOException is reported as "not
     * found", which leads the caller to try create first.
     */
    public static boolean existAggShieldRule(String cube, long modelId, String ruleName) {
        OlapConnection conn = getOlapConnection(cube, modelId);
        FunctionCommandInfo info = new FunctionCommandInfo("getAggShieldRules");
        try {
            conn.Open();
            OlapCommand cmd = new OlapCommand(conn, info);
            PropertyBag propertyBag = cmd.executeFunction();
            String result = propertyBag.get("result");
            Map<String, Object>[] rules = JSONUtils.cast(result, Map[].class);
            for (Map<String, Object> map : rules) {
                Object n = map.get("name");
                if (ruleName.equals(n)) {
                    return true;
                }
            }
            return false;
        } catch (IOException e) {
            return false;
        } finally {
            conn.Close();
        }
    }

    /**
     * 创建Measure元数据方案
     *
     * @param cubeCatalog  模型编码
     * @param modelId      多维库id
     * @param olapDataType 度量数据类型
     */
    public static void createMeasureSchemes(String cubeCatalog, long modelId, OlapDataTypes olapDataType, String measureField, String aggShieldRule) {
        // Shares one implementation with modifyMeasureSchemes; only the command action differs
        // (create here, alter there).
        modifyMeasureSchemes(cubeCatalog, modelId, olapDataType, measureField, aggShieldRule, CommandTypes.create);
    }

    /**
     * 更新Measure元数据方案
     *
     * @param cubeCatalog  模型编码
     * @param modelId      多维库id
     * @param olapDataType 度量数据类型
     */
    public static void modifyMeasureSchemes(String cubeCatalog, long modelId, OlapDataTypes olapDataType, String measureField, String aggShieldRule) {
        modifyMeasureSchemes(cubeCatalog, modelId, olapDataType, measureField, aggShieldRule, CommandTypes.alter);
    }

    /**
     * A null data type leaves the measure's type unset, and a null rule skips the rule setter
     * entirely, so alter calls can change one attribute without touching the other.
     */
    protected static void modifyMeasureSchemes(String cubeCatalog, long modelId, OlapDataTypes olapDataType, String measureField, String aggShieldRule, CommandTypes commandType) {
        checkCubeCatalogIsNotNull(cubeCatalog);
        MetadataCommandInfo cmd = new MetadataCommandInfo();
        cmd.setAction(commandType);
        cmd.setMetadataType(MetadataTypes.Measure);
        cmd.setOwnerUniqueName(cubeCatalog);
        cmd.setName(measureField);
        if (olapDataType != null) {
            cmd.setDataType(olapDataType);
        }
        if (aggShieldRule != null) {
            // setMeasureAggShieldRule is looked up by reflection; if the loaded client class lacks
            // it, the caller gets an error asking to upgrade the OLAP client jar instead of a raw
            // reflection exception.
            try {
                Class<?> clazz = cmd.getClass();
                Method setMeasureAggShieldRule = clazz.getDeclaredMethod("setMeasureAggShieldRule", String.class);
                setMeasureAggShieldRule.invoke(cmd, aggShieldRule);
            } catch (NoSuchMethodException | InvocationTargetException | IllegalAccessException e) {
                throw new KDBizException(
                        String.format(ResManager.loadKDString("请升级多维数据库客户端（%s）。",
                                "OlapServiceHelper_15", "epm-epbs-business"), "bos-olap-client.jar"));
            }
        }
        executeCommand(cmd, cubeCatalog, modelId);
    }


    /**
     * 删除cube catalog
     *
     * @param cubeCatalog 模型编码
     * @param modelId     多维库id
     */
    public static void dropCubeSchemes(String cubeCatalog, long modelId) {
        checkCubeCatalogIsNotNull(cubeCatalog);
        MetadataCommandInfo cmd = new MetadataCommandInfo();
        cmd.setAction(CommandTypes.drop);
        cmd.setMetadataType(MetadataTypes.Cube);
        cmd.setName(cubeCatalog);
        executeCommand(cmd, cubeCatalog, modelId);
    }

    /**
     * 清空cube下所有数据
     *
     * @param cubeCatalog 模型编码
     * @param modelId     多维库id
     */
    public static void clearCubeData(String cubeCatalog, long modelId) {
        // Clearing uses a repair action on the cube with ClearAll set to "true" rather than a
        // drop, so the cube's metadata is kept and only its data is removed; a trace log is
        // attached before execution.
        MetadataCommandInfo meta = new MetadataCommandInfo();
        meta.setAction(CommandTypes.repair);
        meta.setMetadataType(MetadataTypes.Cube);
        meta.setName(cubeCatalog);
        meta.getProperties().set("ClearAll", "true");
        setTraceId(meta, false);
        executeCommand(meta, cubeCatalog, modelId);
    }

    /**
     * 获取cube下所有维度/度量
     *
     * @param modelId 多维库id
     * @param cube    模型编码
     */
    public static String[] getDimensionOrMeasures(long modelId, String cube) {
        //创建链接 查询维度或度量
        OlapConnection olapConnection = getOlapConnection(cube, modelId);
        // An empty path asks for the cube's top-level children, which the server returns as one
        // newline-separated string split into names here.
        PropertyBag dimensionLists = getMetadataNames(olapConnection, "", true);
        return splitLineSeparator(dimensionLists.get("children"));
    }

    /**
     * 获取cube下所有度量
     * @param modelId 多维库id
     * @param cube    模型編碼
     * @return
     */
    public static Set<String> getCubeMeasures(long modelId, String cube) {
        // The "measures" result is parsed as a JSON list of objects and only each object's "name"
        // is kept; an IOException yields an empty set rather than an error.
        try {
            //创建链接 查询维度或度量
            OlapConnection olapConnection = getOlapConnection(cube, modelId);
            FunctionCommandInfo functionCommandInfo = new FunctionCommandInfo("getCubeMeasures");
            OlapCommand cmd = new OlapCommand(olapConnection, functionCommandInfo);
            Set<String> measures = new HashSet<>(16);
            String result = cmd.executeFunction().get("measures");
            List<LinkedHashMap> list = (List)JSONUtils.cast(result, ArrayList.class);
            list.forEach(l -> {
                measures.add((String) l.get("name"));
            });
            return measures;
        } catch (IOException e) {
            return new HashSet<>(16);
        }
    }


    /**
     * 获取维度下的所有成员
     *
     * @param modelId 多维库id
     * @param cube    模型编码
     * @param dimName 维度编码
     * @return 成员数组
     */
    public static String[] getMembers(long modelId, String cube, String dimName) {
        OlapConnection olapConnection = getOlapConnection(cube, modelId);
        PropertyBag memberLists = getMetadataNames(olapConnection, dimName, true);
        return splitLineSeparator(memberLists.get("children"));
    }



    /**
     * Splits on the platform line separator only when the text contains it, otherwise on "\n"; on
     * Linux both are "\n", while on Windows "a\r\nb" gives ["a","b"] and "a\nb" still splits
     * correctly.
     */
    private static String[] splitLineSeparator(String str) {
        // 基于lineSeparator的判断 因为如果用windows生成的猜测用linux特殊字符会不全,导致元数据拿取不全影响，成员编码和名称
        if (str.contains(System.lineSeparator())) {
            return str.split(System.lineSeparator());
        }
        return str.split("\n");
    }

    /**
     * Runs the server function getMetadataNames with a path (empty for the cube, a dimension name
     * for its members) and a children flag; callers read "children" for names or "exist" for a
     * presence check from the returned bag.
     */
    private static PropertyBag getMetadataNames(OlapConnection con, String path, boolean children) {
        PropertyBag propertyBag = new PropertyBag();
        propertyBag.set("path", path);
        propertyBag.set("children", String.valueOf(children));
        FunctionCommandInfo functionCommandInfo = new FunctionCommandInfo("getMetadataNames",propertyBag);
        OlapCommand cmd = new OlapCommand(con, functionCommandInfo);
        return cmd.executeFunction();
    }

    /**
     * 删除cube下指定的Measure
     *
     * @param measureField 度量的名称
     * @param cubeCatalog  模型编码
     * @param modelId      多维库id
     */
    public static void dropMeasureSchemes(String measureField, String cubeCatalog, long modelId) {
        checkCubeCatalogIsNotNull(cubeCatalog);
        MetadataCommandInfo cmd = new MetadataCommandInfo();
        cmd.setAction(CommandTypes.drop);
        cmd.setMetadataType(MetadataTypes.Measure);
        cmd.setName(measureField);
        cmd.setOwnerUniqueName(cubeCatalog);
        executeCommand(cmd, cubeCatalog, modelId);
    }

    /**
     * 删除指定维度
     *
     * @param dimNumber   维度number
     * @param cubeCatalog 模型编码
     * @param modelId     多维库id
     */
    public static void dropDimensionSchemes(String dimNumber, String cubeCatalog, long modelId) {
        checkCubeCatalogIsNotNull(cubeCatalog);
        MetadataCommandInfo cmd = new MetadataCommandInfo();
        cmd.setAction(CommandTypes.drop);
        cmd.setMetadataType(MetadataTypes.Dimension);
        cmd.setName(dimNumber);
        cmd.setOwnerUniqueName(cubeCatalog);
        executeCommand(cmd, cubeCatalog, modelId);
    }

    /**
     * Guard shared by the create, alter and drop helpers so a command is never sent with an empty
     * owner or cube name.
     */
    private static void checkCubeCatalogIsNotNull(String cubeCatalog) {
        if (StringUtils.isEmpty(cubeCatalog)) {
            throw new KDBizException(ResManager.loadKDString("创建cube方案时，提供的模型编码不能为空。", "OlapServiceHelper_1", "epm-epbs-business"));
        }
    }


    /**
     * @param cubeName     cube编码
     * @param dimNum       维度编码
     * @param memNum       维度成员
     * @param modelId      多维库id
     */
    public static void dropDimensionMember(String cubeName, String dimNum, String memNum, long modelId) {
        // 判断cube域是否存在
        if (isExistCube(cubeName, modelId)) {
            // Wraps the single member in a list and reuses the batch path, which itself skips
            // members missing from the cube.
            batchDropDimensionMembersForce(cubeName, dimNum, Lists.newArrayList(memNum), modelId);
        }
    }

    public static void batchDropDimensionMembers(String cubeCatalog, String dimNum, Collection<String> members, long modelId) {
        if (isExistCube(cubeCatalog, modelId)){
            batchDropDimensionMembersForce(cubeCatalog, dimNum, members, modelId);
        }
    }

    /**
     * 批量删除成员
     *
     * @param cubeName 元数据方案
     * @param dimNum 维度
     * @param members 成员
     * @param modelId 多维模型
     */
    public static void batchDropDimensionMembersForce(String cubeName, String dimNum, Collection<String> members, long modelId) {
        // Empty or null input returns before the cube name is even checked, so callers may pass an
        // empty selection freely.
        if (CollectionUtils.isEmpty(members)) {
            // members为空直接返回
            return;
        }
        checkCubeCatalogIsNotNull(cubeName);
        MetadataCommandInfo cmd = new MetadataCommandInfo();
        cmd.setAction(CommandTypes.drop);
        cmd.setMetadataType(MetadataTypes.Member);
        // Member commands address their owner as "cube.dimension", e.g. "BM01.Account".
        cmd.setOwnerUniqueName(cubeName + "." + dimNum);
        // Lets the server drop a member even when data rows still reference it.
        cmd.getProperties().set("allowDropMemberWhenRowReferenced", "true");
        // Only members the server reports as existing are added to the drop command; if none
        // remain, no command is sent at all, so dropping already-absent members is a no-op.
        Set<String> notExistMemberSet = batCheckMemberIsExistOlap(dimNum, new HashSet<>(members),cubeName, modelId);
        for (String name : members) {
            if (!notExistMemberSet.contains(name)) {
                MemberMetadataItem memeber = new MemberMetadataItem();
                memeber.setName(name);
                cmd.getItems().add(memeber);
            }
        }
        if (!cmd.getItems().isEmpty()) {
            executeCommand(cmd, cubeName, modelId);
        }
    }

    /**
     * Opens a fresh connection per command and always closes it in finally; any exception,
     * including connection failures, is logged and rethrown as KDBizException carrying the
     * original message, which is what createAggShieldRuleBlackList relies on to retry.
     */
    private static void executeCommand(MetadataCommandInfo cmd, String cubeCatalog, long modelId) {
        OlapConnection conn = null;
        try {
            conn = getOlapConnection(cubeCatalog, modelId);
            conn.Open();
            OlapCommand olapCommand = new OlapCommand(conn, cmd);
            olapCommand.executeNonQuery();
        } catch (Exception e) {
            logger.error(e);
            throw new KDBizException(String.format(
                    ResManager.loadKDString("olap 操作失败，%s", "OlapServiceHelper_2",
                            "epm-epbs-business"), e.getMessage()));
        } finally {
            if (conn != null) {
                conn.Close();
            }
        }
    }

    /**
     * Variant for arbitrary CommandInfo objects; the connection is closed by try-with-resources
     * and the trace log is attached to the command just before it runs.
     */
    public static void executeCommandInfo(long modelId, String cubeNumber, CommandInfo cmd) {
        try (OlapConnection conn = getOlapConnection(cubeNumber, modelId);){
            conn.Open();
            OlapCommand olapCommand = new OlapCommand(conn, cmd);
            setTraceId(cmd, false);
            olapCommand.executeNonQuery();
        } catch (Exception e) {
            logger.error(e);
            throw new KDBizException(String.format(
                    ResManager.loadKDString("olap 操作失败，%s。", "OlapServiceHelper_2",
                            "epm-epbs-business"), e.getMessage()));
        }
    }


    /**
     * @param modelId 多维库id
     */
    public static void batchCreateMembers(long modelId, BizModelBean bizModel, IBizModelDim bizModelDimBean) {
        // Only NORMAL and EXDEND dimensions create members; any other dimension type leaves the
        // cube untouched.
        Set<String> members = new HashSet<>(16);
        if (bizModelDimBean.getMdDimType() == MDDimTypeEnum.NORMAL) {
            List<MemberBean> memberBeans = bizModelDimBean.getMembers();
            members = memberBeans.stream().map(BaseBean::getNumber).collect(Collectors.toSet());
            batchCreateMembers(modelId, bizModel.getCube(), bizModelDimBean.getNumber(),members);
            // Aggregation factors and storage types are applied only after the members exist,
            // since both alter members by name.
            synchronizationAggFactor(bizModel, bizModelDimBean, memberBeans, modelId);
        } else if (bizModelDimBean.getMdDimType() == MDDimTypeEnum.EXDEND){
            // 如果是扩展维度，先创建一个名字为NULL成员
            members.add("NULL");
            batchCreateMembers(modelId, bizModel.getCube(), bizModelDimBean.getNumber(),members);
         }
    }

    public static void batchCreateMembers(long modelId, String cubeName, String dimNumber, Set<String> members) {
        MetadataCommandInfo cmd = new MetadataCommandInfo();
        cmd.setAction(CommandTypes.create);
        cmd.setOwnerUniqueName(cubeName + "." + dimNumber);
        cmd.setMetadataType(MetadataTypes.Member);

        // Only members the server reports as absent are created, so repeated calls with the same
        // set send nothing the second time.
        Set<String> notExistsMember = batCheckMemberIsExistOlap(dimNumber, members, cubeName,modelId);
        if (!notExistsMember.isEmpty()) {
            List<MemberMetadataItem> metadataItems = new ArrayList<>(notExistsMember.size());
            notExistsMember.forEach(mem -> {
                MemberMetadataItem metadataItem = new MemberMetadataItem();
                metadataItem.setName(mem);
                metadataItems.add(metadataItem);
            });
            // Sends at most 5000 members per command; the same command object is refilled and
            // cleared for each batch, so 12000 new members produce three commands of 5000, 5000
            // and 2000 items.
            BatchProcessHelper.batchConsume(new ArrayList<>(metadataItems), 5000, batchMetadataItems -> {
                cmd.getItems().addAll(batchMetadataItems);
                executeCommand(cmd, cubeName, modelId);
                cmd.getItems().clear();
            });
        }
    }

    /**
     * Storage types and aggregation shield rules are altered first, then parent-to-child
     * aggregation factors are repaired.
     */
    public static void synchronizationAggFactor(BizModelBean bizModel, IBizModelDim bizModelDim, List<MemberBean> memberBeans, long modelId) {
        batchAlterMemberStorageType(bizModel, modelId, bizModelDim, memberBeans);

        // 成员构建到olap之后，同步聚合因子
        Map<String, List<AggFactorMetadataItem>> map = new HashMap<>(16);
        Map<String, Set<String>> parentChildMap = new HashMap<>(16);
        Set<String> memberNumberSet = memberBeans.stream().map(BaseBean::getNumber).collect(Collectors.toSet());
        // A factor is recorded only when the parent is itself among the supplied members; a child
        // appearing twice under one parent is counted once. Example: A (no parent), B under A with
        // aggoprt "1", C under A with "-1" gives {A: [B:1, C:-1]}.
        memberBeans.forEach(t->{
            if (t.getParent() != null) {
                String parentNumber = t.getParent().getNumber();
                if (memberNumberSet.contains(parentNumber)) {
                    Set<String> childNumberSet = parentChildMap.computeIfAbsent(parentNumber,k->new HashSet<>(16));
                    if (childNumberSet.add(t.getNumber())) {
                        List<AggFactorMetadataItem> list = map.computeIfAbsent(parentNumber, k -> new ArrayList<>(10));
                        // The aggregation operator is stored as text and parsed with
                        // Integer.parseInt, so a non-numeric value fails the whole sync with
                        // NumberFormatException.
                        list.add(OlapUtils.createAggFactorMetadataItem(t.getNumber(), Integer.parseInt(t.getAggoprt())));
                    }
                }
            }
        });

        batchRepairAggFactor(bizModel.getCube(), modelId, bizModelDim.getNumber(), map);
    }

    /**
     * Returns without changes when the dimension already exists, so calling this repeatedly is
     * harmless.
     */
    public static void createDimensionSchemes(BizModelBean bizModel, IBizModelDim bizModelDimBean, EpbsModelCache modelCache) {
        String cubeCatalog = bizModel.getCube();
        checkCubeCatalogIsNotNull(cubeCatalog);
        Long modelId = ((ModelBean) modelCache.getModel()).getId();
        String dimNumber = bizModelDimBean.getNumber();
        boolean existDimension = isExistDimension(cubeCatalog, modelId, dimNumber);
        if (existDimension) {
            // 维度已创建
            return;
        }
        MetadataCommandInfo cmd = new MetadataCommandInfo();
        cmd.setAction(CommandTypes.create);
        cmd.setOwnerUniqueName(cubeCatalog);
        cmd.setMetadataType(MetadataTypes.Dimension);
        cmd.setName(dimNumber);

        MDDimTypeEnum mdDimType = bizModelDimBean.getMdDimType();
        // Extension dimensions are switched to simple members through reflective setters
        // (case-sensitive and auto-created on write), default to the "NULL" member and allow
        // nulls; a client without these setters gets the upgrade message.
        if (mdDimType == MDDimTypeEnum.EXDEND) {
            try {
                Class<?> clazz = cmd.getClass();
                clazz.getDeclaredMethod("setSupportSimpleMember", boolean.class).invoke(cmd, true);
                clazz.getDeclaredMethod("setSimpleMemberCaseSensitive", boolean.class).invoke(cmd, true);
                clazz.getDeclaredMethod("setAutoCreateSimpleMember", boolean.class).invoke(cmd, true);
            } catch (NoSuchMethodException | InvocationTargetException | IllegalAccessException e) {
                throw new KDBizException(
                        String.format(ResManager.loadKDString("请升级多维数据库客户端（%s）。",
                                "OlapServiceHelper_15", "epm-epbs-business"), "bos-olap-client.jar"));
            }
            cmd.setDefaultMemberName("NULL");
            cmd.setAllowNull(true);
            cmd.getProperties().set("alias",dimNumber);
        } else if (mdDimType == MDDimTypeEnum.NORMAL) {
            // Relation metric dimensions use their own number as default member and alias; other
            // normal dimensions take the bean's default member and, unless the model is an
            // extended multi-cube model, alias the dimension's short number.
            if (bizModelDimBean instanceof RelationMetricDim) {
                cmd.setDefaultMemberName(dimNumber);
                cmd.getProperties().set("alias",dimNumber);
            }else {
                DimensionBean dimension = modelCache.getDimensionById(bizModelDimBean.getDimensionId());
                cmd.setDefaultMemberName(bizModelDimBean.getDefaultMember().getNumber());
                if (bizModel.isExtMultiModel()) {
                    cmd.getProperties().set("alias",bizModelDimBean.getNumber());
                } else {
                    cmd.getProperties().set("alias",dimension.getShortNumber());
                }
            }
            cmd.setAllowNull(false);
        } else {
            throw new KDBizException(ResManager.loadKDString("不支持的维度类型。","OlapServiceHelper_14", "epm-epbs-business"));
        }

        executeCommand(cmd, cubeCatalog, modelId);
    }

    public static void addPartitions(BizModelBean bizModel) {
        // Year and Period dimensions become cube partitions; the repair action is used so
        // partitions are applied to an existing cube.
        String[] partitions = bizModel.getBizModelDimCollection().stream().filter(o -> {
            DimTypeEnum dimType = o.getDimType();
            return dimType == DimTypeEnum.Year || dimType == DimTypeEnum.Period;
        }).map(IBizModelDim::getNumber).toArray(String[]::new);
        MetadataCommandInfo commandInfo = new MetadataCommandInfo();
        commandInfo.setMetadataType(MetadataTypes.Partition);
        commandInfo.setAction(CommandTypes.repair);
        commandInfo.setOwnerUniqueName(bizModel.getCube());
        commandInfo.addPartitions(partitions);

        executeCommand(commandInfo, bizModel.getCube(), ((ModelBean) bizModel.getModelCache().getModel()).getId());
    }

    /**
     * Reads the "version" JSON from getServerInfo: major and minor come from their own fields, the
     * third part from the third dot-separated piece of stringValue when numeric, so "3.2.7" gives
     * (3,2,7) and "3.2" gives third 0. Any failure logs and returns (0,0,0).
     */
    public static Tuple<Integer, Integer, Integer> getOlapServerVersion(long modelId, String cube) {
        try {
            OlapConnection conn = getOlapConnection(cube, modelId);
            FunctionCommandInfo command = new FunctionCommandInfo("getServerInfo");
            OlapCommand cmd = new OlapCommand(conn, command);
            PropertyBag bag = cmd.executeFunction();
            Map<String, String> map = JSONUtils.cast(bag.get("version"), Map.class);
            String major = String.valueOf(map.get("majorVersion"));
            String minor = String.valueOf(map.get("minorVersion"));
            String[] thirds = map.get("stringValue").split("\\.");
            int majorVersion = StringUtils.isNotEmpty(major) ? Integer.parseInt(major) : 0;
            int minorVersion = StringUtils.isNotEmpty(minor) ? Integer.parseInt(minor) : 0;
            int thirdVersion = 0;
            if (thirds.length >= 3 && NumberUtils.isNumber(thirds[2])) {
                thirdVersion = Integer.parseInt(thirds[2]);
            }
            return Tuple.create(majorVersion, minorVersion, thirdVersion);
        } catch (Exception e) {
            logger.error("getOlapServerVersion fail." + ThrowableHelper.toString(e));
            return Tuple.create(0, 0, 0);
        }
    }

    /**
     * Compares the given dotted version with the server's version part by part: returns -1 when
     * the given version is higher, 0 when equal, 1 when the server is higher. With server (3,1,5),
     * "3.2.1" gives -1; with server (3,3,0) it gives 1. Missing parts count as 0, and a failed
     * version lookup (0,0,0) makes any nonzero version return -1.
     */
    public static int compareVersion(long modelId, String cube, String version) {
        Tuple<Integer, Integer, Integer> versions = getOlapServerVersion(modelId, cube);
        String[] split = version.split("\\.");
        Function<Integer, Integer> fuc = t ->{
            if (split.length > t) {
                return StringUtils.isNotEmpty(split[t]) ? Integer.parseInt(split[t]) : 0;
            }
            return 0;
        };
        int majorVersion = fuc.apply(0);
        int minorVersion = fuc.apply(1);
        int thirdVersion = fuc.apply(2);

        if (majorVersion > versions.p1) {
            return -1;
        } else if (majorVersion == versions.p1){
            if (minorVersion > versions.p2){
                return -1;
            } else if (minorVersion == versions.p2) {
                if (thirdVersion > versions.p3) {
                    return -1;
                } else if (thirdVersion == versions.p3){
                    return 0;
                }
            }
        }
        return 1;

    }

    /**
     * 更新元数据,即直接入库免统计后的命令
     * @param cmd
     * @param cube
     * @param modelId
     */
    private static void executeUpdateMetadata(MetadataCommandInfo cmd, String cube, long modelId) {
        // Same connection handling as executeCommand, but runs updateMetadata instead of
        // executeNonQuery and uses its own error message.
        OlapConnection conn = null;
        try {
            conn = getOlapConnection(cube, modelId);
            conn.Open();
            OlapCommand olapCommand = new OlapCommand(conn, cmd);
            olapCommand.updateMetadata();
        } catch (Exception e) {
            logger.error(e);
            throw new KDBizException(String.format(
                    ResManager.loadKDString("olap 更新元数据失败，%s", "OlapServiceHelper_3",
                            "epm-epbs-business"), e.getMessage()));
        } finally {
            if (conn != null) {
                conn.close();
            }
        }
    }


    /**
     * 批量更新成员聚合因子
     * @param cubeNum   模型编码
     * @param modelId   多维库id
     * @param dimNum    维度编码
     * @param map       维度成员 子成员和聚合因子,  1 相加 -1 相减 0 忽略
     */
    public static void batchRepairAggFactor(String cubeNum, long modelId, String dimNum, Map<String, List<AggFactorMetadataItem>> map) {
        // A null or empty map sends nothing; one member item per parent carries the whole list of
        // child factors.
        if (map != null && !map.isEmpty()) {
            MetadataCommandInfo cmd = new MetadataCommandInfo();
            cmd.setAction(CommandTypes.alter);
            cmd.setMetadataType(MetadataTypes.Member);
            cmd.setOwnerUniqueName(cubeNum + "." + dimNum);
            List<MetadataItem> items = cmd.getItems();
            for (Map.Entry<String, List<AggFactorMetadataItem>> entry : map.entrySet()) {
                String memNum = entry.getKey();
                List<AggFactorMetadataItem> agg = entry.getValue();
                MemberMetadataItem memItem = new MemberMetadataItem();
                memItem.setName(memNum);
                memItem.setFactors(agg);
                items.add(memItem);
                // The command is flushed whenever the item list reaches 5000 and then cleared, so
                // the modulo check only fires at exactly 5000; leftovers are sent after the loop.
                if (items.size() % 5000 == 0) {
                    executeUpdateMetadata(cmd, cubeNum, modelId);
                    items.clear();
                }
            }
            if (!items.isEmpty()) {
                executeUpdateMetadata(cmd, cubeNum, modelId);
            }
        }
    }

    /**
     * 批量更新成员储存类型
     * @param memberBeans   成员bean
     */
    public static void batchAlterMemberStorageType(BizModelBean bizModel, long modelId, IBizModelDim bizModelDim, List<MemberBean> memberBeans) {
        String cubeNum = bizModel.getCube();
        MetadataCommandInfo cmd = new MetadataCommandInfo();
        cmd.setAction(CommandTypes.alter);
        cmd.setMetadataType(MetadataTypes.Member);
        cmd.setOwnerUniqueName(cubeNum + "." + bizModelDim.getNumber());
        List<MetadataItem> items = cmd.getItems();
        // numberSet drops duplicate member numbers so each member is altered once even if the list
        // repeats it.
        Set<String> numberSet = new HashSet<>(memberBeans.size());
        List<String> dimPriorityList = bizModel.getDimPriorityList();
        // Dynamic calculation is set only when neither the dimension nor the member is stored;
        // otherwise an empty storage type is sent.
        BizModelStorageTypeEnum dimStorageType = bizModelDim.getBizModelStorageType();
        // 是否是多维模型且当前维度在业务模型指定聚合优先级列表中
        boolean multiAndInDimPriority = bizModel.isMultiAndNotExtModel()
                && dimPriorityList != null && dimPriorityList.contains(String.valueOf(bizModelDim.getDimensionId()));
        // 关联模型是否使用多cube，即维度之间没有链接，且维度是度量维度
        boolean isRelationModelUseMultiCubeAndMetric = bizModel.isExtMultiModel() && bizModelDim instanceof RelationMetricDim;

        Set<MemberBean> processMemberSet = null;


        // 如果是按合并维度归集，且维度是过程维度，则提前找到CRPT成员下的所有叶子成员
        if (bizModel.getDomainBean().isConsolidation() && bizModelDim.getDimType() == DimTypeEnum.Process) {
            MemberBean member = bizModelDim.getMember(ProcessPreMemberEnum.CRPT.getNumber());
            if (member != null) {
                processMemberSet = new HashSet<>(member.getAllChildrenOnlyLeaf());
            }
        }

        for (MemberBean memberBean : memberBeans) {
            String memNum = memberBean.getNumber();
            if (numberSet.add(memNum)) {
                MemberMetadataItem memItem = new MemberMetadataItem();
                // Every member starts with the rule "all"; it becomes the dimension's own number
                // when the model is multidimensional and lists this dimension in its priority list
                // and the member is not dynamic, when it is a non-dynamic metric of a relation
                // model using multiple cubes, or when it is a CRPT leaf in a consolidation domain.
                String aggShieldRule = "all";
                // 维度与成员都非存储类型时设为动态计算，否则传空
                if(BizModelStorageTypeEnum.STORED!= dimStorageType && !MemberStorageTypeEnum.STORED.getValue().equals(memberBean.getStorageType())){
                    memItem.getProperties().set("storageType", MemberStorageTypes.DynamicCalc.getCode());
                }else{
                    memItem.getProperties().set("storageType", "");
                }
                // 非动态成员且在聚合优先级里,聚合规则等于聚合优先级维度
                if (multiAndInDimPriority && !MemberDataTypeEnum.isDyCalc(memberBean.getDataType())) {
                    aggShieldRule = bizModelDim.getNumber();
                } else if (isRelationModelUseMultiCubeAndMetric && !((RelationMetricMember) memberBean).isDynamicCalcMetric()) { // 关联度量维度，只有动态成员不需要聚合
                    aggShieldRule = bizModelDim.getNumber();
                } else if (processMemberSet != null && processMemberSet.contains(memberBean)){ // 按合并维度归集的处理，过程维度CRPT下的叶子成员使用维度聚合规则
                    aggShieldRule = bizModelDim.getNumber();
                }

                memItem.setMemberAggShieldRule(aggShieldRule);
                memItem.setName(memNum);
                items.add(memItem);
                // Flushes every 100000 items and clears the list; the remainder is sent after the
                // loop.
                if (items.size() % 100000 == 0) {
                    executeUpdateMetadata(cmd, cubeNum, modelId);
                    items.clear();
                }
            }
        }
        if (!items.isEmpty()) {
            executeUpdateMetadata(cmd, cubeNum, modelId);
        }



    }

    public static OlapConnection getOlapConnection(BizModelBean bizModelBean) {
        return bizModelBean.getOlapConnection();
    }
    
    @Deprecated
    public static OlapConnection getOlapConnection(String cubeNum, long modelId) {
        return OlapManagerHelper.getOlapConnection(cubeNum, modelId);
    }

    /**
     * 获取不存在的成员
     *
     * @param cube          业务模型定义的CUBE编码
     * @param modelId       多维库id,应用id
     * @param dimensionNum  维度编码
     * @param memberNums    需要检测的成员编码
     * @return
     */
    public static Set<String> getNotExistMembers(String dimensionNum, String cube, long modelId, Set<String> memberNums) {
        // Sends the member numbers as JSON to getNotExistMembers and parses the server's JSON
        // reply as a set; the connection is closed in finally.
        OlapConnection connect = getOlapConnection(cube, modelId);
        try {
            PropertyBag propertyBag = new PropertyBag();
            propertyBag.set("dimension", dimensionNum);
            propertyBag.set("members", kd.epm.epbs.common.util.JSONUtils.toJson(memberNums));
            FunctionCommandInfo functionCommandInfo = new FunctionCommandInfo("getNotExistMembers",propertyBag);
            OlapCommand cmd = new OlapCommand(connect, functionCommandInfo);
            PropertyBag resultBag = cmd.executeFunction();
            String result = resultBag.get("result");
            return kd.epm.epbs.common.util.JSONUtils.parse(result, Set.class);
        }finally{
            if(connect!=null){
                connect.close();
            }
        }
    }

    /**
     * 在olap中判断成员是否存在，存在保留，不存在的剔除
     *
     * @param dimensionNum  维度编码
     * @param memberNums    待判断成员集合
     * @param cube
     * @param modelId       多维库id
     * @return  不存在的成员
     */
    public static Set<String> batCheckMemberIsExistOlap(String dimensionNum, Set<String> memberNums, String cube, long modelId) {
        // Null or empty input short-circuits to an empty set, so callers treat "nothing to check"
        // as "nothing missing" without a server call.
        if (memberNums == null || memberNums.isEmpty()) {
            return Sets.newHashSet();
        }
        return getNotExistMembers(dimensionNum, cube, modelId, memberNums);
    }

    public static PropertyBag isExistMetadataNames(OlapConnection con, String path, boolean children) {
        PropertyBag propertyBag = new PropertyBag();
        propertyBag.set("path", path);
        propertyBag.set("children", String.valueOf(children));
        FunctionCommandInfo functionCommandInfo = new FunctionCommandInfo("getMetadataNames",propertyBag);
        OlapCommand cmd = new OlapCommand(con, functionCommandInfo);
        return cmd.executeFunction();
    }

    /**
     * 判断cube域是否存在
     *
     * @param cube 业务模型定义的cube
     * @param modelId 多维库id
     * @return true/false
     */
    public static boolean isExistCube(String cube, long modelId) {
        // Uses an empty connection built from the cached data source rather than a cube-bound one,
        // since the cube may not exist yet; the path is the cube name and "exist" is parsed as a
        // boolean. Any exception is logged and reported as false.
        try {
            DatasourceModel dataSourceCache = DataConnectCacheUtil.getDataSourceCache(cube, modelId);
            OlapConnectionBuilderWrapper wrapper = new OlapConnectionBuilderWrapper(cube);
            wrapper.setModelId(modelId);
            OlapConnection emptyOlapConnection = wrapper.getEmptyOlapConnection(dataSourceCache);
            return Boolean.parseBoolean(getMetadataNames(emptyOlapConnection, cube, false).get("exist"));
        } catch (Exception e) {
            logger.error("OlapServiceHelper_isExistCube check faield:" + e.getMessage(), e);
        }
        return false;
    }

    /**
     * 判断cube域是否存在
     *
     * @param bizModelBean 业务模型
     * @return true/false
     */
    public static boolean isDirectExistCube(BizModelBean bizModelBean) {
        // Checks through the model's own connection with an empty path, comparing "exist" to the
        // literal "true"; failures are logged and count as not existing.
        try {
            OlapConnection connect = bizModelBean.getOlapConnection();
            PropertyBag propertyBag = isExistMetadataNames(connect, "", false);
            return "true".equals(propertyBag.get("exist"));
        } catch (Exception e) {
            logger.error("OlapServiceHelper_isDirectExistCube check faield:" + e.getMessage(), e);
        }
        return false;
    }

    /**
     * 判断维度是否存在
     *
     * @param cube              cube域名
     * @param modelId           多维库id
     * @param dimensionNum      维度编码
     * @return true/false
     */
    public static boolean isExistDimension(String cube, long modelId, String dimensionNum) {
        try {
            OlapConnection connect = getOlapConnection(cube, modelId);
            PropertyBag propertyBag = isExistMetadataNames(connect, dimensionNum, false);
            return  "true".equals(propertyBag.get("exist"));
        } catch (Exception e) {
            logger.error("OlapServiceHelper_isExistDimension check faield:" + e.getMessage(), e);
        }
        return false;
    }

    @Deprecated
    public static boolean hasOlapData(String cubeNum, List<String> memberNum, String dimensionNum, long modelId) {
        // True when at least one of the given members is mapped to true by queryData.
        Map<String, Boolean> queryData = queryData(cubeNum, memberNum, dimensionNum, modelId);
        if(queryData != null && !queryData.isEmpty()){
            return memberNum.stream().anyMatch(m->queryData.getOrDefault(m, false));
        }
        return false;

    }

    /**
     * 查询多维库数据判断是否存在
     *
     * @param cubeNum 业务模型编码
     * @param memberNum 成员编码集合
     * @param dimensionNum 指标维度
     * @param modelId 多维库id
     * @return
     */
    public static Map<String, Boolean> queryData(String cubeNum, List<String> memberNum, String dimensionNum, long modelId) {
        // 对于成员编码多，且非实际存在的作过滤
        if (isExistCube(cubeNum, modelId) && isExistDimension(cubeNum, modelId, dimensionNum)) {
            Set<String> notExistMembers = batCheckMemberIsExistOlap(dimensionNum, new HashSet<>(memberNum), cubeNum, modelId);
            if (!CollectionUtils.isEmpty(notExistMembers)) {
                // Absent members are removed from the caller's own list, so the list passed in is
                // changed by this call.
                memberNum.removeAll(notExistMembers);
            }
            if (memberNum.isEmpty()) {
               return Maps.newHashMap();
            }
            Set<String> members = Sets.newHashSet(memberNum);

            EpbsModelCache modelCache = EpbsModelCacheHelper.get(modelId);
            BizModelBean bizModel = modelCache.getBizModelByCube(cubeNum);
            // Only enabled metric fields are passed as measures; they are used when the model is
            // MDDX, otherwise the fixed measure key is queried.
            List<String> measureDims = bizModel.getMetricFields().stream().filter(e -> e.getEnable()).map(e->e.getNumber()).collect(Collectors.toList());
            return judgeExistMDDataByMember(cubeNum, dimensionNum, members, modelId,measureDims, bizModel.isMddx());
        }
        return new HashMap<>(16);
    }

    /**
     * 判断多维库中数据存在
     * @param bizmodelId
     * @param modelId
     * @return
     */
    @Deprecated
    public static boolean judgeExistMDData(long bizmodelId,long modelId) {
          return BizModelQueryServiceHelper.hasData(new BizDataModelRequest(modelId,bizmodelId));
    }

    /**
     * 判断多维库根据成员查询数据是否有值
     *
     * @param cubeCatalog 模型CUBE编码
     * @param dimNum      维度编码
     * @param members     维度成员
     * @param modelId     多维库id
     * @return 成员存在，则成员对应true, 不存在false
     */
    public static Map<String, Boolean> judgeExistMDDataByMember(String cubeCatalog, String dimNum, Set<String> members, long modelId, List<String> measureDims, boolean isMddx) {
        // Only members with data appear in the result, each mapped to true; absent keys mean no
        // data was found.
        Map<String, Boolean> result = new HashMap<>(members.size());
        if (members.isEmpty()) {
            return result;
        }
        SQLBuilder sql = new SQLBuilder(cubeCatalog);
        sql.addSelectField(dimNum);
        sql.setMddx(isMddx);
        if (isMddx) {
            sql.addMeasures(measureDims.toArray(new String[]{}));
        } else {
            sql.addMeasures(DimConstant.MEASURE_KEY);
        }
        // Null cells and dynamically calculated values are excluded, so a returned row means
        // stored data exists for that member. Rows are capped at 1000000.
        sql.setIncludeNull(false);
        sql.setExcludeDynaData(true);
        sql.addFilter(dimNum, members.toArray(new String[]{}));
        int top = 1000000;
        sql.setTop(top);
        try (IMDResultSet rs = queryDataReader(sql, cubeCatalog, modelId)) {
            int exeCount = 0;
            while (rs.next() && !members.isEmpty()) {
                String member = rs.getRow().getString(dimNum);
                if (members.contains(member)) {
                    result.put(member, true);
                }
                exeCount++;
            }
            // If rows came back but none matched a requested member, the query is treated as a
            // sign that members are referenced and an error is raised instead of returning an
            // empty map.
            if (exeCount > 0 && result.isEmpty()) {
                throw new KDBizException(ResManager.loadKDString("存在成员被多维数据引用。", "OlapServiceHelper_11", "epm-epbs-business"));
            }
        }
        return result;
    }


    public static MDResultSetReader queryDataReader(SQLBuilder sql, String cubeCatalog, long modelId) {
        // An MDQueryException from the inner call passes through unchanged; anything else, such as
        // a connection failure, is logged and wrapped into one.
        try {
            return queryDataReader(sql, cubeCatalog, getOlapConnection(cubeCatalog, modelId));
        } catch (MDQueryException ex) {
            throw ex;
        } catch (Exception e) {
            logger.error(e);
            throw new MDQueryException(String.format(
                    ResManager.loadKDString("olap 查询失败：%s", "OlapServiceHelper_4",
                            "epm-epbs-business"), e.getMessage()));
        }
    }

    public static MDResultSetReader queryDataReader(SQLBuilder sql, String cubeCatalog, OlapConnection conn) {
        // Copies the builder's fields, measures, filters and top limit into a SelectCommandInfo; a
        // top of 0 or less leaves the row count unlimited.
        sql.checkSelf();
        SelectCommandInfo queryInfo = new SelectCommandInfo();
        queryInfo.addDims(sql.getSelectField());
        queryInfo.addMeasures(sql.getMeasures());
        queryInfo.setExcludeDynamicCalcResult(sql.isExcludeDynaData());
        queryInfo.setExcludeNull(!sql.isIncludeNull());
        sql.getFilters().forEach(p -> queryInfo.addFilter(p.p1, p.p2));
        if (sql.getTop() > 0) {
            queryInfo.setTop(sql.getTop());
        }
        OlapDataReader cs = null;
        try {
            conn.Open();
            OlapCommand cmd = new OlapCommand(conn, queryInfo);
            cs = cmd.executeReader(StringMetadataBuilder.INSTANCE);
            MDResultSetReader rs = getMDResultSetReader(sql);
            // The reader and connection are handed to the CellSetResultSet and are not closed
            // here, so the returned reader must be closed by the caller, as
            // judgeExistMDDataByMember does with try-with-resources.
            CellSetResultSet set = new CellSetResultSet(sql.getCubecatalog(), cs, queryInfo, conn);
            set.setIncludeNull(sql.isIncludeNull());

            set.setRowLazyFilter(sql.getRowLazyFiler());
            set.setLazyFilters(sql.getLazyFilter());

            // The trace and audit spans close before populate runs, so they cover only the query
            // setup, not reading the rows.
            try (MemSpanTrace span = MemSpanTrace.create("olap", "query");
                 TraceSpan ts = Tracer.create("olap", "query");
                 Auditable audit = Audit.audit("olap_cost", "query", queryInfo)) {
                if (Tracer.isTracing() && TraceConfig.isTypeEnable("olap")) {
                    ts.addTag("sql", queryInfo.toString());
                }
                ts.addTag("route", sql.getCubecatalog());
            }
            rs.populate(set);
            return rs;
        } catch (Exception e) {
            logger.error(e);
            throw new MDQueryException(String.format(
                    ResManager.loadKDString("olap 查询失败：%s", "OlapServiceHelper_4",
                            "epm-epbs-business"), e.getMessage()));
        }
    }

    private static MDResultSetReader getMDResultSetReader(SQLBuilder sql) {
        return sql.isMddx() ? new MDDXResultSetReader() : new MDResultSetReader();
    }

    /**
     * 查询Olap数据
     *
     * @param queryInfo
     * @param conn
     * @return
     */
    public static List<Map<String, Object>> queryData(SelectCommandInfo queryInfo, OlapConnection conn) {
        // Each row becomes a map whose first entries are taken as measure values and the rest as
        // dimension values, in the order of getMeasures then getDimensions; the reader is closed
        // after the last row but the connection is left to the caller.
        List<Map<String, Object>> list = new ArrayList<Map<String, Object>>(10);
        OlapCommand cmd = new OlapCommand(conn, queryInfo);
        OlapDataReader olapDataReader = cmd.ExecuteReader();
        int fieldCount = olapDataReader.getFieldCount();
        Object[] values = new Object[fieldCount];
        while (olapDataReader.next()) {
            olapDataReader.getValues(values);
            int i = 0;
            Map<String, Object> map = new HashMap<>(fieldCount);
            for (String measure : queryInfo.getMeasures()) {
                map.put(measure, values[i++]);
            }
            for (String dimension : queryInfo.getDimensions()) {
                map.put(dimension, values[i++]);
            }
            list.add(map);
        }
        olapDataReader.close();
        return list;
    }


    /**
     * 查询Olap数据
     *
     * @param queryInfo
     * @param cubeCatalog 模型编码
     * @param modelId 多维模型的ID
     * @return
     */
    public static Map<String, Object> queryData(SelectCommandInfo queryInfo, String cubeCatalog, Long modelId) {
        // Wraps queryDataCore in memory, trace and audit spans and tags the route and the number
        // of returned entries.
        try (MemSpanTrace span = MemSpanTrace.create("olap", "query");
             TraceSpan ts = Tracer.create("olap", "query");
             Auditable audit = Audit.audit("olap_cost", "query", queryInfo)) {
            if (Tracer.isTracing() && TraceConfig.isTypeEnable("olap")) {
                ts.addTag("sql", queryInfo.toString());
            }
            ts.addTag("route", cubeCatalog);
            Map<String, Object> result = queryDataCore(queryInfo, cubeCatalog, modelId);
            ts.addTag("count", String.valueOf(result.size()));
            return result;
        }
    }

    /**
     * Converts the SelectCommandInfo back into an SQLBuilder so it can reuse
     * queryData(SQLBuilder); filters, top, dynamic exclusion and null-filter options are carried
     * over.
     */
    private static Map<String, Object> queryDataCore(SelectCommandInfo queryInfo, String cubeCatalog, Long modelId) {
        SQLBuilder sql = new SQLBuilder(cubeCatalog);
        sql.addSelectField(queryInfo.getDimensions().toArray(new String[]{}));
        if (queryInfo.getFilter() != null) {
            queryInfo.getFilter().forEach(f -> {
                sql.addFilter(f.getName(), f.getValues().toArray(new String[]{}));
            });
        }
        sql.setModelId(modelId);
        sql.addMeasures(queryInfo.getMeasures().toArray(new String[]{}));
        sql.setTop(queryInfo.getTop());
        sql.setExcludeDynaData(queryInfo.getExcludeDynamicCalcResult());
        sql.setIncludeDynamicMemberWhenNullFilter(queryInfo.getIncludeDynamicMemberWhenNullFilter());
        MDResultSet rs = queryData(sql);
        // A null result set, which queryData returns for a cancelled builder, becomes an empty
        // map; otherwise rows are keyed through asMap with "|" as separator over the query
        // dimensions.
        Map<String, Object> result = rs == null ? new HashMap<>(16) : rs.asMap("|", queryInfo.getDimensions());
        return result;
    }

    public static MDResultSet queryData(SQLBuilder sql) {
        return queryData(sql, false);
    }

    public static MDResultSet queryData(SQLBuilder sql, boolean multiMeasure) {
        // A cancelled builder returns null without touching the server.
        if (sql.isCancel()) {
            return null;
        }
        sql.checkSelf();
        SelectCommandInfo queryInfo = new SelectCommandInfo();
        queryInfo.addDims(sql.getSelectField());
        queryInfo.setExcludeNullOrDefault(sql.isExcludeNullOrDefault());
        // 度量改为只支持单字段,若有需求特殊处理
        if (multiMeasure) {
            queryInfo.addMeasures(sql.getMeasures());
        } else {
            queryInfo.addMeasures(new String[] { sql.getMeasures()[0] });
        }
        queryInfo.setExcludeDynamicCalcResult(sql.isExcludeDynaData());
        queryInfo.setIncludeDynamicMemberWhenNullFilter(sql.getIncludeDynamicMemberWhenNullFilter());
        // When lazy filters are present, dynamic members are included on null filters so the full
        // data is fetched before the lazy filters are applied client-side.
        if (!sql.getLazyFilter().isEmpty()) {
            // 先取过滤前的所有数据
            queryInfo.setIncludeDynamicMemberWhenNullFilter(true);
        }
        sql.getFilters().forEach(p -> queryInfo.addFilter(p.p1, p.p2));
        if (sql.getTop() > 0) {
            queryInfo.setTop(sql.getTop());
        }
        OlapConnection conn = null;
        OlapDataReader cs = null;
        try {
            MDResultSet rs = new MDResultSet();
            try (TraceSpan ts = Tracer.create("olap", "query")) {
                conn = getOlapConnection(sql.getCubecatalog(), sql.getModelId());
                conn.Open();
                OlapCommand cmd = new OlapCommand(conn, queryInfo);
                cs = cmd.ExecuteReader();
                CellSetResultSet set = new CellSetResultSet(sql.getCubecatalog(), cs, queryInfo, conn);
                set.setIncludeNull(sql.isIncludeNull());
                set.setLazyFilters(sql.getLazyFilter());
                set.getDataChecker().setCheckPar_Son(sql.isCheckPar_Son());
                // isExcludeNullData overrides isIncludeNull, forcing null cells out even if the
                // builder asked for them.
                if (sql.isExcludeNullData()) {
                    set.setIncludeNull(false);
                }
                if (Tracer.isTracing() && TraceConfig.isTypeEnable("olap")) {
                    ts.addTag("sql", queryInfo.toString());
                }
                ts.addTag("route", sql.getCubecatalog());
                if (multiMeasure) {
                    rs.populates(set);
                } else {
                    rs.populate(set);
                }
                ts.addTag("count", String.valueOf(rs.getCount()));
            }
            return rs;
        } catch (Throwable e) {
            logger.error(e);
            throw new KDBizException(String.format(
                    ResManager.loadKDString("olap 查询失败：%s", "OlapServiceHelper_4",
                            "epm-epbs-business"), e.getMessage()));
        } finally {
            if (cs != null) {
                cs.close();
            }
            if (conn != null) {
                conn.close();
            }

        }
    }



    /**
     * 切换cube domain策略源
     *
     * @param olapConn
     * @param cubeNumber
     * @param database
     */
    public static void alterCubeDatabase(OlapConnection olapConn, String cubeNumber, String database) {
        // Runs on the caller's connection, which is neither opened nor closed here; the cube names
        // itself as owner and only its database property is altered.
        MetadataCommandInfo commandInfo = new MetadataCommandInfo();
        commandInfo.setMetadataType(MetadataTypes.Cube);
        commandInfo.setName(cubeNumber);
        commandInfo.setOwnerUniqueName(cubeNumber);
        commandInfo.setAction(CommandTypes.alter);
        commandInfo.getProperties().set("database", database);
        OlapCommand command = new OlapCommand(olapConn, commandInfo);
        command.executeNonQuery();
    }

    /**
     * @return 数据源id
     */
    public static long selectDatasource() {
        // Returns the id of the first data source row, or 0 when there are none.
        DynamicObjectCollection dataSources = QueryServiceHelper.query("epbs_datasource", "id", new QFilter[]{});
        // 当前只能处理单数据源的情况
        if (!dataSources.isEmpty()) {
            return dataSources.get(0).getLong("id");
        }
        return 0;
    }

    @Deprecated
    public static void backupCube(String cubeName, long modelId, File targetFile, String modelCatalog) throws IOException {
    }

    /**
     * 从cube备份文件还原
     *  @param targetCubeName        模型cube名字空间
     * @param modelId               模型id
     * @param dataFile              备份文件
     * @param withDrop              是否存在则删除cube
     */
    public static void restoreCubeFromFile(String targetCubeName, long modelId, File dataFile, boolean withDrop) {
        // A missing file fails fast with its path in the message, before any connection is opened.
        if (!dataFile.exists()) {
            throw new KDBizException(String.format(ResManager.loadKDString("指定文件：%s 不存在。", "OlapServiceHelper_6", "epm-epbs-business"), dataFile.getPath()));
        }
        RecoveryCommandInfo commandInfo = new RecoveryCommandInfo(targetCubeName, new DirectFile(dataFile.getAbsolutePath()));
        OlapConnection conn = null;
        try {
            conn = getOlapConnection(targetCubeName, modelId);
            conn.Open();
            // With withDrop set, an existing cube is dropped first; dropCubeSchemes opens its own
            // connection while this one stays open for the recovery command.
            if (withDrop && isExistCube(targetCubeName, modelId)) {
                dropCubeSchemes(targetCubeName,modelId);
            }
            OlapCommand cmd = new OlapCommand(conn, commandInfo);
            cmd.executeRecovery();
        } catch (Exception e) {
            String errMsg = String.format(ResManager.loadKDString("还原CUBE: %1$s 从文件 %2$s 失败: %3$s。", "OlapServiceHelper_7", "epm-epbs-business")
                    , targetCubeName, dataFile, e.getMessage());
            logger.error(errMsg, e);
            throw new KDBizException(e, ErrorCodeUtils.getSystemErrorCode(errMsg));
        } finally {
            if (conn != null) {
                conn.Close();
            }
        }
    }

    /**
     * 检测数据状态，当前为空实现
     */
    public static void dataMonitor(Object info, CellSet cellSets, boolean isNeedMonitorDataStatus) {
    }

    /**
     * 批量保存olap数据，多维库数据保存需走该方法
     *
     * @param cubeNumber                保存到哪个模型中
     * @param modelId                   多维库id
     * @param info                      宽表数据
     * @param cellSets                  宽表CELL
     * @param isNeedMonitorDataStatus   是否需要监控数据状态
     * @param isNeedHandleCurrency   是否需要统一折算
     * @param traceInfoParam   数据变更操作日志参数，为空时不记录
     */
    public static VerifyResult saveData(String cubeNumber, long modelId, SaveCommandInfo info, CellSet cellSets, boolean isNeedMonitorDataStatus, boolean isNeedHandleCurrency, TraceInfoParam traceInfoParam) {
        // Steps run in a fixed order: values are rounded to 15 decimals, saved by saveCore, passed
        // to dataMonitor, and only then is the trace log written.
        VerifyResult vr = null;
        // 统一折算后的精度
        handleOlapScale(info, cellSets, isNeedHandleCurrency);

        try {
            // 数据保存
            vr = saveCore(cubeNumber, modelId, info, cellSets);

            // 数据检查
            dataMonitor(info, cellSets, isNeedMonitorDataStatus);

            // 保存数据变更操作日志
            if (traceInfoParam != null) {
                // The trace log is written only when a parameter is given and the command's ext
                // properties hold a traceId after saving.
                if (info.getExtProperties() != null && info.getExtProperties().get("traceId") != null) {
                    traceInfoParam.setOlapTraceId((String) info.getExtProperties().get("traceId"));
                    DataTraceHelper.logDataTrace(Collections.singletonList(traceInfoParam));
                }
            }
            return vr;
        } catch (Exception e) {
            // 辅助排查时使用的非关键流程的代码，异常忽略，尽量不影响主流程
            Map<String, String> cellDim = new HashMap<>(16);
            try {
                for (FixedDimension fixedDimension : info.getFixedDimensions()) {
                    cellDim.put(fixedDimension.getName(), fixedDimension.getValue());
                }
                List<String> dims = info.getDimensions();
                for (String measure : info.getMeasures()) {
                    Iterator<kotlin.Pair<MembersKey, Object>> it = cellSets.getMetricEntries(measure);
                    while (it.hasNext()) {
                        kotlin.Pair<MembersKey, Object> entry = it.next();
                        MembersKey key = entry.getFirst();
                        for (int i = 0; i < dims.size(); i++) {
                            cellDim.put(dims.get(i), key.get(i).toString());
                        }
                    }
                }
            }catch (Exception ex){
                logger.error(ex);
            }finally{
                logger.info("saveData Error: \n" + cellDim);
            }
            logger.error(e);
            throw new KDBizException(
                    String.format(ResManager.loadKDString("olap保存失败，%s", "OlapServiceImpl_1",
                            "epm-epbs-business"), e.getMessage()));
        }
    }

    private static VerifyResult saveCore(String cubeNumber, long modelId, SaveCommandInfo info, CellSet cellSets) {
        logger.info(String.format("Debug Info - saveCore:%s", cubeNumber));
        VerifyResult vr = null;
        // An empty CellSet returns null without connecting; the count is checked again after the
        // check and verify hooks, which may remove cells.
        if (cellSets.getCount() <= 0) {
            return vr;
        }

        handleCellSetAndCheck(info, cellSets);
        vr = verifyDataFlowControl(info, cellSets);
        if (cellSets.getCount() <= 0) {
            return vr;
        }
        OlapDataWriter writer = null;


        // Audit and operation info are attached to the command before the connection opens and the
        // trace log is set before the writer is created, so both travel with the written data.
        enhanceOlapCommandWithAudit(cubeNumber, modelId, info);

        OlapConnection conn = getOlapConnection(cubeNumber, modelId);
        try {
            conn.Open();
            logger.info(String.format("Debug Info - saveCore:%s", conn.getConnectionString()));
            OlapCommand cmd = new OlapCommand(conn, info);
            setTraceId(info, false);
            writer = cmd.CreateWriter();
            try (MemSpanTrace span = MemSpanTrace.create("olap", "save");
                 TraceSpan ts = Tracer.create("olap", "save");
                 Auditable audit = Audit.audit("olap_cost", "save", info)) {
                logger.info(String.format("Debug Info - saveCore:%s", "TraceSpan"));
                if (Tracer.isTracing() && TraceConfig.isTypeEnable("olap")) {
                    ts.addTag("sql", info.toString());
                }
                ts.addTag("route", cubeNumber);
                ts.addTag("count", String.valueOf(cellSets.getCount()));
                checkIsSetSource(info);
                // Writes every cell through the writer inside the save spans; finally closes the
                // connection and then the writer, even when saving fails.
                cellSets.Save(writer);
                logger.info(String.format("Debug Info - saveCore:%s", "writer"));
            }
        } finally {
            if (conn != null) {
                conn.close();
            }

            if (writer != null) {
                writer.close();
            }
        }
        return vr;
    }


    public static void checkIsSetSource(CommandInfo info) {
    }

    /**
     * Delegates to OlapTraceServiceHelper to attach the trace log to the command; setOpInfo is not
     * read.
     */
    public static void setTraceId(CommandInfo commandInfo, boolean setOpInfo) {
        // 保存olap操作日志
        OlapTraceServiceHelper.setTraceLog(commandInfo);
    }

    /**
     * Always returns a fresh VerifyResult, so saveCore never filters cells at this step.
     */
    public static VerifyResult verifyDataFlowControl(SaveCommandInfo info, CellSet cellSets) {
        return new VerifyResult();
    }

    public static void handleOlapScale(SaveCommandInfo info, CellSet cellSets, boolean isNeedHandleCurrency) {
        // olap数据精度处理
        handleDefaultOlapScale(info, cellSets);
    }

    public static void handleCellSetAndCheck(SaveCommandInfo info, CellSet cellSets)  {
    }

    /**
     * 设置操作信息并增强审计日志
     * @param cubeNumber
     * @param modelId
     * @param commandInfo
     */
    public static void enhanceOlapCommandWithAudit(String cubeNumber, long modelId, CommandInfo commandInfo) {
        // The form id comes from the current OperationContext, or is empty when none is set; the
        // command is then passed to the audit helper as a one-element list.
        OperationContext operationContext = OperationContext.get();
        String formId = Objects.nonNull(operationContext) ? operationContext.getFormId() : "";
        OlapTraceServiceHelper.setTraceOpInfo(null, new BaseOlapOpTarget(formId));
        // 保存审计日志
        OlapAuditServiceHelper.enhanceCommandWithAudit(modelId, cubeNumber, Lists.newArrayList(commandInfo));
    }


    /**
     * Any BigDecimal with more than 15 decimal places is rounded HALF_UP to 15 and written back to
     * the same cell, e.g. 1.0000000000000005 becomes 1.000000000000001; other value types and
     * shorter scales are left as they are.
     */
    private static void handleDefaultOlapScale(SaveCommandInfo info, CellSet cellSets) {
        // 处理olap精度
        for (String measure : info.getMeasures()) {
            Iterator<kotlin.Pair<MembersKey, Object>> it = cellSets.getMetricEntries(measure);
            while (it.hasNext()) {
                kotlin.Pair<MembersKey, Object> entry = it.next();
                MembersKey key = entry.getFirst();
                Object value = entry.getSecond();
                if (value instanceof BigDecimal) {
                    BigDecimal bigDecimal = (BigDecimal) value;
                    if (bigDecimal.scale() > 15) {
                        value = bigDecimal.setScale(15, RoundingMode.HALF_UP);
                        cellSets.set(getCoordinates(key), measure, value);
                    }
                }
            }
        }
    }

    /**
     * 获取坐标数组
     *
     * @param key
     * @return
     */
    public static String[] getCoordinates(MembersKey key) {
        // Copies each member key part, in order, into the string array that CellSet.set expects as
        // coordinates.
        int count = key.getCount();
        String[] coordinates = new String[count];
        for (int i = 0; i < count; i++) {
            coordinates[i] = key.getKey(i);
        }
        return coordinates;
    }

    public static Map<String, List<String>> queryExistMembers(CalculateSQLBuilder calculateSQLBuilder) {
        // Makes one getMetadataNames call per dimension over a single connection and splits each
        // child list with the same line-separator rule as splitLineSeparator.
        OlapConnection olapConnection = getOlapConnection(calculateSQLBuilder.getCubecatalog(), calculateSQLBuilder.getModelId());
        // 去校验成员是否在多维库中存在
        List<String> dimensions = calculateSQLBuilder.getDimensions();
        Map<String, List<String>> map = new HashMap<>();
        for (String dimension : dimensions) {
            PropertyBag propertyBag = new PropertyBag();
            propertyBag.set("path", dimension);
            propertyBag.set("children", "true");
            FunctionCommandInfo functionCommandInfo = new FunctionCommandInfo("getMetadataNames", propertyBag);
            OlapCommand olapCommand = new OlapCommand(olapConnection, functionCommandInfo);
            String children = olapCommand.executeFunction().get("children");

            List<String> members;
            // 拿到的成员编码 如果在windows下生成这是一个\r\n  ，如果linux生成的是\n，为了保证统一转换成List
            if (children.contains(System.lineSeparator())) {
                members = Arrays.asList(children.split(System.lineSeparator()));
            } else {
                members = Arrays.asList(children.split("\n"));
            }
            map.computeIfAbsent(dimension, k->new ArrayList<>()).addAll(members);
        }
        return map;
    }

    public static void saveData(CalculateSQLBuilder calculateSQLBuilder) {
        // An empty expression array raises a KDBizException whose error code is
        // CommonErrorCode.NO_THROW_ERROR.
        String[] expressions = calculateSQLBuilder.getComputeExpressions();
        if (ArrayUtils.isEmpty(expressions)) {
            throw new KDBizException(new ErrorCode(CommonErrorCode.NO_THROW_ERROR.getErrorCode(), String.format(ResManager.loadKDString("没有需要保存的表达式内容。", "OlapServiceHelper_16", "epm-epbs-business"))));
        }
        BatchCommandInfo batchCommandInfo = new BatchCommandInfo();
        for (String s : expressions) {
            ComputingCommandInfo commandInfo = new ComputingCommandInfo();
            commandInfo.setMainMeaName(FacTabFieldDefEnum.FIELD_MONEY.getField());
            FelLambdaExpressionItem item = new FelLambdaExpressionItem();
            // Splits only at the first "=", so "a=b=c" gives left "a" and right "b=c"; a missing
            // "=" or a blank side is rejected with IllegalArgumentException.
            String[] split = s.split("=", 2);

            if (split.length < 2 || kd.epm.epbs.common.util.StringUtils.isBlank(split[0]) || kd.epm.epbs.common.util.StringUtils.isBlank(split[1])) {
                throw new IllegalArgumentException(String.format(ResManager.loadKDString("表达式内容不符合要求，必须是“左等式=右等式”形式，请检查参数%s。", "OlapServiceHelper_10", "epm-epbs-business"), s));
            }

            item.setExpressLeft(split[0]);
            item.setExpression(split[1]);
            commandInfo.getExpressionItems().add(item);
            // Each expression gets its own level in the batch command, with the money field as
            // main measure.
            Level level = new Level();
            level.addCommand(commandInfo);
            batchCommandInfo.addLevel(level);

        }

        setTraceId(batchCommandInfo, false);
        executeCommandInfo(calculateSQLBuilder.getModelId(), calculateSQLBuilder.getCubecatalog(), batchCommandInfo);
        // After execution the traceId from the batch's ext properties is stored with the builder's
        // data trace id.
        if (batchCommandInfo.getExtProperties() != null) {
            DataTraceHelper.saveDataTraceLog(Collections.singletonList((Map<String, Object>) MapInitHelper.ofMap("olaptraceid", batchCommandInfo.getExtProperties().get("traceId"), "id", LongUtil.toLong(calculateSQLBuilder.getDataTraceId()))));
        }
    }

    public static void executeMddxCommandInfo(long modelId, String cubeNumber, CommandInfo cmd) {
        // Differs from executeCommandInfo in attaching the trace log before the command is built
        // and in running executeCompute; failures are wrapped the same way.
        try (OlapConnection conn = getOlapConnection(cubeNumber, modelId)) {
            conn.Open();
            setTraceId(cmd, false);
            OlapCommand olapCommand = new OlapCommand(conn, cmd);
            olapCommand.executeCompute();
        } catch (Exception e) {
            logger.error(e);
            throw new KDBizException(String.format(
                    ResManager.loadKDString("olap 操作失败，%s。", "OlapServiceHelper_2",
                            "epm-epbs-business"), e.getMessage()));
        }
    }



}
