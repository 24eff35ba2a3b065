// Stand-in for the platform's operation service: runs an entity's save or delete operation
// through the ORM on the one H2 database and reports the keys done. Operation variables are kept
// on the option only; other operations fail with a message.
package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.List;

import host.db.Metadata;
import host.db.Orm;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;

public class OperationServiceHelper {
    public static OperationResult executeOperate(String operationKey, String entityNumber, DynamicObject[] dataEntities,
            OperateOption option) {
        if ("delete".equals(operationKey)) {
            List<Object> pks = new ArrayList<>(dataEntities.length);
            for (DynamicObject o : dataEntities) {
                pks.add(o.getPkValue());
            }
            return executeOperate(operationKey, entityNumber, pks.toArray(), option);
        }
        OperationResult result = new OperationResult();
        if (!"save".equals(operationKey)) {
            result.setMessage(String.format("Operation %s of %s is not supported.", operationKey, entityNumber));
            return result;
        }
        Orm.save(dataEntities);
        for (DynamicObject o : dataEntities) {
            result.getSuccessPkIds().add(o.getPkValue());
        }
        result.setBillCount(dataEntities.length);
        result.setSuccess(true);
        return result;
    }

    public static OperationResult executeOperate(String operationKey, String entityNumber, Object[] pks, OperateOption option) {
        OperationResult result = new OperationResult();
        if (!"delete".equals(operationKey)) {
            result.setMessage(String.format("Operation %s of %s by keys is not supported.", operationKey, entityNumber));
            return result;
        }
        List<Object> ids = new ArrayList<>(pks.length);
        for (Object pk : pks) {
            ids.add(pk);
        }
        Orm.delete(Metadata.get(entityNumber), ids);
        result.getSuccessPkIds().addAll(ids);
        result.setBillCount(pks.length);
        result.setSuccess(true);
        return result;
    }
}
