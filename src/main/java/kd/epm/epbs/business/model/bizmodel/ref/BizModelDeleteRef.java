/*
 * Delete-time check that blocks removing a business model once BizModelServiceHelper.hasDataInDb
 * reports data for it. A blocked delete is reported under the CUBEDATA reference type.
 */
package kd.epm.epbs.business.model.bizmodel.ref;

import java.util.Collections;

import kd.bos.dataentity.resource.ResManager;
import kd.epm.epbs.business.model.bizmodel.BizModelServiceHelper;
import kd.epm.epbs.business.model.memberref.RefBean;
import kd.epm.epbs.common.enums.model.RefBizTypeEnum;

/**
 * A business model that already holds data may not be deleted.
 */
public class BizModelDeleteRef implements IBizModelDeleteRef {

    @Override
    public BizModelRefResult check(long id, long modelId) {
        // The arguments go model first and business model id second, the reverse of the order in
        // check's parameters.
        if (BizModelServiceHelper.hasDataInDb(modelId, id)) {
            // The single RefBean carries the business model id and a localized message instead of
            // a referrer number and name.
            return BizModelRefResult.fail(Collections.singletonList(new RefBean(id,
                    ResManager.loadKDString("业务模型已存在数据", "BizModelDeleteRef_1", "epm-epbs-business"))));
        }
        return BizModelRefResult.success();
    }

    @Override
    public RefBizTypeEnum getRefBizType() {
        return RefBizTypeEnum.CUBEDATA;
    }
}
