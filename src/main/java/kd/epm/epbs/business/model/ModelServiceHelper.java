/*
 * Checks a proposed model show number: it returns the number-rule message if the format check
 * fails, or a localized duplicate message if an epbs_model row already has that shownumber, and
 * otherwise returns null.
 */
package kd.epm.epbs.business.model;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.common.util.NumberRuleUtils;

public class ModelServiceHelper {

    public static String checkShowNumber(String showNumber) {

        if (!NumberRuleUtils.checkNumber(showNumber)) {
            return NumberRuleUtils.getMessage();
        }

        QFilter q1 = new QFilter("shownumber", "=", showNumber);
        if (QueryServiceHelper.exists("epbs_model", new QFilter[]{q1})) {
            return String.format(ResManager.loadKDString("编码为“%s”的体系已存在。", "ModelServiceHelper_2", "epm-epbs-business"), showNumber);
        }

        return null;
    }

}
