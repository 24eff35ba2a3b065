/*
 * Builds the Excel import handler for members from the task parameter map. It reads the model,
 * dimension and view ids and the isAddNew flag, creates a save context from the cached model, and
 * marks that context as a file import. It then hands the context to a MemberExcelImportHandler.
 */
package kd.epm.epbs.business.model.view.handler;

import java.util.Map;

import kd.epm.epbs.business.impor.ExcelImportTask;
import kd.epm.epbs.business.model.impor.ExcelImportHandler;
import kd.epm.epbs.business.model.view.context.MemberOperEnum;
import kd.epm.epbs.business.model.view.context.SaveMemberContext;
import kd.epm.epbs.business.model.view.enums.MemberImportTypeEnum;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;

public class MemberExcelImportTask extends ExcelImportTask {

    @Override
    protected ExcelImportHandler<?,?> getExcelImportHandler(Map<String, Object> param) {
        Long modelId = (Long) param.get("modelId");
        Long dimensionId = (Long) param.get("dimensionId");
        Long viewId = (Long) param.get("viewId");
        // The cast unboxes a Boolean, so a missing or null "isAddNew" entry throws a
        // NullPointerException here.
        boolean isAddNew = (boolean)param.get("isAddNew");
        SaveMemberContext saveMemberContext = getSaveMemberContext(modelId, dimensionId, viewId);
        // When isAddNew is true only new members are accepted (ADD). Otherwise existing members
        // may also be updated (ADD_AND_UPDATE).
        saveMemberContext.setOperationType(isAddNew ? MemberOperEnum.ADD: MemberOperEnum.ADD_AND_UPDATE);
        saveMemberContext.setMemberImportTypeEnum(MemberImportTypeEnum.FILE);
        return new MemberExcelImportHandler(saveMemberContext);
    }

    /**
     * Protected, so a subclass can supply its own context type while reusing the parameter
     * handling above.
     */
    protected SaveMemberContext getSaveMemberContext(Long modelId, Long dimensionId, Long viewId) {
        return new SaveMemberContext(EpbsModelCacheHelper.get(modelId), dimensionId, viewId);
    }
}
