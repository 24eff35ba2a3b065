// A calling application's stand-in: the snapshot service an application registers for its
// distribution schemes (found by SpiServiceFactory in the packages spi.api.path names); it puts
// each scheme detail's business object (number and name) into the snapshot.
package host.caller.epbs;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.business.erp.bean.McDisSchemeDetailBean;
import kd.epm.epbs.business.erp.bean.McSnapshotDynamicBuilder;
import kd.epm.epbs.business.erp.service.AbstractErpMcSnapshotService;
import kd.epm.epbs.common.configuration.annotation.SdkSpiApi;
import kd.epm.epbs.common.util.EpbsOperationResult;

@SdkSpiApi(name = "ErpMcSnapshotService")
public class ErpMcSnapshotService extends AbstractErpMcSnapshotService {

    @Override
    protected EpbsOperationResult createSnapshot(List<McDisSchemeDetailBean> details, McSnapshotDynamicBuilder builder) {
        for (McDisSchemeDetailBean detail : details) {
            DynamicObject biz = QueryServiceHelper.queryOne(detail.getEntityNumber(), "number,name",
                    new QFilter("id", "=", detail.getBizId()).toArray());
            builder.newDy(detail).setBiz(detail.getBizId(), biz == null ? null : biz.getString("number"))
                    .setBigText(detail.getConfig(), biz == null ? null : biz.getString("name"));
        }
        return EpbsOperationResult.successOf(details.size());
    }
}
