// A calling application's stand-in: the member-sync service an application of the suite registers
// for its models (found by SpiServiceFactory in the packages spi.api.path names); it hands the
// base-data rows to the module's member importer as a system import.
package host.caller.epbs;

import kd.epm.epbs.business.model.member.BaseDataMemberService;
import kd.epm.epbs.business.model.view.context.MemberOperEnum;
import kd.epm.epbs.business.model.view.context.SaveMemberContext;
import kd.epm.epbs.business.model.view.enums.MemberImportTypeEnum;
import kd.epm.epbs.business.model.view.handler.MemberExcelImportHandler;
import kd.epm.epbs.common.configuration.annotation.SdkSpiApi;
import kd.epm.epbs.common.model.cache.EpbsModelCache;

@SdkSpiApi(name = "BaseDataMemberService")
public class EpbsBaseDataMemberService extends BaseDataMemberService {

    @Override
    protected MemberExcelImportHandler getMemberExcelImportHandler(EpbsModelCache modelCache, long dimId, long viewId) {
        SaveMemberContext context = new SaveMemberContext(modelCache, dimId, viewId);
        context.setOperationType(MemberOperEnum.ADD_AND_UPDATE);
        context.setMemberImportTypeEnum(MemberImportTypeEnum.SYS);
        return new MemberExcelImportHandler(context);
    }
}
