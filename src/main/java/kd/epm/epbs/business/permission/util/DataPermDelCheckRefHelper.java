/*
 * Reference checks for a model's data permission configuration: whether auth settings point at
 * referenced models or a dimension member, whether the model still has permission trees, and which
 * roles hold assignments on given members. checkAuthSet is the shared core, and the other auth-set
 * checks narrow its filter and choose its per-row callback.
 */
package kd.epm.epbs.business.permission.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class DataPermDelCheckRefHelper {

    public static boolean checkAuthSet2RefModel( long modelId, Collection<Long> refModelId){
        // The callback rejects every row, so the result is true only when no setting of the model
        // uses any of the given referenced model ids.
        return checkAuthSet(modelId, new QFilter("entryentity.group", "in", refModelId),
            e -> false);
    }

    /**
     * Runs func on each matching row and returns false at the first false. If every row passes,
     * the result is true only when there were no rows, so any match still yields false.
     */
    public static boolean checkAuthSet(long modelId, QFilter qf, Function<DynamicObject, Boolean> func){

        // 查询该模型的授权设置
        QFilter qFilter = new QFilter("model", "=",modelId);
        qFilter.and(qf);
        DynamicObjectCollection dys = QueryServiceHelper.query("epbs_auth_set",
            "authtype,authbiz,entryentity.group,entryentity.dimnumber,entryentity.entitynumber", qFilter.toArray());
        for (DynamicObject dy : dys){
            if (!func.apply(dy)){
                return false;
            }
        }
        return dys.isEmpty();
    }

    public static boolean checkDimAuthSet(long modelId, String dimnum, String entityNumber,
                                          Function<DynamicObject, Boolean> func){
        QFilter qFilter = new QFilter("entryentity.dimnumber", "=", dimnum);
        qFilter.and("entryentity.entitynumber", "=", entityNumber);
        return checkAuthSet(modelId, qFilter, func);
    }

    /**
     * True when the model has no permission tree rows.
     */
    public static boolean checkPermTree(long modelId){
        QFilter qFilter = new QFilter("model", "=", modelId);
        DynamicObjectCollection query = QueryServiceHelper.query("epbs_dataperm_tree", "id,role,model,entitynumber", qFilter.toArray());
        return query.isEmpty();
    }

    /**
     * Returns the comma-joined numbers of the roles whose trees assign any of the members, or null
     * when nothing refers to them. isId chooses whether members match member ids or dimension
     * numbers.
     */
    public static String checkDataPermConfig2Id(long modelId, String dimNum, String entityNumber, Collection<Object> members, boolean isId){
        /*
         * 检查内容：
         * 1、按当前维度查询授权设置，无记录则直接返回
         * 2、查询该模型的权限树，得到权限树id和角色的对照关系
         * 3、查询授权分配表中相关行，得到权限树集合，进而得到角色集合
         * 4、根据角色集合，去查询角色表，得到编码集合
         */
        QFilter qFilter = new QFilter("model", "=", modelId);

        List<Long> groupIds = new ArrayList<>(2);
        // 查询授权集合
        boolean checked = DataPermDelCheckRefHelper.checkDimAuthSet(modelId, dimNum, entityNumber,
            dy -> {
                groupIds.add(dy.getLong("entryentity.group"));
                return true;
            });

        // The callback always passes, so checked is true exactly when no auth setting uses this
        // dimension member.
        if (checked){
            // 为空
            return null;
        }
        // 查询权限树
        Map<Long, Long> treeId2RoleMap = QueryServiceHelper.query("epbs_dataperm_tree", "id,role,model,entitynumber", qFilter.toArray())
            .stream().collect(Collectors.toMap(e->e.getLong("id"), k->k.getLong("role")));

        // treeId2RoleMap maps each tree of the model to its role; with no trees, no role can hold
        // the members.
        if (!treeId2RoleMap.isEmpty()){
            // 权限设置
            String fieldName = isId ? "entryentity.memberid" : "entryentity.dimnumber";
            qFilter = new QFilter("permtree","in", treeId2RoleMap.keySet());
            qFilter.and("entryentity.entitynumber","=", entityNumber);
            qFilter.and(fieldName, "in", members);
            DynamicObjectCollection query = QueryServiceHelper.query("epbs_dataperm_assign",
                "permtree,groupset,entryentity.memberid,entryentity.dimnumber,entryentity.entitynumber", qFilter.toArray());

            if (!query.isEmpty()){
                // 权限树集合
                Set<Long> permtree = query.stream().map(e -> e.getLong("permtree")).collect(Collectors.toSet());
                // Several trees can share one role; the set keeps each role once.
                Set<Long> roles = permtree.stream().map(treeId2RoleMap::get).collect(Collectors.toSet());

                return QueryServiceHelper.query("epbs_dataperm_role", "id,name,number",
                        new QFilter[]{new QFilter("id", "in", roles)}).stream()
                    .map(e -> e.getString("number")).collect(Collectors.joining(","));
            }
        }

        return null;
    }
}
