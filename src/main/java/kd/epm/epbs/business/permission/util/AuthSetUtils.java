/*
 * Helpers for the permission-setting module. They open the authorization setup form, copy template
 * authorization settings stored under model_id 0 onto a model, and read the bizset and auth-set
 * tables into AuthBizBean lists grouped by tab. queryAuthSets is the core reader: it builds beans
 * from the business sets configured for an app, then loads saved settings and fills each bean with
 * detail rows. Each row's display name comes from a dimension, business-set or referenced-model
 * lookup. The other methods walk the data permission tree from a model, test for assignments, and
 * delete a model's settings together with its trees and assignments. No state is kept between
 * calls; every method works on the database through the query, save and delete helpers.
 */
package kd.epm.epbs.business.permission.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.CloneUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.MainEntityType;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.epm.epbs.business.permission.data.AuthBizBean;
import kd.epm.epbs.business.permission.data.AuthSetDetailBean;
import kd.epm.epbs.business.permission.data.AuthTypeBean;
import kd.epm.epbs.business.permission.data.AuthTypeBizBean;
import kd.epm.epbs.business.permission.data.DataRoleDynamicTreeBuilder;
import kd.epm.epbs.common.bean.IAuthType;
import kd.epm.epbs.common.enums.AppTypeEnum;
import kd.epm.epbs.common.enums.AuthBizTypeEnum;
import kd.epm.epbs.common.enums.AuthTypeEnum;
import kd.epm.epbs.common.enums.AuthTypeTabEnum;
import kd.epm.epbs.common.util.ModelUtil;

public class AuthSetUtils {

    /**
     * Custom parameter key passed to the form; it is also the auth-set field name used in the
     * filters and reads below.
     */
    public static final String AUTH_TYPE = "authtype";

    public static final String FROM_SOURCE = "fromSource";

    /**
     * Entity number of the EPDM catalog root; its tree rows, together with those of
     * epdm_datamodel, form the EPDM tree id set.
     */
    public static final String EPDM_ROOT_NUMBER = "epdm_datamodel_catalog";

    /**
     * 打开预置授权设置页面
     * @param formView form
     * @param closeCallBack 关闭回调
     * @param authTypeEnum  授权类型
     */
    public static void openF7(IFormView formView, CloseCallBack closeCallBack, AuthTypeEnum authTypeEnum) {
        // Delegates with a no-op consumer, so no extra form settings are applied.
        openF7(formView, closeCallBack, authTypeEnum, e-> {});
    }

    /**
     * The consumer runs before the authtype parameter is set, so the caller can adjust the caption
     * or other settings, while the authtype value written afterwards is the last write to that
     * key. The form opens modal and the close callback is registered on it.
     */
    public static void openF7(IFormView formView, CloseCallBack closeCallBack, AuthTypeEnum authTypeEnum,
        Consumer<FormShowParameter> consumer) {

        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("epbs_auth_set_form");
        // Only ADMIN selects the management title; every other auth type gets the usage title.
        formShowParameter.setCaption(getAuthSetTitleName(authTypeEnum == AuthTypeEnum.ADMIN));
        consumer.accept(formShowParameter);
        formShowParameter.setCustomParam(AUTH_TYPE, authTypeEnum.getType() + "");

        formShowParameter.setCloseCallBack(closeCallBack);
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formView.showForm(formShowParameter);
    }

    public static String getAuthSetTitleName(boolean isAdmin) {
        return isAdmin ? ResManager.loadKDString("管理权设置", "AuthSetUtils_2", "epm-epbs-business", new Object[0])
            : ResManager.loadKDString("使用权设置", "AuthSetUtils_1", "epm-epbs-business", new Object[0]);
    }

    /**
     * 复制默认配置到指定模型上
     */
    public static void copyDefaultAuthSet2Model(Long modelId) {
        // The model's app number decides which template rows apply. A model that already has any
        // row for that app counts as configured and nothing is copied, so repeated calls do not
        // duplicate settings.
        String appNum = ModelUtil.getAppType(modelId).getAppNum();
        QFilter qf = new QFilter("appnum", "=", appNum);

        // 判断是否已存在
        if (QueryServiceHelper.exists("epbs_auth_set", new QFilter[] {qf, new QFilter("model_id", "=", modelId)})) {
            return;
        }

        CloneUtils cloneUtils = new CloneUtils(true, true);
        // qf is changed in place here, so the template query matches both the app number and
        // model_id 0, the shared default rows.
        qf.and("model_id", "=", 0L);
        List<Object> objects = QueryServiceHelper.queryPrimaryKeys("epbs_auth_set", qf.toArray(), null, -1);
        if (!objects.isEmpty()) {
            MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType("epbs_auth_set");
            long currUserId = RequestContext.getOrCreate().getCurrUserId();
            Date time = TimeServiceHelper.now();
            DynamicObject[] load = BusinessDataServiceHelper.load(objects.toArray(), dataEntityType);
            DynamicObject[] arr = new DynamicObject[load.length];
            // Each template row is cloned and pointed at the target model, with the current user
            // as creator and modifier and one shared timestamp; the loaded originals are not
            // saved.
            for (int i = 0; i < load.length; i++) {
                arr[i] = (DynamicObject)cloneUtils.clone(dataEntityType, load[i]);
                arr[i].set("model_id", modelId);
                arr[i].set("creator", currUserId);
                arr[i].set("createtime", time);
                arr[i].set("modifier", currUserId);
                arr[i].set("modifytime", time);
            }
            // All copies are saved in a single call; if the app has no template rows, nothing is
            // written.
            SaveServiceHelper.save(arr);
        }
    }

    /**
     * The id, the lowercase enum name used as number and the localized description all come from
     * the tab enum; the auth type comes from the tab's own type enum.
     */
    public static AuthBizBean createBizBean(AuthTypeTabEnum authTypeTab, String entityNumber, String type) {
        AuthBizBean bizBean = new AuthBizBean(authTypeTab.getBizId(), authTypeTab.name().toLowerCase(),
            authTypeTab.getDesc().loadKDString(), entityNumber);
        bizBean.setAuthType(authTypeTab.getTypeEnum().getType());
        bizBean.setType(type);
        return bizBean;
    }

    /**
     * Id, number, name and type come from the bizset row, the auth type from the tab enum, and the
     * entity number is whatever the caller passes for every row.
     */
    public static AuthBizBean createBizBean2Biz(DynamicObject bizDy, AuthTypeTabEnum tabEnum,
        String finalDimEntityNumber) {
        AuthBizBean authBizBean = new AuthBizBean(bizDy.getLong("id"),
            bizDy.getString("number"), bizDy.getString("name"), finalDimEntityNumber);
        authBizBean.setType(bizDy.getString("type"));
        authBizBean.setAuthType(tabEnum.getTypeEnum().getType());
        return authBizBean;
    }

    /**
     * 查询授权业务集合，按应用编码分组
     */
    public static Map<String, List<AuthTypeBizBean>> queryAuthBizs2AppNum(boolean isAdminType) {
        Map<String, List<AuthTypeBizBean>> map = new HashMap<>(16);
        // Rows are sorted by appnum, so each app's rows are contiguous. The loop flushes
        // authTypeMap into the result whenever the app number changes, and once more after the
        // loop for the last app. Example: rows for apps A, A, B store A's beans when the first B
        // row is seen, and B's after the loop.
        DynamicObjectCollection dys = QueryServiceHelper.query("epbs_auth_bizset",
            "biztype,id,entitynumber,number,name,type,appnum",
            null, "appnum");
        Map<AuthTypeEnum, AuthTypeBizBean> authTypeMap = new HashMap<>(16);
        String curAppNum = null;
        String appNum = null;
        for (DynamicObject dy : dys) {
            String bizType = dy.getString("biztype");
            String type = dy.getString("type");
            curAppNum = dy.getString("appnum");
            if (!curAppNum.equals(appNum)) {
                if (!authTypeMap.isEmpty()) {
                    // Beans are listed in ascending auth type order; clearing the map afterwards
                    // lets the next app start empty.
                    map.put(appNum, authTypeMap.values().stream().sorted(Comparator.comparing(e -> e.getAuthType().getType()))
                            .collect(Collectors.toList()));
                    authTypeMap.clear();
                }
                appNum = curAppNum;
            }

            // type holds comma-wrapped codes, so contains(",3,") matches only a whole code:
            // ",1,3," contains it, ",13," does not. isAdminType picks the codes that count: admin
            // mode uses only ,3, and the ADMIN type, usage mode uses ,1, ,2, ,4, and referenced
            // models.
            if (AuthBizTypeEnum.BIZ.getBizType().equals(bizType)) {
                if (type.contains(",3,") && isAdminType) {
                    AuthTypeBizBean authTypeBizBean = authTypeMap.computeIfAbsent(AuthTypeEnum.ADMIN,
                        k -> new AuthTypeBizBean(k));
                    authTypeBizBean.addAuthTypeTab(AuthTypeTabEnum.ADMIN_BIZ);
                }
                if (type.contains(",2,") && !isAdminType) {
                    // The BIZ entry is created without any tab.
                    authTypeMap.computeIfAbsent(AuthTypeEnum.BIZ, k -> new AuthTypeBizBean(k));
                }

            } else if (AuthBizTypeEnum.REF_MODEL.getBizType().equals(bizType) && !isAdminType) {
                // computeIfAbsent runs the factory only once per app, so the bean's label is the
                // name of the first referenced-model row; the entity number is overwritten by each
                // later row.
                AuthTypeBizBean authTypeBizBean = authTypeMap.computeIfAbsent(AuthTypeEnum.REF_MODEL,
                    k -> new AuthTypeBizBean(new AuthTypeBean(k.getType(), k.getKey(), dy.getString("name"))));
                authTypeBizBean.addAuthTypeTab(AuthTypeTabEnum.REFMODEL);
                authTypeBizBean.setEntityNumber(dy.getString("entitynumber"));
            } else {
                // 维度：使用权（单维度/多维度）与管理权
                if (type.contains(",1,") && !isAdminType) {
                    // Single- and multi-dimension tabs share one DIM bean per app; each matching
                    // row sets the entity number again, so the last row wins.
                    AuthTypeBizBean authTypeBizBean = authTypeMap.computeIfAbsent(AuthTypeEnum.DIM,
                        k -> new AuthTypeBizBean(k));
                    authTypeBizBean.addAuthTypeTab(AuthTypeTabEnum.SINGLE_DIM);
                    authTypeBizBean.setEntityNumber(dy.getString("entitynumber"));
                }
                if (type.contains(",4,") && !isAdminType) {
                    AuthTypeBizBean authTypeBizBean = authTypeMap.computeIfAbsent(AuthTypeEnum.DIM,
                        k -> new AuthTypeBizBean(k));
                    authTypeBizBean.addAuthTypeTab(AuthTypeTabEnum.Multi_DIM);
                    authTypeBizBean.setEntityNumber(dy.getString("entitynumber"));
                }
                if ( type.contains(",3,") && isAdminType){
                    AuthTypeBizBean authTypeBizBean = authTypeMap.computeIfAbsent(AuthTypeEnum.ADMIN,
                        k -> new AuthTypeBizBean(k));
                    authTypeBizBean.addAuthTypeTab(AuthTypeTabEnum.ADMIN_DIM);
                    authTypeBizBean.setEntityNumber(dy.getString("entitynumber"));
                }

            }
        }
        // Flushes the last app, whose number curAppNum still holds; with no rows at all the map
        // stays empty.
        if (!authTypeMap.isEmpty()) {
            map.put(curAppNum, authTypeMap.values().stream().sorted(Comparator.comparing(e -> e.getAuthType().getType()))
                    .collect(Collectors.toList()));
        }

        return map;
    }

    /**
     * Returns an empty list when modelId is not positive. A null appNum is derived from modelId.
     * authSetFilter is ANDed into the query for saved settings.
     */
    public static List<AuthBizBean> queryAuthSets(IAuthType authTypeEnum, long modelId, String appNum, int sourceType,
                                                  QFilter authSetFilter) {

        // 关联的维度实体 number
        String dimEntityNumber = null;
        // 维度id和业务对象的关系
        Map<Long, AuthBizBean> biztype2Map = new LinkedHashMap<>(16);
        // 业务集合
        List<AuthBizBean> list = new ArrayList<>(10);

        if (modelId > 0) {
            // 先根据模型获取 appnum
            if (appNum == null) {
                // Two fixed root ids map directly to an app; any other id is resolved through its
                // model.
                if (modelId == 2002574111513845493L) {// epdm根节点id
                    appNum = AppTypeEnum.EPDM.getAppNum();
                } else if (DataRoleDynamicTreeBuilder.EPML_TREE_ROOT_ID.equals(modelId)) {
                    appNum = AppTypeEnum.EPML.getAppNum();
                } else {
                    appNum = ModelUtil.getAppType(modelId).getAppNum();
                }
            }

            QFilter qf = new QFilter("appnum", "=", appNum);

            // DIM limits the bizsets to biztype 0 and REF_MODEL to the referenced-model biztype;
            // other auth types read every bizset of the app. The REF_MODEL test compares type
            // codes, so any IAuthType with that code qualifies.
            if (AuthTypeEnum.DIM == authTypeEnum) {
                qf.and("biztype", "=", "0");
            } else if (AuthTypeEnum.REF_MODEL.getType() == authTypeEnum.getType()) {
                qf.and("biztype", "=", AuthBizTypeEnum.REF_MODEL.getBizType());
            }

            // 先获取该模型类型所配置的所有业务集合
            DynamicObjectCollection bizs = QueryServiceHelper.query("epbs_auth_bizset",
                "biztype,id,entitynumber,number,name,type", qf.toArray());

            // 业务编码与业务名称关系
            Map<String, String> bizname = new LinkedHashMap<>(16);

            for (DynamicObject biz : bizs) {

                String type = biz.getString("type");
                // The bizset whose number equals the DIM enum name, ignoring case, is the
                // dimension row; its entity number is kept for the member-name lookup and for
                // beans built later from saved settings.
                if (biz.getString("number").equalsIgnoreCase(AuthTypeEnum.DIM.name())) {
                    dimEntityNumber = biz.getString("entitynumber");

                    if (AuthTypeEnum.DIM == authTypeEnum) {
                        if (type.contains(",1,")) {//使用权-单维度
                            list.add(createBizBean(AuthTypeTabEnum.SINGLE_DIM, dimEntityNumber, type));
                        }
                        if (type.contains(",4,")) {//使用权-多维度
                            list.add(createBizBean(AuthTypeTabEnum.Multi_DIM, dimEntityNumber, type));
                        }
                    } else if (AuthTypeEnum.ADMIN == authTypeEnum) {//管理权
                        if (type.contains(",3,")) {
                            list.add(createBizBean(AuthTypeTabEnum.ADMIN_DIM, dimEntityNumber, type));
                        }
                    }

                } else {

                    // The admin business tab is added at most once: anyMatch blocks a second
                    // ADMIN_BIZ, and the size check skips it once two beans are already listed.
                    if ((authTypeEnum == AuthTypeEnum.ADMIN && type.contains(",3,")) &&
                            list.size() < 2 &&
                            !list.stream()
                                    .anyMatch(e -> e.getAuthbiz() == AuthTypeTabEnum.ADMIN_BIZ.getBizId())) {
                        list.add(createBizBean(AuthTypeTabEnum.ADMIN_BIZ,
                                "epbs_auth_bizset", type));

                    } else if (authTypeEnum.getType() == AuthTypeEnum.REF_MODEL.getType()) {
                        list.add(createBizBean(AuthTypeTabEnum.REFMODEL, biz.getString("entitynumber"), type));
                    }
                }
                // Every bizset, whichever branch ran, adds its number-to-name pair for naming
                // detail rows.
                bizname.put(biz.getString("number"), biz.getString("name"));
            }

            Map<String, String> dimMap = new HashMap<>(16);
            // 查询维度编码与名称
            if (StringUtils.isNotEmpty(dimEntityNumber)) {
                // Members of this model's dimension entity, keyed by number, supply names for
                // dimension detail rows.
                QueryServiceHelper.query(dimEntityNumber, "number,name", new QFilter("model", "=", modelId).toArray()).forEach(
                    dy -> dimMap.put(dy.getString("number"), dy.getString("name")));
            }

            QFilter qFilter = new QFilter("appnum", "=", appNum);
            qFilter.and(AUTH_TYPE, "=", authTypeEnum.getType() + "");
            qFilter.and(authSetFilter);
            // sourceType 0 reads the default rows stored under model_id 0; any other value reads
            // the model's own rows.
            QFilter qFilter2 = new QFilter("model_id", "=", sourceType != 0 ? modelId : 0L);

            // 查询已经设置的授权集合
            DynamicObject[] sets = BusinessDataServiceHelper.load("epbs_auth_set",
                "id,authbiz_id,model_id,authtype,entryentity.entitynumber,entryentity.dimnumber,entryentity.seq,entryentity.group,entryentity.hasperm",
                new QFilter[] {qFilter, qFilter2}, "dseq,entryentity.group,entryentity.seq");

            // Collectors.toMap throws IllegalStateException on a repeated key, so this relies on
            // bizset ids being unique.
            Map<Long, DynamicObject> bizMap = bizs.stream().collect(Collectors.toMap(k -> k.getLong("id"), k -> k));

            // 参照模型业务（biztype 为 2）的实体
            Optional<String> remodelOptional = bizs.stream()
                .filter(e -> e.getInt("biztype") == 2)
                .map(e -> e.getString("entitynumber"))
                .findFirst();

            // Only the first bizset with biztype 2 supplies the referenced-model entity. Group ids
            // of saved REF_MODEL settings are looked up there and their names go into bizname
            // keyed by the id as a string, which is how REF_MODEL detail rows are named below.
            if (remodelOptional.isPresent()) {
                Set<Long> group = Arrays.stream(sets).filter(
                    e -> e.getInt(AUTH_TYPE) == AuthTypeEnum.REF_MODEL.getType())
                    .flatMap(e -> e.getDynamicObjectCollection("entryentity").stream().map(a -> a.getLong("group")))
                    .collect(Collectors.toSet());

                QueryServiceHelper.query(remodelOptional.get(), "id,number,name", new QFilter("id", "in", group).toArray())
                    .forEach(e -> bizname.put(e.getString("id"), e.getString("name")));
            }

            // Copy for use in the lambda. The beans built so far are indexed by business id so
            // that saved settings attach to them instead of creating duplicates.
            String finalDimEntityNumber = dimEntityNumber;
            // 已有的业务按业务id放入映射
            list.forEach(e -> {
                AuthBizBean bean = biztype2Map.put(e.getAuthbiz(), e);
            });
            for (DynamicObject dy : sets) {
                long authbiz = dy.getLong("authbiz_id");

                AuthTypeTabEnum tabEnum = AuthTypeTabEnum.indexofBizAuthId(authbiz);

                // A setting whose business id has no bean gets one built from its bizset row and
                // appended to the list. If the id is not among the queried bizsets, the factory
                // returns null, computeIfAbsent stores nothing and the setting is skipped.
                AuthBizBean bizBean = biztype2Map.computeIfAbsent(authbiz, bizId -> {
                    DynamicObject bizDy = bizMap.get(authbiz);
                    if (bizDy != null) {
                        AuthBizBean authBizBean = createBizBean2Biz(bizDy, tabEnum, finalDimEntityNumber);
                        list.add(authBizBean);
                        return authBizBean;
                    }
                    return null;
                });

                if (bizBean != null) {
                    dy.getDynamicObjectCollection("entryentity").forEach(e -> {
                        String name = null;
                        // REF_MODEL entries are named by their group id through the
                        // referenced-model names put into bizname.
                        if (bizBean.getAuthType() == AuthTypeEnum.REF_MODEL.getType()) {
                            name = bizname.get(e.getString("group"));
                        } else {
                            // Dimension tabs name each entry by its member number in the model's
                            // dimension list.
                            if (authbiz == AuthTypeTabEnum.SINGLE_DIM.getBizId()
                                || authbiz == AuthTypeTabEnum.Multi_DIM.getBizId()
                                || authbiz == AuthTypeTabEnum.ADMIN_DIM.getBizId()) {
                                name = dimMap.get(e.getString("dimnumber"));
                            } else if (authbiz == AuthTypeTabEnum.ADMIN_BIZ.getBizId() || e.getInt("seq") == 0
                                || !bizBean.getDatas().containsKey(e.getLong("group"))) {
                                // Settings are loaded sorted by group and then seq, so the first
                                // row of each group reaches this branch before addData has
                                // registered that group.
                                name = bizname.get(e.getString("dimnumber"));
                            }
                            // Fallback when the chosen map had no entry for the number.
                            if (name == null) {
                                // 这里是业务集合的维度维度
                                name = dimMap.get(e.getString("dimnumber"));
                            }
                            // Only a bean whose type is exactly ",2," gets this second fallback.
                            if (name == null && ",2,".equals(bizBean.getType())) {
                                // 这里兼容并集维度
                                name = bizname.get(e.getString("dimnumber"));
                            }
                        }
                        // Each detail is filed under its group id together with its hasperm flag.
                        bizBean.addData(e.getLong("group"),
                                new AuthSetDetailBean(e.getLong("group"), e.getString("entitynumber"),
                                        e.getString("dimnumber"), name),
                                e.getBoolean("hasperm"));
                    });
                }
            }
        }

        return list;
    }

    /**
     * Returns whether any assignment references one of the group ids. For a positive modelId the
     * match is limited to the model's permission trees, using the app's fixed tree set for EPDM,
     * or to permtree 0 when the model has no tree. For any other modelId the tree is not checked.
     */
    public static boolean groupCheck(String appNum, long modelId, Collection<Object> groupids) {
        // 校验
        QFilter qFilter = new QFilter("groupset", "in", groupids);
        if (modelId > 0) {
            if (AppTypeEnum.EPDM.getAppNum().equals(appNum)) {
                // epdm 数据模型
                qFilter.and("permtree", "in", getDataPermTreeId(appNum, modelId));
            } else {
                // 判断模型是否存在
                List<Object> ids = QueryServiceHelper.queryPrimaryKeys("epbs_dataperm_tree",
                    new QFilter[] {new QFilter("model", "=", modelId)}, null, -1);
                if (!ids.isEmpty()) {
                    // 存在，按权限树id过滤
                    qFilter.and("permtree", "in", getDataPermTreeId(appNum, modelId));
                } else {
                    // 不存在，只匹配权限树为 0 的分配
                    qFilter.and("permtree", "=", 0L);
                }
            }
        }
        return QueryServiceHelper.exists("epbs_dataperm_assign", qFilter.toArray());
    }

    /**
     * EPDM ignores modelId and returns the ids of the tree rows for the catalog root and
     * epdm_datamodel entities; other apps collect the model's trees and their descendants.
     */
    public static Collection<Object> getDataPermTreeId(String appNum, long modelId) {
        Collection<Object> list = new ArrayList<>(10);
        if (AppTypeEnum.EPDM.getAppNum().equals(appNum)) {
            // epdm 数据模型
            QFilter qf = new QFilter("entitynumber", "=", EPDM_ROOT_NUMBER).or("entitynumber", "=", "epdm_datamodel");
            list.addAll(QueryServiceHelper.queryPrimaryKeys("epbs_dataperm_tree", qf.toArray(),
                null, -1));
        } else {
            queryDataPermTree(Collections.singleton(modelId), new QFilter("model", "=", modelId), list);
        }
        return list;
    }

    /**
     * Each round queries rows whose parent is in parentIds, ORed with qFilter on the first call,
     * and adds every id found to list. The model values of rows with a non-zero parent become the
     * parentIds of the next round, which passes no extra filter. Recursion ends when a round
     * yields no such rows.
     */
    private static void queryDataPermTree(Collection<Long> parentIds, QFilter qFilter, Collection<Object> list) {
        if (!CollectionUtils.isEmpty(parentIds)) {
            QFilter qf = new QFilter("parent", "in", parentIds);
            qf.or(qFilter);
            DynamicObjectCollection dys = QueryServiceHelper.query("epbs_dataperm_tree", "id,model,parent", qf.toArray());
            Set<Long> parentModels = new HashSet<>(10);
            dys.stream().forEach(dy -> {
                list.add(dy.getLong("id"));
                if (dy.getLong("parent") != 0) {
                    parentModels.add(dy.getLong("model"));
                }
            });
            queryDataPermTree(parentModels, null, list);
        }
    }

    /**
     * Collects every positive group id from the app's referenced-model settings; a group used by
     * several settings appears once per use.
     */
    public static Collection<Long> queryRefModelId(String appNum) {
        QFilter qFilter = new QFilter("appnum", "=", appNum)
            .and("authbiz_id", "=", AuthTypeTabEnum.REFMODEL.getBizId());
        return QueryServiceHelper.query("epbs_auth_set",
            "entryentity.group", qFilter.toArray()).stream()
            .filter(e -> e.getLong("entryentity.group") > 0).map(e -> e.getLong("entryentity.group"))
            .collect(Collectors.toList());
    }

    public static boolean checkModelId(long modelId) {
        // 权限设置表中是否存在该模型
        QFilter qFilter = new QFilter("model", "=", modelId);
        return QueryServiceHelper.exists("epbs_auth_set", qFilter.toArray());
    }

    /**
     * Trees and assignments are removed only if at least one setting row was deleted.
     */
    public static void deleteModelPerm(String appNum, Long modelId) {
        QFilter qf = new QFilter("model", "=", modelId);
        qf.and("appnum", "=", appNum);
        // 删除权限设置表
        int delete = DeleteServiceHelper.delete("epbs_auth_set", qf.toArray());

        if (delete > 0) {
            // 删除成功，删除权限树和授权表
            Collection<Object> permTreeIds = AuthSetUtils.getDataPermTreeId(appNum, modelId);
            if (CollectionUtils.isNotEmpty(permTreeIds)) {
                DeleteServiceHelper.delete("epbs_dataperm_tree",
                    new QFilter("id", "in", permTreeIds).toArray());
                DeleteServiceHelper.delete("epbs_dataperm_assign",
                    new QFilter("permtree", "in", permTreeIds).toArray());
            }
        }
    }
}
