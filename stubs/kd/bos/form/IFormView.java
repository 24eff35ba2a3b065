// Stand-in for the platform's form view.
package kd.bos.form;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.Control;

public interface IFormView {
    String getPageId();

    String getEntityId();

    FormShowParameter getFormShowParameter();

    IFormView getParentView();

    IFormView getMainView();

    IFormView getView(String pageId);

    IFormView getViewNoPlugin(String pageId);

    void showForm(FormShowParameter parameter);

    void activate();

    <T> T getService(Class<T> serviceClass);

    IPageCache getPageCache();

    IDataModel getModel();

    Control getControl(String key);

    void showTipNotification(String message);

    void showSuccessNotification(String message);

    void returnDataToParent(Object data);

    void sendFormAction(IFormView view);

    Control getRootControl();

    void setEnable(Boolean enable, int rowIndex, String... keys);

    void showMessage(String message);

    void showOperationResult(kd.bos.entity.operate.result.OperationResult result, String opName);
}
