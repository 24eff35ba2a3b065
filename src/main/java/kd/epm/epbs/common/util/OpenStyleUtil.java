package kd.epm.epbs.common.util;

import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;

public class OpenStyleUtil {

    /**
     * Opens the form in a new tab of the application's main page, on the right of the tabs already
     * open.
     */
    public static void setRightOpenStyle4MainNewTabPage(FormShowParameter parameter, IFormView view, String appId) {
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        parameter.setAppId(appId);
        IFormView mainView = view.getMainView();
        if (mainView != null) {
            parameter.setParentPageId(mainView.getPageId());
        }
    }
}
