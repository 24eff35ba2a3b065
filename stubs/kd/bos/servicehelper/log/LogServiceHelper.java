// Stand-in for the platform's operation-log service: records go into bos_log_operation.
package kd.bos.servicehelper.log;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.log.api.AppLogInfo;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class LogServiceHelper {
    public static void addLog(AppLogInfo info) {
        DynamicObject log = BusinessDataServiceHelper.newDynamicObject("bos_log_operation");
        log.set("user", info.getUserID());
        log.set("optime", info.getOpTime());
        log.set("clientip", info.getClientIP());
        log.set("bizapp", info.getBizAppID());
        log.set("bizobj", info.getBizObjID());
        log.set("opname", info.getOpName());
        log.set("opdescription", info.getOpDescription());
        log.set("org", info.getOrgID());
        SaveServiceHelper.save(new DynamicObject[]{log});
    }
}
