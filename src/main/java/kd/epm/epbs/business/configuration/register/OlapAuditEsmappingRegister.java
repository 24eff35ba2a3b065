package kd.epm.epbs.business.configuration.register;

import java.util.HashMap;
import java.util.Map;

import kd.epm.epbs.common.configuration.annotation.ConfigRegister;
import kd.epm.epbs.common.configuration.enums.AppConfigPropEnum;
import kd.epm.epbs.common.configuration.enums.IAppConfigProp;
import kd.epm.epbs.common.configuration.factory.ConfigurationContext;
import kd.epm.epbs.common.configuration.register.IPropRegister;
import kd.epm.epbs.common.enums.AppTypeEnum;
import kd.epm.epbs.common.util.StringUtils;

/**
 * The app's search mappings of the OLAP audit indexes, keyed by the property keys
 * OLAP_AUDIT_ESMAPPING_SUMMARY and OLAP_AUDIT_ESMAPPING_DATA. An app that sets a mapping of its own
 * uses it; otherwise the one of epbs applies.
 */
@ConfigRegister(AppConfigPropEnum.OLAP_AUDIT_ESMAPPING_SUMMARY)
public class OlapAuditEsmappingRegister extends IPropRegister<Map<String, String>> {

    @Override
    protected Map<String, String> register(String appnum, IAppConfigProp prop, String params) {
        Map<String, String> result = new HashMap<>(2);
        result.put(AppConfigPropEnum.OLAP_AUDIT_ESMAPPING_SUMMARY.getKey(),
                StringUtils.isNotEmpty(params) ? params : loadEpbsProp(AppConfigPropEnum.OLAP_AUDIT_ESMAPPING_SUMMARY));
        String data = ConfigurationContext.INSTANCE.loadProp(appnum, AppConfigPropEnum.OLAP_AUDIT_ESMAPPING_DATA);
        result.put(AppConfigPropEnum.OLAP_AUDIT_ESMAPPING_DATA.getKey(),
                StringUtils.isNotEmpty(data) ? data : loadEpbsProp(AppConfigPropEnum.OLAP_AUDIT_ESMAPPING_DATA));
        return result;
    }

    private static String loadEpbsProp(AppConfigPropEnum prop) {
        return ConfigurationContext.INSTANCE.loadProp(AppTypeEnum.EPBS.getAppNum(), prop);
    }
}
