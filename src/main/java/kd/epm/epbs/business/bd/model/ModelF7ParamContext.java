/*
 * Holds the F7 lookup settings for models: which app types to query, which entity number drives
 * the permission lookup, and whether only manageable models count. genQFilter adds an app-number
 * condition to the parent's filter, and getEffectiveModelIds merges the user's permitted model ids
 * with the limited ones unless only-manager mode is set. Call setQueryAppTypes before genQFilter
 * or getLimitedModelIds, because a null list skips the app condition and passes null to the
 * permission helper.
 */
package kd.epm.epbs.business.bd.model;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.orm.query.QFilter;
import kd.epm.epbs.business.bd.F7ParamContext;
import kd.epm.epbs.business.permission.model.ModelPermHelper;
import kd.epm.epbs.common.enums.AppTypeEnum;

/**
 * packageName kd.epm.epbs.business.bd.model
 * description 体系F7参数
 */
public class ModelF7ParamContext extends F7ParamContext  {

    /**
     * Entity id passed to the permission lookup; it stays null unless set, and createModelF7Ctx
     * sets it only for forms controlled on the DIM_EPBS_MODEL dimension.
     */
    private String entityNumber;

    private List<AppTypeEnum> queryAppTypes = null;

    public void setOnlyManager() {
        setOnlyManager(true);
    }

    /**
     * 生效体系，获取生效的体系，包括
     * 1.权限分配
     * 2.数据分配
     *
     * @return 生效体系
     */
    @Override
    public Collection<Long> getEffectiveModelIds() {
        Collection<Long> limitModelIds = getLimitedModelIds();
        if(isOnlyManager()){
            return limitModelIds;
        }

        //有体系权限分配
        Collection<Long> perm = ModelPermHelper.getModelPermByUser(getSrcAppType(),entityNumber,"47150e89000000ac");
        // Copying into a HashSet removes ids found in both sources, e.g. permitted {1,2} and
        // limited {2,3} give {1,2,3}.
        Set<Long> modelPermIds = new HashSet<>(perm);
        modelPermIds.addAll(limitModelIds);
        return modelPermIds;
    }

    @Override
    public QFilter genQFilter() {
        QFilter qf = super.genQFilter();
        if (getQueryAppTypes() != null) {
            QFilter qFilter = new QFilter(ModelListHelper.SRC_APPNUM, "=", getSrcAppType().getAppNum());

            // For EB-family source apps the equality test is replaced by an IN over every query
            // app number, so models whose source is any listed app match.
            if(AppTypeEnum.isEbApp(getSrcAppType().getAppNum())){
                qFilter = new QFilter(ModelListHelper.SRC_APPNUM, "in", getQueryAppTypes().stream().map(AppTypeEnum::getAppNum).collect(Collectors.toList()));
            }
            // Each query app with number X also matches models whose appnums contains ',X,'
            // (pattern '%,X,%'); these conditions are ORed together and the result is ANDed onto
            // the base filter.
            for (AppTypeEnum queryApp : getQueryAppTypes()) {
                if (qFilter == null) {
                    qFilter = new QFilter("appnums", "like", "%," + queryApp.getAppNum() + ",%");
                } else {
                    qFilter.or("appnums", "like", "%," + queryApp.getAppNum() + ",%");
                }
            }

            qf.and(qFilter);

        }

        return qf;
    }

    /**
     * 获取限制的体系
     *
     * @return 限制体系
     */
    @Override
    public Collection<Long> getLimitedModelIds() {
        return ModelPermHelper.getLimitedModelListByUser(getQueryAppTypes()!=null?getQueryAppTypes().toArray(new AppTypeEnum[0]):null);
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public List<AppTypeEnum> getQueryAppTypes() {
        return queryAppTypes;
    }

    public void setQueryAppTypes(List<AppTypeEnum> queryAppTypes) {
        this.queryAppTypes = queryAppTypes;
    }
}
