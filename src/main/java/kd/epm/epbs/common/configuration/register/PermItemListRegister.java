package kd.epm.epbs.common.configuration.register;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.epm.epbs.common.bean.PermItemBean;
import kd.epm.epbs.common.configuration.annotation.ConfigRegister;
import kd.epm.epbs.common.configuration.enums.AppConfigPropEnum;
import kd.epm.epbs.common.configuration.enums.IAppConfigProp;

/**
 * The function permission items an app registers, grouped by form: form id to (item id to item).
 * The property reads "form1:item1,item2;form2:item3"; an app that sets none has no items.
 */
@ConfigRegister(AppConfigPropEnum.PERM_ITEM_LIST)
public class PermItemListRegister extends IPropRegister<Map<String, Map<String, PermItemBean>>> {

    @Override
    protected Map<String, Map<String, PermItemBean>> register(String appnum, IAppConfigProp prop, String params) {
        Map<String, Map<String, PermItemBean>> result = new LinkedHashMap<>(16);
        if (params == null || params.trim().isEmpty()) {
            return result;
        }
        for (String formItems : params.split(";")) {
            String[] split = formItems.split(":", 2);
            String formId = split[0].trim();
            if (formId.isEmpty() || split.length < 2) {
                continue;
            }
            Map<String, PermItemBean> items = result.computeIfAbsent(formId, k -> new HashMap<>(8));
            for (String itemId : split[1].split(",")) {
                if (!itemId.trim().isEmpty()) {
                    items.put(itemId.trim(), new PermItemBean(formId, itemId.trim()));
                }
            }
        }
        return result;
    }
}
