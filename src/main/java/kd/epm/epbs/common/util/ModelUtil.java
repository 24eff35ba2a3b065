package kd.epm.epbs.common.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.common.cache.model.Dimension;
import kd.epm.epbs.common.enums.AppModelEnum;
import kd.epm.epbs.common.enums.AppTypeEnum;
import kd.epm.epbs.common.model.bean.DimensionBean;
import kd.epm.epbs.common.model.cache.EpbsModelCache;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;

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

    /**
     * The model record the app keeps in its own model entity (&lt;appnum&gt;_model), or null.
     */
    public static DynamicObject loadAppModel(Long modelId, String appNum) {
        return BusinessDataServiceHelper.loadSingle(modelId, getAppModelEntity(appNum));
    }

    /**
     * The model records of the ids the app keeps in its own model entity.
     */
    public static List<DynamicObject> loadAppModel(Set<Long> modelIds, String appNum) {
        DynamicObject[] models = BusinessDataServiceHelper.load(modelIds.toArray(),
                MetadataServiceHelper.getDataEntityType(getAppModelEntity(appNum)));
        return Arrays.asList(models);
    }

    private static String getAppModelEntity(String appNum) {
        return appNum.toLowerCase(Locale.ENGLISH) + "_model";
    }

    /**
     * The members of the dimension with the numbers (id, number, name), by number.
     */
    public static Map<String, DynamicObject> getDimMemberDyn(long modelId, Dimension dimension, Set<String> memberNumbers) {
        EpbsModelCache modelCache = EpbsModelCacheHelper.get(modelId);
        DimensionBean dimensionBean = modelCache.getDimension(dimension.getNumber());
        Map<String, DynamicObject> members = new HashMap<>(memberNumbers.size());
        if (dimensionBean == null) {
            return members;
        }
        String entity = modelCache.getDimTypeByDimensionId(dimensionBean.getId()).getMemberTreemodel();
        QFilter filter = new QFilter("model", "=", modelId).and("dimension", "=", dimensionBean.getId())
                .and("number", "in", memberNumbers);
        for (DynamicObject member : QueryServiceHelper.query(entity, "id,number,name", filter.toArray())) {
            members.put(member.getString("number"), member);
        }
        return members;
    }

    /**
     * The member as shown in a log: "number name", or the number alone when the member is not
     * found.
     */
    public static String getMemberInfoStr(String memberNumber, DynamicObject member) {
        if (member == null) {
            return memberNumber;
        }
        return memberNumber + " " + member.getString("name");
    }
}
