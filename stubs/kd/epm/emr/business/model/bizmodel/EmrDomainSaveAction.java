// Caller's stand-in: the domain save action a calling application (emr) runs from its business
// domain form, with its own cap on the dimensions of one business model.
package kd.epm.emr.business.model.bizmodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.epm.epbs.business.model.bizmodel.action.DomainSaveAction;

public class EmrDomainSaveAction extends DomainSaveAction {

    public EmrDomainSaveAction(IFormView view, long modelId, DynamicObject dynamicObject, DynamicObject[] dimList) {
        super(view, modelId, dynamicObject, dimList);
    }

    @Override
    public Long getModelDimLimit() {
        return 30L;
    }
}
