// Caller's stand-in: the business model save action a calling application (emr) runs from its
// business model form.
package kd.epm.emr.business.model.bizmodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.epm.epbs.business.model.bizmodel.action.BizModelModelSaveAction;

public class EmrBizModelSaveAction extends BizModelModelSaveAction {

    public EmrBizModelSaveAction(IFormView view, long modelId, DynamicObject dynamicObject, DynamicObject[] dimList) {
        super(view, modelId, dynamicObject, dimList);
    }
}
