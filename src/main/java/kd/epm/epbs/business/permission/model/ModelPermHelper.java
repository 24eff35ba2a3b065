/*
 * Exposes model (体系) permission checks and model-admin maintenance as static calls. Most methods
 * build a ModelAdminContext and hand it to the ModelAdminPermService singleton. Some overloads
 * turn one app type into its effective app set through ModelListHelper, and some take the current
 * user from RequestContext. hasModelPerm checks for model-admin rights first and then falls back
 * to the menu-permission set. checkPermission asks PermissionServiceHelper directly, and the two
 * message methods return localized "no permission" strings.
 */
package kd.epm.epbs.business.permission.model;

import java.util.Collection;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.epm.epbs.business.bd.model.ModelListHelper;
import kd.epm.epbs.business.permission.admin.ModelAdminContext;
import kd.epm.epbs.business.permission.admin.ModelAdminPermService;
import kd.epm.epbs.common.apitest.ApiTest;
import kd.epm.epbs.common.apitest.ApiTestMethod;
import kd.epm.epbs.common.apitest.ApiTestParam;
import kd.epm.epbs.common.apitest.enums.ApiTestFeatureEnum;
import kd.epm.epbs.common.enums.AppTypeEnum;
import kd.epm.epbs.common.enums.BizAdminTypeEnum;

@ApiTest(value = "体系功能权限接口类", feature = ApiTestFeatureEnum.PERMISSION)
public class ModelPermHelper {
    /**
     * 获取管理员可用的体系ID集合
     * @param appType
     * @return
     */
    @ApiTestMethod(value = "获取管理员体系集合", test = false)
    public static Set<Long> getLimitedModelListByUserExt(@ApiTestParam("应用类型") AppTypeEnum appType) {
        // The single app type is widened to its effective apps before the context is built, while
        // the varargs overload below passes its types as given.
        return getLimitedModelListByUser(new ModelAdminContext(ModelListHelper.getModelEffectiveApps(appType)));
    }
    /**
     * 获取管理员可用的体系ID集合
     * @param appTypes
     * @return
     */
    @ApiTestMethod(value = "获取管理员体系集合", test = false)
    public static Set<Long> getLimitedModelListByUser(@ApiTestParam("应用类型集合") AppTypeEnum... appTypes) {
        return getLimitedModelListByUser(new ModelAdminContext(appTypes));
    }
    /**
     * 获取管理员可用的体系ID集合
     * 可扩展合并超级管理员适配接口
     * @param _ctx
     * @return
     */
    @ApiTestMethod(value = "获取管理员体系集合（可扩展合并超级管理员适配接口）", test = false)
    public static Set<Long> getLimitedModelListByUser(@ApiTestParam("上下文") ModelAdminContext _ctx) {
        // Both context-building overloads end here, and the service resolves the model IDs from
        // whatever users and apps the context holds.
        return ModelAdminPermService.getInstance().getLimitedModelListByUser(_ctx);
    }

    /**
     * 用户下是否是体系管理员
     * @param userId
     * @param modelId
     * @return
     */
    @ApiTestMethod(value = "是否有体系管理员权限", test = false)
    public static boolean isUserHasRootPermByModel(@ApiTestParam("用户ID") long userId, @ApiTestParam("体系") long modelId, @ApiTestParam("应用类型") AppTypeEnum appTypeEnum) {
        // The context carries the explicit user ID together with the effective apps of the app
        // type, and the model ID is passed beside it.
        return ModelAdminPermService.getInstance().isUserHasRootPermByModel(modelId,new ModelAdminContext(userId,ModelListHelper.getModelEffectiveApps(appTypeEnum)));
    }
    /**
     * 当前用户是否是某体系的管理员
     * @param modelId
     * @return
     */
    @ApiTestMethod(value = "是否有体系管理员权限", test = false)
    public static boolean isUserHasRootPermByModel(@ApiTestParam("体系") long modelId, @ApiTestParam("应用类型") AppTypeEnum appTypeEnum){
        // Uses the user of the current request, so the result depends on who is logged in.
        return isUserHasRootPermByModel(RequestContext.get().getCurrUserId(), modelId, appTypeEnum);
    }

    /**
     * 获得有菜单权限的体系Id集合
     * @return
     */
    @ApiTestMethod(value = "获取菜单有权的体系集合", test = false)
    public static Collection<Long> getModelPermByUser(@ApiTestParam("应用类型") AppTypeEnum appType, @ApiTestParam("菜单元数据") String entityNum, @ApiTestParam("权限项") String permItemId) {
        // entityNum and permItemId are passed through unchanged, and hasModelPerm calls the
        // service with null for both.
        return ModelAdminPermService.getInstance().getModelPermByUser(appType, entityNum, permItemId);
    }


    /**
     * 用户下创建体系管理员
     * @param modelDy
     */
    @ApiTestMethod(value = "创建体系管理员", test = false)
    public static void createModelAdmin(@ApiTestParam("体系对象") DynamicObject modelDy){
        ModelAdminPermService.getInstance().createBizAdmin(modelDy);
    }
    /**
     *用户下创建或追加体系管理员
     *@param modelId  体系ID
     *@param userId   用户ID
     *@param srcAppNum 源应用编码
     *@param tarAppNums 适配应用编码
     *@return void
     */
    @ApiTestMethod(value = "创建或追加体系管理员", test = false)
    public static void createOrAppendModelAdmin(@ApiTestParam("体系ID") long modelId, @ApiTestParam("用户ID") long userId, @ApiTestParam("源应用编码") String srcAppNum, @ApiTestParam("适配应用编码") String tarAppNums){
        ModelAdminPermService.getInstance().createOrAppendModelAdmin(modelId, userId, srcAppNum, tarAppNums);
    }
    /**
     * 删除指定体系的体系管理员数据
     * @param modelIds
     */
    public static void delete(Collection<Long> modelIds) {
        // Always passes the EPBS_MODEL admin type together with the model IDs.
        ModelAdminPermService.getInstance().delete(BizAdminTypeEnum.EPBS_MODEL, modelIds);
    }

    /**
     *判断权限
     *@param modelId  体系ID
     *@param appPkId 应用ID
     *@param entityNum 页面标识
     *@param permItemId 权限项编码
     *@return true有权限，false没权限
     */
    public static boolean checkPermission(long modelId, String appPkId, String entityNum, String permItemId){
        // The model ID is checked as a value of the "DIM_EPBS_MODEL" dimension for the current
        // user, app, page and permission item.
        int permission= PermissionServiceHelper.checkPermission(RequestContext.get().getCurrUserId(),"DIM_EPBS_MODEL",modelId, appPkId, entityNum,permItemId);
        // Only a result of 0 means no permission, and any other value returns true.
        if(permission==0){
            return false;
        }else{
            return true;
        }
    }
    /**
     * 体系功能权限公共类
     * 是否有体系部分菜单权限
     * 1、如果有管理员权限则直接true
     * 2、如果无管理员权限，查询是否有菜单权限，有则true
     * @param appType
     * @return
     */
    @ApiTestMethod(value = "是否有体系权限", test = false)
    public static boolean hasModelPerm(@ApiTestParam("应用类型") AppTypeEnum appType,@ApiTestParam("体系id") long modelId) {
        // The admin check comes first and short-circuits, so the menu-permission query runs only
        // for non-admins.
        if(isUserHasRootPermByModel( modelId,appType)){
            return true;
        }
        // Null entity and permission item ask the service for models with any menu permission, and
        // the long is boxed for contains. Example: modelId 5, not admin, returned set {3, 5},
        // gives true.
        return ModelAdminPermService.getInstance().getModelPermByUser(appType, null, null).contains(modelId);
    }

    public static String getNoModelPermMsg(){
        return ResManager.loadKDString("用户无当前体系使用权限。", "ModelPermHelper_1", "epm-epbs-business");
    }
    public static String getNoModelPermMsg(String nameOrNumber){
        // The %s placeholder in the message is filled with nameOrNumber.
        return ResManager.loadKDString("用户无当前体系“%s”使用权限。", "ModelPermHelper_2", "epm-epbs-business", nameOrNumber);
    }
}
