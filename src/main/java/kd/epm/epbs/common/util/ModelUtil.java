package kd.epm.epbs.common.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.common.enums.AppModelEnum;
import kd.epm.epbs.common.enums.AppTypeEnum;

public class ModelUtil {

    /**
     * The app the model was created by (its srcappnum); EPBS when the model names none of the
     * suite's apps.
     */
    public static AppTypeEnum getAppType(long modelId) {
        DynamicObject model = QueryServiceHelper.queryOne("epbs_model", "srcappnum",
                new QFilter[]{new QFilter("id", "=", modelId)});
        String appNum = model == null ? null : model.getString("srcappnum");
        for (AppTypeEnum appType : AppTypeEnum.values()) {
            if (appType.getAppNum().equals(appNum)) {
                return appType;
            }
        }
        return AppTypeEnum.EPBS;
    }

    /**
     * The app models of the given apps; all of them when no apps are given.
     */
    public static List<AppModelEnum> getAppModelByEnum(Collection<AppTypeEnum> appTypes) {
        List<AppModelEnum> appModels = new ArrayList<>();
        for (AppModelEnum appModel : AppModelEnum.values()) {
            if (appTypes == null || appTypes.contains(appModel.getAppType())) {
                appModels.add(appModel);
            }
        }
        return appModels;
    }
}
