/*
 * Builds the tab model behind the data-permission assignment page for one selected node.
 * initFirstLevel reads the app's auth business settings and decides which permission types get a
 * first-level map. queryAuthSetRecords then fills those maps with rows keyed "group#bizId", built
 * from auth set records. initTabManagerHelper either reuses the helper cached for the node, or
 * loads the permission tree and its assignment rows, groups them into TabRowBeans, and turns each
 * auth set row into a tab. firstLevelMap, bizname and dimEntityNumber are filled lazily and shared
 * by these steps, so getFirstLevelMap must run before they are read.
 */
package kd.epm.epbs.business.permission.authset;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.IPageCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.epbs.business.permission.bean.PermDimMemberBean;
import kd.epm.epbs.business.permission.bean.TabBaseBean;
import kd.epm.epbs.business.permission.bean.TabManagerBean;
import kd.epm.epbs.business.permission.bean.TabRowBean;
import kd.epm.epbs.business.permission.bean.TextPermMemberBean;
import kd.epm.epbs.business.permission.data.AuthSetDetailBean;
import kd.epm.epbs.business.permission.data.AuthSetRowBean;
import kd.epm.epbs.business.permission.data.DataRoleSaveOp;
import kd.epm.epbs.business.permission.util.DataRoleUtils;
import kd.epm.epbs.business.permission.util.TabManagerHelper;
import kd.epm.epbs.common.configuration.enums.AppConfigPropEnum;
import kd.epm.epbs.common.enums.AppTypeEnum;
import kd.epm.epbs.common.enums.AuthBizTypeEnum;
import kd.epm.epbs.common.enums.AuthTypeEnum;
import kd.epm.epbs.common.enums.AuthTypeTabEnum;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.common.util.ModelUtil;
import kd.epm.epbs.common.util.QFBuilder;

/**
 * 权限数据填报插件业务类
 */
public class DataPermAssignPluginService {
    // 权限分配树ID
    private long treeId;
    // 缓存
    IPageCache pageCache;
    // 模型ID: 当前选择模型ID
    private long modelId;
    // 选择节点ID
    private long selectNodeId;
    // 被引用模型ID
    private long refmodelId;
    /**
     * Defaults to every biz type and can be narrowed by setBizTypeEnums. A null value drops the
     * biztype filter in initFirstLevel, and createTabManagerBean then falls back to all values.
     */
    private AuthBizTypeEnum[] bizTypeEnums;
    protected String dimEntityNumber;
    protected String appNum;

    /**
     * refmodelId starts equal to selectNodeId until setRefmodelId overrides it. It is the group
     * value that referenced-model entries must match to be kept.
     */
    public DataPermAssignPluginService(long treeId, long modelId, long selectNodeId, IPageCache pageCache) {
        this.pageCache = pageCache;
        this.treeId = treeId;
        this.modelId = modelId;
        this.selectNodeId = selectNodeId;
        this.refmodelId = selectNodeId;
        this.bizTypeEnums = AuthBizTypeEnum.values();
    }

    public void setBizTypeEnums(AuthBizTypeEnum... bizTypeEnums) {
        this.bizTypeEnums = bizTypeEnums;
    }

    // 授权业务编码和名称对应关系
    Map<String, String> bizname = new LinkedHashMap<>(16);

    /**
     * Built once. firstLevelMap is never reset afterwards, so later queryAuthSetRecords calls add
     * rows to the same inner maps.
     */
    public Map<Byte, Map<String, AuthSetRowBean>> getFirstLevelMap() {
        if (firstLevelMap == null) {
            initFirstLevel();
        }
        return firstLevelMap;
    }

    /**
     * Resolved once and kept. The app comes from the metadata of the form whose id is stored in
     * the page cache. If that app is neither EPDM nor EPML, the app type of the current model is
     * used instead.
     */
    protected String getAppNum() {
        if (appNum == null) {
            String formId = pageCache.get(AppConfigPropEnum.DATA_ROLE_RIGHTAUTH_FORM.getKey());
            appNum = MetadataServiceHelper.getDataEntityType(formId).getAppId();
            if (!AppTypeEnum.EPDM.getAppNum().equals(appNum) && !AppTypeEnum.EPML.getAppNum().equals(appNum)) {
                appNum = ModelUtil.getAppType(modelId).getAppNum();
            }
        }
        return appNum;
    }

    public void setRefmodelId(long refmodelId) {
        this.refmodelId = refmodelId;
    }

    TabManagerHelper<TabBaseBean> tabManagerHelper;

    // Map<权限类型, Map<groupId#bizId, 行对象>>
    Map<Byte, Map<String, AuthSetRowBean>> firstLevelMap;

    /**
     * One map is created per permission type found among the configured businesses. A single
     * business can open several types; for example, a type string ",1,3," creates both the DIM and
     * the ADMIN maps. bizname collects number-to-name pairs from every row, including
     * referenced-model rows.
     */
    protected void initFirstLevel() {
        firstLevelMap = new HashMap<>();
        QFilter qf = new QFilter("appnum", "=", getAppNum());
        if (bizTypeEnums != null) {
            qf.and("biztype", "in", Arrays.stream(bizTypeEnums).map(e -> e.getBizType()).collect(Collectors.toSet()));
        }
        DynamicObjectCollection bizs = QueryServiceHelper.query("epbs_auth_bizset", "biztype,id,entitynumber,number,name,type", qf.toArray());
        for (DynamicObject biz : bizs) {
            String type = biz.getString("type");
            String bizType = biz.getString("biztype");
            if (AuthBizTypeEnum.REF_MODEL.getBizType().equals(bizType)) {
                // 引用模型
                firstLevelMap.computeIfAbsent(AuthTypeEnum.REF_MODEL.getType(), k -> new HashMap<>());
            } else {
                if (AuthBizTypeEnum.DIM.getBizType().equals(bizType)) {
                    // If several DIM businesses are returned, the last one read decides which
                    // entity queryAuthSetRecords uses for member names.
                    dimEntityNumber = biz.getString("entitynumber");
                }
                // Codes are matched with their surrounding commas, so ",1," cannot match inside a
                // longer code such as ",11,".
                if (type.contains(",1,") || type.contains(",4,")) {
                    //维度数据权限
                    firstLevelMap.computeIfAbsent(AuthTypeEnum.DIM.getType(), k -> new HashMap<>());
                }
                if (type.contains(",3,")) {
                    // 管理维度数据权限
                    firstLevelMap.computeIfAbsent(AuthTypeEnum.ADMIN.getType(), k -> new HashMap<>());
                }
                if (type.contains(",2,")) {
                    // 业务数据权限
                    firstLevelMap.computeIfAbsent(AuthTypeEnum.BIZ.getType(), k -> new HashMap<>());
                }
            }
            bizname.put(biz.getString("number"), biz.getString("name"));
        }
    }

    /**
     * Loads the auth sets for this app and model that also match the caller's filter, ordered by
     * dseq, group and entry seq. Each entry becomes a detail of the AuthSetRowBean stored under
     * "group#authbiz", in the map for its auth type. hasperm is taken from the first entry that
     * creates the row.
     */
    protected void queryAuthSetRecords(QFilter authSetFilter) {
        // 授权集合数据（所有的数据权限）
        QFilter qFilter = new QFilter("appnum", "=", getAppNum());
        qFilter.and(authSetFilter);
        QFilter qFilter2 = new QFilter("model_id", "=", modelId);

        DynamicObject[] sets = BusinessDataServiceHelper.load("epbs_auth_set",
                "id,authbiz_id,model_id,authtype,entryentity.entitynumber,entryentity.dimnumber,entryentity.seq," +
                        "entryentity.group," +
                        "entryentity.hasperm",
                new QFilter[]{qFilter, qFilter2}, "dseq,entryentity.group,entryentity.seq");
        // k:  dimnumber    v : name
        Map<String, String> dimMap = new HashMap<>(16);
        // Forces initFirstLevel to run first, because dimEntityNumber and bizname are only set
        // there.
        getFirstLevelMap();
        // 到匹配的维度成员的name
        if (StringUtils.isNotEmpty(dimEntityNumber)) {
            QueryServiceHelper.query(dimEntityNumber, "number,name", new QFilter("model", "=", modelId).toArray())
                    .forEach(dy1 -> dimMap.put(dy1.getString("number"), dy1.getString("name")));
        }

        // 尝试去获取详情（从维度、树形结构信息里面获取）
        for (DynamicObject dy : sets) {
            long authbiz = dy.getLong("authbiz_id");
            AuthTypeTabEnum tabEnum = AuthTypeTabEnum.indexofBizAuthId(authbiz);
            AuthTypeEnum authTypeEnum = tabEnum.getTypeEnum();
            Map<String, AuthSetRowBean> map = getFirstLevelMap().get(authTypeEnum.getType());
            dy.getDynamicObjectCollection("entryentity").forEach(e -> {
                String name = null;
                long group = e.getLong("group");
                // Referenced-model entries are kept only when their group equals refmodelId. Their
                // name is looked up in bizname by the group number, and their third field is a tab
                // key, the lower-cased enum name plus "_tab".
                if (authTypeEnum == AuthTypeEnum.REF_MODEL) {
                    if (refmodelId == group) {
                        name = bizname.get(e.getString("group"));
                        map.computeIfAbsent(group + "#" + authbiz, k -> new AuthSetRowBean(group, e.getBoolean("hasperm"))).getDetails()
                                .add(new AuthSetDetailBean(e.getLong("group"), e.getString("entitynumber"),
                                        tabEnum.name().toLowerCase() + "_tab", name));
                    }
                } else {
                    // details is read before this entry is added, so the empty check below means
                    // "first detail of this row". For a BIZ row, the first detail is named from
                    // bizname and later ones fall back to dimension member names.
                    List<AuthSetDetailBean> details = map.computeIfAbsent(group + "#" + authbiz, k -> new AuthSetRowBean(group, e.getBoolean("hasperm"))).getDetails();
                    if (authbiz == AuthTypeTabEnum.SINGLE_DIM.getBizId()
                            || authbiz == AuthTypeTabEnum.Multi_DIM.getBizId()
                            || authbiz == AuthTypeTabEnum.ADMIN_DIM.getBizId()) {
                        name = dimMap.get(e.getString("dimnumber"));
                    } else if (authbiz == AuthTypeTabEnum.ADMIN_BIZ.getBizId() || (authTypeEnum == AuthTypeEnum.BIZ && details.isEmpty())) {
                        name = bizname.get(e.getString("dimnumber"));
                    }
                    // This covers dimension numbers that are missing from bizname, and other biz
                    // ids not listed above.
                    if(name == null){
                        // name 为空时取维度名称
                        name = dimMap.get(e.getString("dimnumber"));
                    }
                    // The same row bean is returned here as above, so the detail goes into the
                    // list that was checked.
                    map.computeIfAbsent(group + "#" + authbiz, k -> new AuthSetRowBean(group, e.getBoolean("hasperm"))).getDetails()
                            .add(new AuthSetDetailBean(e.getLong("group"), e.getString("entitynumber"),
                                    e.getString("dimnumber"), name));
                }
            });
        }
        // 引用模型没有数据时移除该类型
        Map<String, AuthSetRowBean> stringAuthSetRowBeanMap = getFirstLevelMap().get(AuthTypeEnum.REF_MODEL.getType());
        // Drops the referenced-model type when nothing matched, so it is not listed as an auth
        // type. initFirstLevel only runs while the map is null, so later calls on this instance do
        // not bring the type back.
        if (stringAuthSetRowBeanMap == null || stringAuthSetRowBeanMap.isEmpty()) {
            this.firstLevelMap.remove(AuthTypeEnum.REF_MODEL.getType());
        }
    }


    /**
     * The helper is cached per node id. It counts as initialized once authTypes is set, which only
     * happens at the end of this method.
     */
    public TabManagerHelper<TabBaseBean> initTabManagerHelper() {
        Map<String, TabManagerHelper<TabBaseBean>> instance = TabManagerHelper.getInstance(pageCache);
        tabManagerHelper = instance.get(selectNodeId + "");
        if (tabManagerHelper != null && tabManagerHelper.getAuthTypes() != null) {
            // 存在当前的tabManagerHelper,已经初始化了Tab相关信息，不需要重新加载
            return instance.get(selectNodeId + "");
        }
        tabManagerHelper = TabManagerHelper.getInstance(pageCache, selectNodeId + "");
        // key : 模型ID  value : 权限分配数据集合
        Map<Long, List<DynamicObject>> modelId2AssignDys = new LinkedHashMap<>();
        // key : 模型ID  value ：权限分组ID 对应分组明细 (k : groupID   v :  TabRowBean)
        Map<Long, Map<Long, List<TabRowBean>>> modelGroupId2Rows = new LinkedHashMap<>();
        // 权限分配树 (key 模型ID + AuthType, v : 权限分配树集合)
        Map<String, List<DynamicObject>> permTreeDys = new LinkedHashMap<>();
        // The tree is loaded only when treeId is positive and the page cache has not yet flagged
        // this tree. Once flagged, a rebuild skips loading, so modelGroupId2Rows stays empty and
        // only referenced-model tabs are produced.
        if (treeId > 0 && !DataRoleSaveOp.getRoletoTreeIds(pageCache).getOrDefault(treeId, false)) {
            // 查询： 树身信息
            DynamicObjectCollection leftTreeDys = QueryServiceHelper.query("epbs_dataperm_tree",
                    "id,model,entryentity" +
                            ".groupset,entryentity.authtype"
                    , new QFilter[]{new QFilter("id", "=", treeId)});
            QFBuilder qFilter = new QFBuilder();
            List<Long> permTreeIds = new ArrayList<>();
            if (CollectionUtils.isNotEmpty(leftTreeDys)) {
                // model + AuthType 分组
                leftTreeDys.forEach(dy -> {
                    // The query returns one row per tree entry. Rows are grouped by model and auth
                    // type, for example model 100 with auth type 2 under "100_2". The same tree id
                    // is added once per entry.
                    permTreeDys.computeIfAbsent(dy.getString("model") + "_" + dy.getInt("entryentity.authtype"), k -> new ArrayList<>()).add(dy);
                    permTreeIds.add(dy.getLong("id"));
                });
                // 查询： 行身信息
                DynamicObjectCollection rowDetails = QueryServiceHelper.query("epbs_dataperm_assign",
                        "id,groupset,permtree.id,permtree.model,permval,entryentity.id," +
                                "entryentity.memberid,entryentity.scope,entryentity.dimnumber,entryentity.entitynumber,entryentity.seq," +
                                "textentryentity.seq,textentryentity.config,textentryentity.datatype,textentryentity.id",
                        qFilter.add("permtree", "in", permTreeIds).toArray(), "permtree.model,dseq,entryentity.seq");
                // 行信息分组
                rowDetails.forEach(rowDetail -> modelId2AssignDys.computeIfAbsent(rowDetail.getLong("permtree.model"), k -> new ArrayList<>()).add(rowDetail));
                // 缓存树ID
                DataRoleSaveOp.cacheRoleWithTreeIds(pageCache, treeId);
            }
        }
        // 创建分组Row
        createTabRowBean(modelId2AssignDys, modelGroupId2Rows);

        // 创建分组行对象
        createTabManagerBean(pageCache, permTreeDys, modelGroupId2Rows);
        // Set after all queries have run, so a referenced-model type removed by
        // queryAuthSetRecords is not listed. Sorting gives a stable tab order.
        tabManagerHelper.setAuthTypes(getFirstLevelMap().keySet().stream().sorted().collect(Collectors.toList()));
        tabManagerHelper.cache(pageCache);
        return tabManagerHelper;
    }

    /**
     * 按模型和权限分组创建行对象
     *
     * @param modelId2AssignDys  key : 模型ID  value : 权限分配数据集合
     * @param modelGroupId2Rows
     */
    protected void createTabRowBean(Map<Long, List<DynamicObject>> modelId2AssignDys, Map<Long, Map<Long, List<TabRowBean>>> modelGroupId2Rows) {
        modelId2AssignDys.forEach((modelId, dys) -> {
                    if (CollectionUtils.isEmpty(dys)) {
                        return;
                    }
                    // dys : 单组数据信息
                    for (DynamicObject dy : dys) {
                        long id = dy.getLong("id");
                        modelGroupId2Rows.putIfAbsent(modelId, new LinkedHashMap<>());
                        long groupId = dy.getLong("groupset");
                        TabRowBean tabRowBean = new TabRowBean(groupId, id);
                        // k -> groupId   v-> List<TabRowBean>
                        Map<Long, List<TabRowBean>> groupId2Row = modelGroupId2Rows.get(modelId);
                        groupId2Row.putIfAbsent(tabRowBean.getGroupId(), new ArrayList<>());
                        // Reuse depends on TabRowBean equality, so a later row for an existing
                        // assignment adds its member to the first bean. permval is taken only from
                        // the row that first added the bean.
                        int index = groupId2Row.get(tabRowBean.getGroupId()).indexOf(tabRowBean);
                        if (index > -1) {
                            tabRowBean = groupId2Row.get(groupId).get(index);
                        } else {
                            groupId2Row.get(tabRowBean.getGroupId()).add(tabRowBean);
                            tabRowBean.setPermVal(dy.getInt("permval"));
                        }
                        // 一个dy 要么是维度，要么是文本权限成员
                        if (dy.getLong("entryentity.id") == 0 && dy.getLong("textentryentity.id") > 0) {
                            // 文本权限
                            TextPermMemberBean textPermMemberBean = new TextPermMemberBean();
                            textPermMemberBean.setPkId(dy.getLong("textentryentity.id"));
                            textPermMemberBean.setType(dy.getString("textentryentity.datatype"));
                            textPermMemberBean.setText(dy.getString("textentryentity.config"));
                            textPermMemberBean.setSeq(dy.getInt("textentryentity.seq"));
                            tabRowBean.addPermMemberBean(textPermMemberBean);
                        } else {
                            // 维度成员
                            PermDimMemberBean permMemberBean = new PermDimMemberBean(dy.getLong("entryentity.id"));
                            permMemberBean.setMemberid(dy.getString("entryentity.memberid"));
                            permMemberBean.setScope(dy.getInt("entryentity.scope"));
                            permMemberBean.setDimnumber(dy.getString("entryentity.dimnumber"));
                            permMemberBean.setEntityNumber(dy.getString("entryentity.entitynumber"));
                            permMemberBean.setSeq(dy.getInt("entryentity.seq"));
                            tabRowBean.addPermMemberBean(permMemberBean);
                        }
                    }
                }
        );
    }

    /**
     * With no assignment rows, only referenced-model tabs are built. Otherwise, each tree key is
     * used to load its auth sets, and tabs are built from the rows found.
     */
    private void createTabManagerBean(IPageCache pageCache, Map<String, List<DynamicObject>> permTreeDys,
                                      Map<Long, Map<Long, List<TabRowBean>>> modelGroupId2Rows) {
        if (modelGroupId2Rows.isEmpty()) {
            // 无分配数据：只加载引用模型页签
            for (AuthBizTypeEnum bizTypeEnum : bizTypeEnums != null ? bizTypeEnums : AuthBizTypeEnum.values()) {
                if (bizTypeEnum == AuthBizTypeEnum.REF_MODEL) {
                    // The inner map is fetched before the query fills it. Because it is the same
                    // instance, rows that queryAuthSetRecords adds afterwards are seen by the loop
                    // below.
                    Map<String, AuthSetRowBean> refModelRows = getFirstLevelMap().getOrDefault(AuthTypeEnum.REF_MODEL.getType(), Collections.emptyMap());
                    queryAuthSetRecords(new QFilter("entryentity.group", "=", refmodelId)
                            .and(new QFilter("authtype", "=", AuthTypeEnum.REF_MODEL.getType() + "")));
                    refModelRows.forEach((group2BizId, rowBean) -> {
                        // The row key is "group#bizId", so "5001#3" gives bizId 3.
                        Long bizId = IDUtils.toLong(group2BizId.split("#")[1]);
                        TabManagerBean tabManagerBean = DataRoleUtils.createTabManagerBean(rowBean, AuthTypeEnum.REF_MODEL, selectNodeId, bizId);
                        tabManagerHelper.addTab(pageCache, DataRoleUtils.authTypeEnum2FirstLevelTab(AuthTypeEnum.REF_MODEL), false, tabManagerBean);
                    });
                }
            }
        } else {
            // 按权限分配树创建页签
            permTreeDys.forEach((k, v) -> {
                // This reverses the key built in initTabManagerHelper; for example, "100_2" gives
                // model 100 and auth type 2.
                String[] split = k.split("_");
                String modelId = split[0];
                AuthTypeEnum authTypeEnum = AuthTypeEnum.indexof(Byte.parseByte(split[1]));
                long modelIdLong = Long.parseLong(modelId);
                // Tree entries without a group set are skipped. Each remaining group set maps to
                // its tree id, which is used to restrict the query and to link tabs back to the
                // tree.
                Map<Long, Long> groupId2Id = v.stream().filter(dy -> dy.getLong("entryentity.groupset") > 0)
                        .collect(Collectors.toMap(
                                dy -> dy.getLong("entryentity.groupset"),
                                dy -> dy.getLong("id")));
                QFilter qFilter = new QFilter("entryentity.group", "in", groupId2Id.keySet());
                qFilter.and(new QFilter("authtype", "=", authTypeEnum.getType() + ""));
                queryAuthSetRecords(qFilter);
                List<TabManagerBean> tabManagerBeans = new ArrayList<>();
                // 查询权限数据子集
                Map<String, AuthSetRowBean> firstLevelMap = getFirstLevelMap().getOrDefault(authTypeEnum.getType(), Collections.emptyMap());
                // k : groupId + bizId
                firstLevelMap.forEach((group2BizId, rowBean) -> {
                    Long bizId = IDUtils.toLong(group2BizId.split("#")[1]);
                    // 根据 选择机构ID + 根据权限数据类型 + groupId : 权限分配的行Id + 权限集合（BizId）:  -----> 页签
                    TabManagerBean tabManagerBean = DataRoleUtils.createTabManagerBean(rowBean, authTypeEnum, selectNodeId, bizId);
                    tabManagerBeans.add(tabManagerBean);
                });
                tabManagerBeans.forEach(tabManagerBean -> {
                    // 树分支 groupId == 权限分配树 groupset
                    if (groupId2Id.containsKey(tabManagerBean.getGroupId())) {
                        tabManagerBean.setPermTreeId(groupId2Id.get(tabManagerBean.getGroupId()));
                    }
                    // 权限方案分组行（分组显示： Row & detail）
                    List<TabRowBean> tabRowBeans = modelGroupId2Rows.getOrDefault(modelIdLong, Collections.emptyMap()).getOrDefault(tabManagerBean.getGroupId(), Collections.emptyList());
                    // A tab is added only when this model has assignment rows for the tab's group.
                    // Auth set rows that have no assignment produce no tab.
                    if (CollectionUtils.isNotEmpty(tabRowBeans)) {
                        tabManagerBean.setTabRowBeans(tabRowBeans);
                        tabManagerHelper.addTab(pageCache, DataRoleUtils.authTypeEnum2FirstLevelTab(authTypeEnum), false, tabManagerBean);
                    }
                });
            });
        }
    }
}
