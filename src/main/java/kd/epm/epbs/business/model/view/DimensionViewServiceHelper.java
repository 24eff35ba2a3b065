/*
 * Builds default view records of the epbs_struct_view entity for a dimension and saves them
 * through the platform "save" operation, and deletes views by id through the "delete" operation.
 * Both public save methods start from buildDefaultViewDy, which fills number, name, model,
 * dimension, audit fields and the default flag, then adjust the record and pass it to the private
 * saveDefaultView, which hands any failed result to OperationResultUtil. The group variant marks
 * the record as a group. The plain variant marks it as a non-group, fills period fields for period
 * dimensions and stores the given group as its parent, so a group saved first can be passed in as
 * viewGp.
 */
package kd.epm.epbs.business.model.view;

import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.epm.epbs.business.model.dimension.bean.ViewParam;
import kd.epm.epbs.common.enums.model.DimTypeEnum;
import kd.epm.epbs.common.enums.model.PeriodTypeEnum;
import kd.epm.epbs.common.enums.model.ViewScopeEnum;
import kd.epm.epbs.common.model.cache.EpbsModelCache;
import kd.epm.epbs.common.util.DynamicObjectUtils;
import kd.epm.epbs.common.util.GlobalIdUtil;
import kd.epm.epbs.common.util.OperationResultUtil;
import kd.epm.epbs.common.util.UserUtils;

public class DimensionViewServiceHelper {

    /**
     * 新建-保存默认视角分组
     */
    public static DynamicObject saveDefaultViewGp(DynamicObject dimension, String viewNumber, ILocaleString name, EpbsModelCache modelCache, DynamicObject entityDimension) {
        // The returned object is the record that was saved, with its id already set, so callers
        // can use it as the parent of later views.
        DynamicObject dynamicObject = buildDefaultViewDy(dimension, viewNumber, name, modelCache);
        dynamicObject.set("isgroup", true);
        // The storage dimension is optional; when it is null the field is simply left unset.
        if (entityDimension != null) {
            dynamicObject.set("entitydimension", entityDimension);
        }
        saveDefaultView(dynamicObject, modelCache);
        return dynamicObject;
    }

    /**
     * 新建-保存默认视角
     */
    public static DynamicObject saveDefaultView(DynamicObject dimension, String viewNumber, ILocaleString name,
                                                EpbsModelCache modelCache, DynamicObject viewGp,
                                                DynamicObject entityDimension) {
        DynamicObject dynamicObject = buildDefaultViewDy(dimension, viewNumber, name, modelCache);

        //默认视角关联存储维
        if (entityDimension != null) {
            dynamicObject.set("entitydimension", entityDimension);
        }

        dynamicObject.set("isgroup", false);
        //如果创建的是期间维则默认增加月到月
        if (DimTypeEnum.Period.getValue().equals(dimension.getDynamicObject("dtypeid").getString("type"))) {
            dynamicObject.set("periodtype", PeriodTypeEnum.MONTH.getValue());
            // Start and end fields are stored as strings; both branches also overwrite the name
            // set by buildDefaultViewDy, so the name argument never reaches views saved by this
            // method.
            dynamicObject.set("startyear", "2");
            dynamicObject.set("startmonth", "1");
            dynamicObject.set("startday", "1");
            dynamicObject.set("endyear", "2");
            dynamicObject.set("endmonth", "12");
            dynamicObject.set("endday", "31");
            dynamicObject.set("iscrehalf", true);
            dynamicObject.set("iscrequarter", true);
            dynamicObject.set("name", ResManager.getLocaleString("月期间", "DimensionServiceHelper_7", "epm-epbs-business"));
        } else {
            dynamicObject.set("name", ResManager.getLocaleString("默认视图", "DimensionServiceHelper_8", "epm-epbs-business"));
        }

        // viewGp is stored as given, including null.
        dynamicObject.set("parent", viewGp);
        saveDefaultView(dynamicObject, modelCache);

        return dynamicObject;
    }

    /**
     * 保存视角
     */
    private static void saveDefaultView(DynamicObject view, EpbsModelCache modelCache) {
        OperateOption option = OperateOption.create();
        // setVariableValue takes string values, so the flag is passed as "true".
        option.setVariableValue("ishasright", String.valueOf(true));
        OperationResult operationResult = OperationServiceHelper.executeOperate("save",
                modelCache.getMetaDataEntity("epbs_struct_view"), new DynamicObject[]{view}, option);
        // A failed save is handed to OperationResultUtil.throwOperationResult rather than
        // returned, so callers only see the result through that call.
        if (!operationResult.isSuccess()) {
            OperationResultUtil.throwOperationResult(operationResult);
        }
    }

    /**
     * 构造视角，未保存
     */
    private static DynamicObject buildDefaultViewDy(DynamicObject dimension, String viewNumber, ILocaleString name, EpbsModelCache modelCache) {
        // The id is generated before saving so the returned object can be referenced, for example
        // as a parent, right away.
        long id = GlobalIdUtil.genGlobalLongId();
        Long userId = UserUtils.getUserId();
        DynamicObject view = DynamicObjectUtils.newDynamicObject(modelCache.getMetaDataEntity("epbs_struct_view"));
        view.set("number", viewNumber);
        view.set("name", name);
        view.set("type", ViewScopeEnum.COMMOM.getValue());
        view.set("id", id);
        view.set("model", dimension.get("model"));
        view.set("dimension", dimension);
        view.set("creator", userId);
        // now() is called separately for createtime and modifytime, so the two values can differ
        // slightly.
        view.set("createtime", TimeServiceHelper.now());
        view.set("modifier", userId);
        view.set("modifytime", TimeServiceHelper.now());
        // 设置为默认视角
        view.set("isdefault", true);
        return view;
    }

    private static String getViewType(ViewParam viewParam) {
        // Falls back to "1" when viewParam or its view type is null; otherwise the parameter's own
        // value is returned.
        String viewType = "1";
        if (viewParam != null && viewParam.getViewType() != null) {
            viewType = viewParam.getViewType();
        }
        return viewType;
    }

    public static void deleteViewsNotValid(EpbsModelCache modelCache, List<Long> viewIds) {
        // An empty list returns without calling the operation; a null list would throw here.
        if (viewIds.isEmpty()) {
            return;
        }

        OperateOption option = OperateOption.create();
        option.setVariableValue("valid", "0");
        // The ids go to the operation as an Object array of Long values, with the option variable
        // valid set to "0".
        OperationResult operationResult = OperationServiceHelper.executeOperate("delete",
                modelCache.getMetaDataEntity("epbs_struct_view"), viewIds.toArray(), option);

        if (!operationResult.isSuccess()) {
            OperationResultUtil.throwOperationResult(operationResult);
        }
    }

}
