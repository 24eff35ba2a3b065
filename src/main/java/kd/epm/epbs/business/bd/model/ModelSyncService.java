package kd.epm.epbs.business.bd.model;

import java.util.Collection;
import java.util.Map;

import kd.epm.epbs.common.enums.AppTypeEnum;

/**
 * Keeps the shared model list (epbs_model) in step with the models of the products.
 */
public interface ModelSyncService {

    /**
     * Saves the model of the product whose report type this is.
     */
    void saveEpbsModelByReportType(Long modelId, String reportType);

    /**
     * Saves the model of the source product and marks it effective in the given products.
     */
    void saveEpbsModel(Long modelId, AppTypeEnum srcAppType, AppTypeEnum[] appTypes);

    /**
     * Updates the shared models from their products' models.
     */
    void updateEpbsModel(Collection<Long> modelIds);

    /**
     * Deletes the shared models.
     */
    void deleteEpbsModel(Collection<Long> modelIds);

    /**
     * Removes products from the shared models.
     */
    void removeEpbsModel2Appnum(Map<Long, Collection<AppTypeEnum>> model2Appnums);
}
