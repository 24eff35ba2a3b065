// Caller stand-in: the shortest referenced-model permission handler the emr application hands to RelationalModelPermService.
package kd.epm.emr.business.permission;

import kd.bos.orm.query.QFilter;
import kd.epm.epbs.business.permission.data.handler.AbstractRefModelHanler;
import kd.epm.epbs.common.cache.permset.bean.RefModelPermValItem;

public class EmrRefModelPermHandler extends AbstractRefModelHanler<String> {

    @Override
    public void handle(RefModelPermValItem limitValItem) {
        if (limitValItem.getQfStr() != null) {
            qf = QFilter.of(limitValItem.getQfStr());
        }
        if (limitValItem.getFields() != null) {
            fields = limitValItem.getFields();
        }
    }
}
