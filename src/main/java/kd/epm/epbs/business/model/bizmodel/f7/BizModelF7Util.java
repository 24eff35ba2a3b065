/*
 * Opens the epbs_bizmodel_f7 form as a modal dialog in view status, passing it a
 * BizModelF7Parameter under the F7PARAMETER key and the caller's close callback.
 */
package kd.epm.epbs.business.model.bizmodel.f7;

import kd.bos.bill.OperationStatus;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.epm.epbs.common.model.IMetaDataEntity;

public class BizModelF7Util implements IMetaDataEntity {

    public static final String F7PARAMETER = "f7Parameter";

    /**
     * Uses a default parameter: multi-select, EMR app type, models and domains selectable, a
     * selection required and no filters.
     */
    public static void openF7(IFormView view, CloseCallBack closeCallBack) {
        openF7(view, closeCallBack, new BizModelF7Parameter());
    }

    public static void openF7(IFormView view, CloseCallBack closeCallBack, BizModelF7Parameter f7Parameter) {
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("epbs_bizmodel_f7");
        formShowParameter.setCustomParam(F7PARAMETER, f7Parameter);
        formShowParameter.setCloseCallBack(closeCallBack);
        // The result reaches the caller only through closeCallBack; the method itself returns
        // nothing.
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setStatus(OperationStatus.VIEW);
        view.showForm(formShowParameter);
    }
}
