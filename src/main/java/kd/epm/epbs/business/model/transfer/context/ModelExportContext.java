/*
 * Carries the export settings for one model: the output directory, the chosen domain ids, the
 * business model ids derived from them, the recorded hash codes and three export switches. The
 * derived set is filled only by setDomainIds, so that method must run before getBizModelIds
 * returns anything useful. Subclasses supply the export actions.
 */
package kd.epm.epbs.business.model.transfer.context;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.business.model.transfer.export.action.BaseExportAction;

/**
 * description: 导出的上下文
 *
 */

@SuppressWarnings("AlibabaClassMustHaveAuthor")
public abstract class ModelExportContext extends ModelContext {

    private File genDataDir;

    public ModelExportContext(long modelId) {
        super(modelId);
    }

    public File getGenDataDir() {
        return genDataDir;
    }

    public void setGenDataDir(File genDataDir) {
        this.genDataDir = genDataDir;
    }

    //已记录的hashcode码
    private final List<Integer> hashCodeList = new ArrayList<>(10);

    public List<Integer> getHashCodeList() {
        return hashCodeList;
    }

    public void addHashCode(Integer hashCode) {
        this.hashCodeList.add(hashCode);
    }

    private Set<Long> domainIds = new LinkedHashSet<>(16);

    private Set<Long> bizModelIds = new LinkedHashSet<>(16);

    /**
     * Rejects a null or empty selection with a business exception. It then replaces the business
     * model ids with those business models whose domain is in the selection and whose isunion flag
     * is false.
     */
    public void setDomainIds(Set<Long> domainIds) {
        if (domainIds == null || domainIds.isEmpty()) {
            throw new KDBizException(ResManager.loadKDString("请选择业务模型。", "ModelExportContext_1","epm-epbs-business"));
        }
        this.domainIds = domainIds;
        QFilter qFilter = new QFilter("businessdomainid", "in", domainIds)
                .and("isunion", "=", false);
        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query(getModelCache().getMetaDataEntity("epbs_bizmodel"), "id", qFilter.toArray());
        // The result comes from Collectors.toSet, so the insertion order of the initial
        // LinkedHashSet is not kept.
        bizModelIds = dynamicObjects.stream().map(o -> o.getLong("id")).collect(Collectors.toSet());

    }

    public Set<Long> getDomainIds() {
        return domainIds;
    }


    public Set<Long> getBizModelIds() {
        return bizModelIds;
    }


    /**
     * Matches rows whose model field equals this context's model id.
     */
    public QFilter getQFilterByModel(){
        return new QFilter("model","=",getModelId());
    }

    public abstract List<BaseExportAction> getExportActionList();

    //是否导出分析表
    private boolean isExportReport = true;

    //是否导出分录
    private boolean isExportAdjust = true;

    //是否导出数据
    private boolean isExportCubeData = true;


    public boolean isExportReport() {
        return isExportReport;
    }

    public void setExportReport(boolean exportReport) {
        isExportReport = exportReport;
    }

    public boolean isExportAdjust() {
        return isExportAdjust;
    }

    public void setExportAdjust(boolean exportAdjust) {
        isExportAdjust = exportAdjust;
    }

    public boolean isExportCubeData() {
        return isExportCubeData;
    }

    public void setExportCubeData(boolean exportCubeData) {
        isExportCubeData = exportCubeData;
    }
}
