package kd.epm.epbs.common.form;

import java.util.Map;

import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.epm.epbs.common.util.StringUtils;

/**
 * Opens forms from a form plug-in.
 */
public class FormOpener {

    /**
     * Shows the form from the plug-in's view. An empty caption keeps the form's own caption; an
     * empty close key registers no close callback.
     */
    public static void showForm(AbstractFormPlugin plugin, String formId, String caption, Map<String, ?> params,
                                String closeKey, ShowType showType) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);
        if (StringUtils.isNotEmpty(caption)) {
            parameter.setCaption(caption);
        }
        parameter.setCustomParams(params);
        if (StringUtils.isNotEmpty(closeKey)) {
            parameter.setCloseCallBack(new CloseCallBack(plugin, closeKey));
        }
        parameter.getOpenStyle().setShowType(showType);
        plugin.getView().showForm(parameter);
    }
}
