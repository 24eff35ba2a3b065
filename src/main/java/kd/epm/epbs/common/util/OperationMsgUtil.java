/*
 * Formats the localized save-success message, putting the saved record's number in place of its
 * placeholder.
 */
package kd.epm.epbs.common.util;

import kd.bos.dataentity.resource.ResManager;

/**
 * Texts of operation messages.
 */
public class OperationMsgUtil {

    public static String getSaveSucTipWithNumber(String number) {
        return String.format(ResManager.loadKDString("编码为%s的数据保存成功。", "OperationMsgUtil_0", "epm-epbs-common"), number);
    }
}
