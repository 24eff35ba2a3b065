// Stand-in for the platform's permission service, over the platform's permission tables:
// perm_userrole (user, role, dimension entity and object), perm_usrgrprole (the same for a user
// group, bos_usergroupuser giving the members), perm_rolepermdetial (role, application, entity,
// permission item), perm_userperm (items granted to a user directly under a dimension type and
// object), perm_adminapp (application administrators) and perm_dimtype (dimension type -> the
// entity whose objects isolate it; DIM_NULL is the platform's type without isolation).
// A user holds an item on a dimension object when he administers the application, when one of his
// roles assigned on that object (directly or through a user group) has the item, or when the item
// is granted to him directly on that object. Under DIM_NULL any assignment counts.
package kd.bos.servicehelper.permission;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.AdminAppResult;
import kd.bos.permission.api.HasPermDimObjResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class PermissionServiceHelper {
    private static final String DIM_NULL = "DIM_NULL";

    public static AdminAppResult getAdminApps(long userId) {
        List<String> appIds = QueryServiceHelper.query("perm_adminapp", "bizapp", new QFilter("user", "=", userId).toArray())
                .stream().map(dy -> dy.getString("bizapp")).distinct().collect(Collectors.toList());
        return new AdminAppResult(appIds);
    }

    /**
     * Assigns (isAdd) or removes the role to each user on each of his dimension objects of the
     * dimension entity dimType; objects in includeSubDimObjIds are assigned with their subordinates.
     */
    public static void roleAssignUserOrg(String roleId, String dimType, Map<Long, List<Long>> userDimObjIds,
                                         Set<Long> includeSubDimObjIds, boolean isAdd) {
        Map<String, Long> existing = QueryServiceHelper.query("perm_userrole", "id,user,org",
                new QFilter("role", "=", roleId).and("dimtype", "=", dimType).and("user", "in", userDimObjIds.keySet()).toArray())
                .stream().collect(Collectors.toMap(dy -> dy.getLong("user") + "#" + dy.getLong("org"), dy -> dy.getLong("id"), (a, b) -> a));
        List<DynamicObject> added = new ArrayList<>();
        List<Object> removed = new ArrayList<>();
        userDimObjIds.forEach((userId, dimObjIds) -> dimObjIds.forEach(dimObjId -> {
            Long id = existing.get(userId + "#" + dimObjId);
            if (isAdd && id == null) {
                DynamicObject row = BusinessDataServiceHelper.newDynamicObject("perm_userrole");
                row.set("user", userId);
                row.set("role", roleId);
                row.set("dimtype", dimType);
                row.set("org", dimObjId);
                row.set("includesub", includeSubDimObjIds != null && includeSubDimObjIds.contains(dimObjId) ? 1 : 0);
                added.add(row);
            } else if (!isAdd && id != null) {
                removed.add(id);
            }
        }));
        if (!added.isEmpty()) {
            SaveServiceHelper.save(added.toArray(new DynamicObject[0]));
        }
        if (!removed.isEmpty()) {
            DeleteServiceHelper.delete("perm_userrole", new QFilter("id", "in", removed).toArray());
        }
    }

    /**
     * Grants (isAdd) or revokes the role's permission items, given as application id -> entity ->
     * item ids. Nothing is written to msg: this stand-in reports failures by exception.
     */
    public static void roleAssignFuncPerm(String roleId, Map<String, Map<String, List<String>>> appEntityItems, boolean isAdd, StringBuilder msg) {
        Map<String, Long> existing = QueryServiceHelper.query("perm_rolepermdetial", "id,bizapp,entitytype,permitem",
                new QFilter("role", "=", roleId).toArray())
                .stream().collect(Collectors.toMap(dy -> dy.getString("bizapp") + "#" + dy.getString("entitytype") + "#" + dy.getString("permitem"),
                        dy -> dy.getLong("id"), (a, b) -> a));
        List<DynamicObject> added = new ArrayList<>();
        List<Object> removed = new ArrayList<>();
        appEntityItems.forEach((appId, entityItems) -> entityItems.forEach((entity, items) -> items.forEach(item -> {
            Long id = existing.remove(appId + "#" + entity + "#" + item);
            if (isAdd && id == null) {
                DynamicObject row = BusinessDataServiceHelper.newDynamicObject("perm_rolepermdetial");
                row.set("role", roleId);
                row.set("bizapp", appId);
                row.set("entitytype", entity);
                row.set("permitem", item);
                added.add(row);
            } else if (!isAdd && id != null) {
                removed.add(id);
            }
        })));
        if (!added.isEmpty()) {
            SaveServiceHelper.save(added.toArray(new DynamicObject[0]));
        }
        if (!removed.isEmpty()) {
            DeleteServiceHelper.delete("perm_rolepermdetial", new QFilter("id", "in", removed).toArray());
        }
    }

    /** The objects of the dimension type on which the user holds any role or direct item. */
    public static HasPermDimObjResult getUserHasPermDimObjs(long userId, String dimType) {
        String dimEntity = dimEntity(dimType);
        List<Assignment> assignments = assignments(userId, dimEntity);
        if (dimEntity == null) {
            return new HasPermDimObjResult(!assignments.isEmpty(), new ArrayList<>());
        }
        Set<Long> dimObjIds = new LinkedHashSet<>();
        assignments.forEach(a -> dimObjIds.add(a.dimObjId));
        QueryServiceHelper.query("perm_userperm", "org", new QFilter("user", "=", userId).and("dimtype", "=", dimType).toArray())
                .forEach(dy -> dimObjIds.add(dy.getLong("org")));
        return new HasPermDimObjResult(false, new ArrayList<>(dimObjIds));
    }

    /** The objects, of the dimension the entity is isolated by, on which the user holds the item. */
    public static HasPermDimObjResult getHasPermDimObjs(long userId, String appId, String entityNum, String permItemId) {
        if (isAdmin(userId, appId)) {
            return new HasPermDimObjResult(true, new ArrayList<>());
        }
        String dimType = EntityMetadataCache.getPermissionControlType(entityNum).getDimension();
        String dimEntity = dimEntity(dimType);
        Set<String> roles = rolesWithItem(appId, entityNum, permItemId);
        Set<Long> dimObjIds = new LinkedHashSet<>();
        assignments(userId, dimEntity).stream().filter(a -> roles.contains(a.roleId)).forEach(a -> dimObjIds.add(a.dimObjId));
        List<DynamicObject> direct = directItems(userId, appId, entityNum, permItemId);
        if (dimEntity == null) {
            return new HasPermDimObjResult(!dimObjIds.isEmpty() || !direct.isEmpty(), new ArrayList<>());
        }
        direct.stream().filter(dy -> dimType.equals(dy.getString("dimtype"))).forEach(dy -> dimObjIds.add(dy.getLong("org")));
        return new HasPermDimObjResult(false, new ArrayList<>(dimObjIds));
    }

    /** 1 when the user holds the item on the dimension object, else 0. */
    public static int checkPermission(long userId, String dimType, long dimObjId, String appId, String entityNum, String permItemId) {
        if (isAdmin(userId, appId)) {
            return 1;
        }
        String dimEntity = dimEntity(dimType);
        Set<String> roles = rolesWithItem(appId, entityNum, permItemId);
        boolean byRole = assignments(userId, dimEntity).stream()
                .anyMatch(a -> roles.contains(a.roleId) && (dimEntity == null || a.dimObjId == dimObjId));
        boolean direct = directItems(userId, appId, entityNum, permItemId).stream()
                .anyMatch(dy -> dimEntity == null || (dimType.equals(dy.getString("dimtype")) && dy.getLong("org") == dimObjId));
        return byRole || direct ? 1 : 0;
    }

    private static boolean isAdmin(long userId, String appId) {
        return QueryServiceHelper.exists("perm_adminapp", new QFilter("user", "=", userId).and("bizapp", "=", appId).toArray());
    }

    /** The entity whose objects isolate the dimension type; null for DIM_NULL. */
    private static String dimEntity(String dimType) {
        if (DIM_NULL.equals(dimType)) {
            return null;
        }
        DynamicObject row = QueryServiceHelper.queryOne("perm_dimtype", "entitytype", new QFilter("number", "=", dimType).toArray());
        if (row == null) {
            throw new KDBizException(String.format("Dimension type %s is not registered.", dimType));
        }
        return row.getString("entitytype");
    }

    private static Set<String> rolesWithItem(String appId, String entityNum, String permItemId) {
        return QueryServiceHelper.query("perm_rolepermdetial", "role",
                new QFilter("bizapp", "=", appId).and("entitytype", "=", entityNum).and("permitem", "=", permItemId).toArray())
                .stream().map(dy -> dy.getString("role")).collect(Collectors.toSet());
    }

    private static List<DynamicObject> directItems(long userId, String appId, String entityNum, String permItemId) {
        return QueryServiceHelper.query("perm_userperm", "dimtype,org", new QFilter("user", "=", userId).and("bizapp", "=", appId)
                .and("entitytype", "=", entityNum).and("permitem", "=", permItemId).toArray());
    }

    /** One role the user holds on one dimension object. */
    private static final class Assignment {
        final String roleId;
        final long dimObjId;

        Assignment(String roleId, long dimObjId) {
            this.roleId = roleId;
            this.dimObjId = dimObjId;
        }
    }

    /** The user's role assignments, his own and his user groups', on the dimension entity (null: on any). */
    private static List<Assignment> assignments(long userId, String dimEntity) {
        List<Assignment> list = new ArrayList<>();
        QFilter own = new QFilter("user", "=", userId);
        if (dimEntity != null) {
            own.and("dimtype", "=", dimEntity);
        }
        QueryServiceHelper.query("perm_userrole", "role,org", own.toArray())
                .forEach(dy -> list.add(new Assignment(dy.getString("role"), dy.getLong("org"))));
        Set<Long> groupIds = new HashSet<>();
        QueryServiceHelper.query("bos_usergroupuser", "usergroup", new QFilter("user", "=", userId).toArray())
                .forEach(dy -> groupIds.add(dy.getLong("usergroup")));
        if (!groupIds.isEmpty()) {
            QFilter byGroup = new QFilter("usrgrpid", "in", groupIds);
            if (dimEntity != null) {
                byGroup.and("dimtype", "=", dimEntity);
            }
            QueryServiceHelper.query("perm_usrgrprole", "role,dimid", byGroup.toArray())
                    .forEach(dy -> list.add(new Assignment(dy.getString("role"), dy.getLong("dimid"))));
        }
        return list;
    }
}
