/*
 * Static entry points for business-admin permissions, most of which delegate to the
 * ModelAdminPermService singleton to query, create and delete admin records. getAppAdminPerm
 * intersects the apps that the current user administers on the platform with the two adapter apps.
 * It caches the resulting app numbers for the thread.
 */
package kd.epm.epbs.business.permission.admin;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.AdminAppResult;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.epm.epbs.common.enums.AppTypeEnum;
import kd.epm.epbs.common.enums.BizAdminTypeEnum;

import org.apache.commons.collections.CollectionUtils;

public class BizAdminHelper {
	
	/**
     * 获取业务用户可管理的模型、模型类型、数据集或报表模板列表
     */
    public static Collection<Long> getAdminIds(AdminContext adminCxt) {
		return ModelAdminPermService.getInstance().getLimitedModelListByUser(adminCxt);
    }
    
    public static void delete(BizAdminTypeEnum adminTypeEnum, Collection<Long> modelIds) {
		ModelAdminPermService.getInstance().delete(adminTypeEnum, modelIds);
    }
    
    /**
     * 模型管理员
     * @param modelDy
     */
    public static void createBizAdmin(DynamicObject modelDy) {
    	ModelAdminPermService.getInstance().createBizAdmin(modelDy);
    }
    
    /**
     * 可管理的业务对象， key - adminType  values - modelIds/appnums 
     */
    public static Map<String, Collection<Object>> getAdminType2Ids(QFilter qFilter) {
		// The user is always the current request's user, created if absent, and the given filter
		// is ANDed onto the user condition.
		return ModelAdminPermService.getInstance().getAdminType2Ids(RequestContext.getOrCreate().getCurrUserId(), qFilter);
    }
    
	public static List<AppTypeEnum> getBizAdminAdapterApp() {
		return Arrays.asList(AppTypeEnum.EPDM, AppTypeEnum.EPML);
	}
    
    public static Set<String> getAppAdminPerm() {
    	// Cached under a fixed key for the thread, so later calls in the same thread skip the
    	// permission service.
    	return ThreadCache.get("epbs.adminapp", () -> {
			AdminAppResult adminApps = PermissionServiceHelper
					.getAdminApps(RequestContext.getOrCreate().getCurrUserId());
			// A null or empty app id list yields an empty set; otherwise only adapter apps whose
			// id is in the list are kept, mapped to their app numbers.
			if (CollectionUtils.isNotEmpty(adminApps.getAppIds())) {
				return BizAdminHelper.getBizAdminAdapterApp().stream()
						.filter(e -> adminApps.getAppIds().contains(e.getId())).map(e -> e.getAppNum())
						.collect(Collectors.toSet());
			} else {
				return Collections.emptySet();
			}
		});
    }
}
