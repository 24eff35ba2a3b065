package kd.epm.epbs.common.configuration.register;

import java.util.Map;

import kd.epm.epbs.common.bean.PermItemBean;
import kd.epm.epbs.common.configuration.annotation.ConfigRegister;
import kd.epm.epbs.common.configuration.enums.AppConfigPropEnum;
import kd.epm.epbs.common.configuration.enums.IAppConfigProp;
import kd.epm.epbs.common.configuration.factory.PermItemFactory;

/**
 * The function permission items an app registers, grouped by form: form id to (item id to item).
 * They are read from the resource the app's permitem.file.path names, by PermItemFactory, so
 * queryPermItems and the role upgrade see the same items; an app that sets none has no items.
 */
@ConfigRegister(AppConfigPropEnum.PERMITEM_FILE_PATH)
public class PermItemListRegister extends IPropRegister<Map<String, Map<String, PermItemBean>>> {

    @Override
    protected Map<String, Map<String, PermItemBean>> register(String appnum, IAppConfigProp prop, String params) {
        return PermItemFactory.genPermItems(params);
    }
}
