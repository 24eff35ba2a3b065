/*
 * Reads and writes epbs_model_admin rows, each linking a user or group to a model or other admin
 * object with an admin type and a comma-wrapped appnums list, and keeps role permissions in step
 * through EpbsFuncPermHelper. Queries built from an AdminContext are cached per thread by the
 * context's cache key. Creating an admin either appends missing app numbers to existing rows or
 * inserts a creator row, and then grants admin permission for those app numbers. delete gathers
 * each row's users per app and model, deletes the rows, and then revokes the permissions in a new
 * transaction.
 */
package kd.epm.epbs.business.permission.admin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.entity.AppMetadataCache;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermDimObjResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.epbs.business.bd.model.UserDistributeServiceHelper;
import kd.epm.epbs.business.permission.funcPerm.EpbsFuncPermHelper;
import kd.epm.epbs.business.permission.funcPerm.PermItemHelper;
import kd.epm.epbs.common.enums.AppTypeEnum;
import kd.epm.epbs.common.enums.BizAdminTypeEnum;
import kd.epm.epbs.common.enums.ModelAdminTypeEnum;
import kd.epm.epbs.common.enums.ModelUserTypeEnum;
import kd.epm.epbs.common.enums.PermCtrlTypeEnum;
import kd.epm.epbs.common.util.AppUtils;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.common.util.TXUtils;

/**
 * 模型应用权限 人员分配对象及功能的管理工具类
 */
public final class ModelAdminPermService {
    
    /**
     * Prefix for ThreadCache keys; the AdminContext cache key is appended to it.
     */
    public final static String MODEL_ADMIN_CACHE = "ModelAdminCACHE$";
    
    public static final ModelAdminPermService instance = new ModelAdminPermService();
    
    private ModelAdminPermService() {
        super();
    }
    
    public static ModelAdminPermService getInstance() {
        return instance;
    }

    public Set<Long> getLimitedModelListByUser(AdminContext ctx) {
    	// The result stays cached for the thread, so rows written later in the same thread are not
    	// seen through this method, while queryModelAdmin always queries.
    	return ThreadCache.get(MODEL_ADMIN_CACHE + ctx.getCacheKey(), () -> queryModelAdmin(ctx));
    }
    
    public Set<Long> queryModelAdmin(AdminContext ctx) {
    	return queryModelAdmin(ctx.genQFilter(), "model");
    }
	
	public Set<Long> queryModelAdmin(QFilter qfilter, String field) {
    	// The field is both selected and read back as a long; rows where it is 0 are dropped, and
    	// duplicates collapse in the set.
    	return QueryServiceHelper.query("epbs_model_admin", field, qfilter.toArray())
    			.stream().map(dy -> dy.getLong(field))
    			.filter(id -> id != 0)
    			.collect(Collectors.toSet());
    }
    
    
    public boolean isUserHasRootPermByModel(long modelId, AdminContext ctx) {
        // When PermItemHelper.isGalaxySystem() is true this answers false without querying.
        if (PermItemHelper.isGalaxySystem()) {
            return false;
        }
		QFilter qFilter = new QFilter("model", QCP.equals, modelId);
		// The context filter adds the user, admin type and app conditions, so the answer is
		// whether any such admin row exists for this model.
		qFilter.and(ctx.genQFilter());
		return QueryServiceHelper.exists("epbs_model_admin", qFilter.toArray());
    }


	/**
	 * 插入管理员中间表
	 */
	public void createBizAdmin(DynamicObject modelDy) {
		long modelId = modelDy.getLong("id");
		long userId = modelDy.getLong("creator_id");
		IDataEntityType dataEntityType = modelDy.getDataEntityType();
		// 可能是模型，可能是模型类型
		BizAdminTypeEnum adminTypeEnum = BizAdminTypeEnum.getByFormId(dataEntityType.getName());
		
		if(adminTypeEnum == BizAdminTypeEnum.EPBS_MODEL) {
			String srcappnum = modelDy.getString("srcappnum");
			String appnums = modelDy.getString("appnums");
			createOrAppendModelAdmin(modelId, userId, srcappnum, appnums);
		} else {
			createOrAppendAdmin(modelId, userId, AppTypeEnum.EPML.getAppNum(), AppTypeEnum.EPML.getAppNum(), adminTypeEnum);
		}
	}

	
	/**
	 * 插入超管
	 * @param modelId
	 * @param userId
	 * @param srcAppNum
	 * @param tarAppNums
	 */
	public void createOrAppendModelAdmin(long modelId, long userId, String srcAppNum, String tarAppNums) {
		createOrAppendAdmin(modelId, userId, srcAppNum, tarAppNums, BizAdminTypeEnum.EPBS_MODEL);
	}

	public void createOrAppendAdmin(long modelId, long userId, String srcAppNum, String tarAppNums, BizAdminTypeEnum adminTypeEnum) {
		// Nothing happens unless both app strings are non-empty and both ids are positive.
		if( StringUtils.isNotEmpty(srcAppNum) && StringUtils.isNotEmpty(tarAppNums) && userId > 0 && modelId > 0 ) {
			// Splitting ",a,b," gives an empty first entry, which the filter removes, leaving [a,
			// b].
			List<String> list = Arrays.stream(tarAppNums.split(",")).filter(e -> StringUtils.isNotEmpty(e))
			.collect(Collectors.toList());
			QFilter qFilter = new QFilter("model", QCP.equals, modelId);
			qFilter.and("user", QCP.equals, userId);
			DynamicObject[] load = BusinessDataServiceHelper.load("epbs_model_admin", "id,appnums", qFilter.toArray());
			if(load != null && load.length > 0) {
				// 更新
				for(DynamicObject dy : load) {
					String appnums = dy.getString("appnums");
					Set<String> col = Arrays.stream(appnums.split(",")).collect(Collectors.toSet());
					// list is reassigned to the app numbers this row lacks, so each later row is
					// checked only against what is still missing; stored ",a," with target "a,b"
					// leaves [b], and the row becomes ",a,b,".
					list = list.stream().filter(e -> !col.contains(e)).collect(Collectors.toList());
					if(list.isEmpty()) {
						// Once nothing is missing, the remaining rows are left unchanged but all
						// loaded rows are still saved below.
						break;
					}
					dy.set("appnums", appnums + list.stream().collect(Collectors.joining(",")) + ",");
				}
				SaveServiceHelper.save(load);
			} else {
				// A new row always includes the EPBS app number, whatever the target list held.
				if(!list.contains(AppTypeEnum.EPBS.getAppNum())) {
					list.add(AppTypeEnum.EPBS.getAppNum());
				}
				// 来源是CM时才往epdm加
				if(AppTypeEnum.CM.getAppNum().equals(srcAppNum) && AppUtils.getAppNumsCache().contains(AppTypeEnum.EPDM.getAppNum())
						&& !list.contains(AppTypeEnum.EPDM.getAppNum())) {
					list.add(AppTypeEnum.EPDM.getAppNum());
				}
				
				// 新增
				DynamicObject dy = BusinessDataServiceHelper.newDynamicObject("epbs_model_admin");

				dy.set("usertype", "bos_user");
				dy.set("user", userId);
				dy.set("model", modelId);
				dy.set("type", ModelAdminTypeEnum.CREATOR.getType());
				dy.set("admintype", adminTypeEnum.getValue());
				dy.set("creator", userId);
				dy.set("createtime", TimeServiceHelper.now());
				// Joined with a leading and a trailing comma, so [a, b] becomes ",a,b,", the form
				// that the like filters match.
				dy.set("appnums", list.stream().collect(Collectors.joining(",", ",", ",")));
				SaveServiceHelper.save(new DynamicObject[]{dy});
			}
			// After an update, list holds only app numbers that were missing and may be empty;
			// after an insert, it holds every app on the new row.
			if(!list.isEmpty()) {
            	// 直接分配超管模式权限
				Map<String, List<Long>> addUser = Collections.singletonMap(ModelUserTypeEnum.USER.getType(), Collections.singletonList(userId));
				// Every app number maps to the same one-user map, keyed by the user type.
				Map<String, Map<String, List<Long>>> addApp2Users = list.stream().collect(Collectors.toMap(k -> k, k -> addUser));
                EpbsFuncPermHelper.assignModelAdminPerm(modelId, addApp2Users, Collections.emptyMap(), list, adminTypeEnum);
			}
		}
	}

	public void delete(BizAdminTypeEnum adminTypeEnum, Collection<Long> modelIds) {
		QFilter qFilter = new QFilter("model", QCP.in, modelIds);
		qFilter.and("admintype", QCP.equals, adminTypeEnum.getValue());

		// Keys join the app number and the model id with "!", as in "a!42"; values map user type
		// to the user ids whose permission is revoked.
		Map<String, Map<String, List<Long>>> map = new HashMap<>(16);
		// 去掉用户分配 增加取消
		for (DynamicObject dy : QueryServiceHelper.query("epbs_model_admin", "id,usertype,user_id,appnums,model", qFilter.toArray())) {
			String appnums = dy.getString("appnums");
			String userType = dy.getString("usertype");
			Long userId = dy.getLong("user_id");
			// 模型类型用，传追加模型ID
			Long modelId = dy.getLong("model");
			// Rows without a positive user id are skipped.
			if (userId > 0) {
				Arrays.stream(appnums.split(",")).filter(e -> StringUtils.isNotEmpty(e))
						.forEach((appnum) -> map.computeIfAbsent(appnum + "!" + modelId, k -> new HashMap<>(16))
								.computeIfAbsent(userType, k-> new ArrayList<>(4)).add(userId));
			}
		}

		// Rows are deleted before and outside the new transaction that revokes permissions.
		DeleteServiceHelper.delete("epbs_model_admin", qFilter.toArray());

		TXUtils.requiresNew(e -> {
			map.forEach((k, v) -> {
				String[] split = k.split("!");
				String appnum = split[0];
				// The key is split back into app number and model id; the users go in the removal
				// argument, and the addition map is empty.
				EpbsFuncPermHelper.assignModelAdminPerm(IDUtils.toLong(split[1]), Collections.emptyMap(), Collections.singletonMap(appnum, v),
						Collections.singletonList(appnum), adminTypeEnum);
			});
		});
	}

    public Collection<Long> getModelPermByUser(AppTypeEnum appType, String entityNum, String permItemId) {
		HasPermDimObjResult perResult;
		
		// Without an entity number, permitted dimension objects are fetched by the app's control
		// type, or by DIM_EPBS_MODEL when none matches; otherwise they are fetched by app id,
		// entity and permission item.
		if(StringUtils.isEmpty(entityNum)) {
	    	PermCtrlTypeEnum byAppNum = PermCtrlTypeEnum.getByAppNum(appType.getAppNum());
			perResult = PermissionServiceHelper.getUserHasPermDimObjs(RequestContext.get().getCurrUserId(), byAppNum != null ? byAppNum.name() : "DIM_EPBS_MODEL");
		} else {
			perResult = PermissionServiceHelper.getHasPermDimObjs(RequestContext.get().getCurrUserId(),
					AppMetadataCache.getAppInfo(appType.getAppNum()).getId(), entityNum, permItemId);
		}
		
		
        // An always-true seed lets conditions be ANDed on; ids are restricted only when the user
        // lacks permission on all dimension objects.
        QFilter qf = new QFilter("1", "=", 1);
        if(!perResult.hasAllDimObjPerm()) {
        	qf.and("id", QCP.in, perResult.getHasPermDimObjs());
        }
        
		qf.and("appnums", QCP.like, "%," + appType.getAppNum() + ",%");
		
		// Primary keys of models whose appnums contain the app number are converted to long and
		// deduplicated into a set.
		return QueryServiceHelper.queryPrimaryKeys("epbs_model", qf.toArray(), null, -1)
				.stream().map(e -> IDUtils.toLong(e)).collect(Collectors.toSet());
    }

    
    public Map<String, Collection<Object>> getAdminType2Ids(Long userId, QFilter qf) {

    	// Rows match any id the helper returns for the user, with the caller's filter ANDed on.
    	Set<Long> groupIds = UserDistributeServiceHelper.queryGroupIdsWithUser2UserId(userId);
    	QFilter qFilter = new QFilter("user", QCP.in, groupIds);
    	qFilter.and(qf);
    	
    	Map<String, Collection<Object>> params = new HashMap<>(16);
    	for(DynamicObject dy : QueryServiceHelper.query("epbs_model_admin", "model,admintype", qFilter.toArray())) {
    		String admintype = dy.getString("admintype");
    		// Model admin rows contribute model ids; rows of other admin types contribute whatever
    		// the app cache map holds for the stored model value.
    		if(BizAdminTypeEnum.EPBS_MODEL.getValue().equals(admintype)) {
    			params.computeIfAbsent(admintype, k -> new HashSet<>()).add(dy.getLong("model"));
    		} else {
    			params.computeIfAbsent(admintype, k -> new HashSet<>()).add(AppUtils.getAppCache().getApp().get(dy.getLong("model")));
    		}
    	}
    	
    	return params;
    }

}
