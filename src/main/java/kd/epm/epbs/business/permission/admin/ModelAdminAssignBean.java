/*
 * Carries one model id with maps of users and user groups to add or remove, keyed by
 * ModelUserTypeEnum type strings, and applies them to a role. assignRole runs in a new
 * transaction. It sends individual user removals to the permission service first and then
 * additions, pairing each user with the single model id as its only dimension object. Group
 * removals and additions are handed together to EpbsFuncPermHelper. The four getters return an
 * empty list when a key is missing, so either map may omit a type but must not itself be null.
 */
package kd.epm.epbs.business.permission.admin;

import java.io.Serializable;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.epm.epbs.business.permission.funcPerm.EpbsFuncPermHelper;
import kd.epm.epbs.common.enums.ModelUserTypeEnum;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.TXUtils;

public class ModelAdminAssignBean implements Serializable {
	
	private long modelId;
	
	private Map<String, List<Long>> addUser;

	private Map<String, List<Long>> rmUser;
	
	public ModelAdminAssignBean(long modelId, Map<String, List<Long>> addUser, Map<String, List<Long>> rmUser) {
		this.modelId = modelId;
		this.addUser = addUser;
		this.rmUser = rmUser;
	}
	
	public List<Long> getAssignUser() {
		return addUser.getOrDefault(ModelUserTypeEnum.USER.getType(), Collections.emptyList());
	}
	
	public List<Long> getAssignUserGroup() {
		return addUser.getOrDefault(ModelUserTypeEnum.USERGROUP.getType(), Collections.emptyList());
	}
	
	public List<Long> getUnAssignUser() {
		return rmUser.getOrDefault(ModelUserTypeEnum.USER.getType(), Collections.emptyList());
	}
	
	public List<Long> getUnAssignUserGroup() {
		return rmUser.getOrDefault(ModelUserTypeEnum.USERGROUP.getType(), Collections.emptyList());
	}

	/**
	 * getter for 模型ID @return the modelId
	 */
	public long getModelId() {
		return modelId;
	}
	
	public void assignRoleWithModelDimType(String roleId) {
		assignRole(roleId, "epbs_model");
	}
	
	public void assignRole(String roleId, String dimtype) {
		// An empty role id stops the call with a localized business exception before any
		// transaction starts.
		if(StringUtils.isEmpty(roleId)) {
			throw new KDBizException(ResManager.loadKDString("角色ID不能为空。",
					"ModelAdminAssignBean_1", "epm-epbs-business", new Object[] {}));
		}
		
		TXUtils.requiresNew("epbs.funperm", tx -> {
			// 取消分配
			List<Long> unassignUser = getUnAssignUser();
			if (CollectionUtils.isNotEmpty(unassignUser)) {
				// 取消分配用户角色权限
				Map<Long, List<Long>> collect = unassignUser.stream().collect(
						Collectors.toMap(Function.identity(), t -> Collections.singletonList(getModelId()), (v1, v2) -> v1));
				// The merge function keeps the first value, so a user listed twice yields one map
				// entry instead of a duplicate-key failure in toMap; false is the removal call,
				// true below is the addition.
				PermissionServiceHelper.roleAssignUserOrg(roleId, dimtype, collect, null, false);
			}
			
			List<Long> assignUser = getAssignUser();
			// 分配
			if (CollectionUtils.isNotEmpty(assignUser)) {
				// 增加用户角色权限
				Map<Long, List<Long>> collect = assignUser.stream().collect(
						Collectors.toMap(Function.identity(), t -> Collections.singletonList(getModelId()), (v1, v2) -> v1));
				PermissionServiceHelper.roleAssignUserOrg(roleId, dimtype, collect, null, true);
			}
			// 用户组的取消分配/分配
			List<Long> unAssignUserGroup = getUnAssignUserGroup();
			List<Long> assignUserGroup = getAssignUserGroup();
			// The group helper is called when at least one group list has entries; the other list
			// may still be empty.
			if(CollectionUtils.isNotEmpty(unAssignUserGroup) || CollectionUtils.isNotEmpty(assignUserGroup)) {
				EpbsFuncPermHelper.roleAssignUserGroup(getModelId(), unAssignUserGroup, assignUserGroup, roleId, dimtype);
			}
		});
	}
}
