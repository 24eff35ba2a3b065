package kd.epm.epbs.common.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;

public class ControlValIfNullUtil {

    /**
     * Checks that the page's fields have values. When some have none, the page shows which, and
     * the result is true (the check failed).
     */
    public static boolean validateFail2ShowTips(IFormView view, String[] fields) {
        List<String> empty = new ArrayList<>(fields.length);
        for (String field : fields) {
            Object value = view.getModel().getValue(field);
            if (value instanceof ILocaleString) {
                value = ((ILocaleString) value).getLocaleValue();
            }
            if (value == null || value.toString().trim().isEmpty()) {
                empty.add(field);
            }
        }
        if (empty.isEmpty()) {
            return false;
        }
        view.showTipNotification(String.format(ResManager.loadKDString("请填写“%s”。", "ControlValIfNullUtil_1", "epm-epbs-common"),
                String.join("、", empty)));
        return true;
    }
}
