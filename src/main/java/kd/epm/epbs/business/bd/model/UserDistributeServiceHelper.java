package kd.epm.epbs.business.bd.model;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.common.enums.ModelUserTypeEnum;

/**
 * Users and the user groups they belong to, as rights are given to either.
 */
public class UserDistributeServiceHelper {

    /**
     * The user's id together with the ids of the user groups the user belongs to.
     */
    public static Set<Long> queryGroupIdsWithUser2UserId(long userId) {
        Set<Long> ids = new HashSet<>(8);
        ids.add(userId);
        QueryServiceHelper.query("bos_usergroupuser", "usergroup", new QFilter("user", "=", userId).toArray())
                .forEach(dy -> ids.add(dy.getLong("usergroup")));
        return ids;
    }

    /**
     * The number of the user or user group; null when there is none with the id.
     */
    public static String getUserOrUserGroup2Number(ModelUserTypeEnum userType, Long id) {
        DynamicObject dy = QueryServiceHelper.queryOne(userType.getType(), "number", new QFilter("id", "=", id).toArray());
        return dy == null ? null : dy.getString("number");
    }
}
