// Stand-in for the platform's operation service: runs an entity's save or delete operation
// through the ORM on the one H2 database and reports the keys done. A view's save (an *_struct_view
// entity, not a group) also leaves the view's level-1 root in its dimension's member tree (the
// dimension type's member tree entity), which the module's code then reads: a preset added member
// (source type 1, reference type 0, enabled) with the dimension's number and name, long number its
// number, parent 0, and a base member of the same number. Operation variables are kept on the option only; other operations fail with a message.
package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.List;

import host.db.Metadata;
import host.db.Orm;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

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
            if (entityNumber.endsWith("_struct_view") && !o.getBoolean("isgroup")) {
                saveRoot(o);
            }
            result.getSuccessPkIds().add(o.getPkValue());
        }
        result.setBillCount(dataEntities.length);
        result.setSuccess(true);
        return result;
    }

    private static void saveRoot(DynamicObject view) {
        DynamicObject dimension = view.getDynamicObject("dimension");
        DynamicObject type = dimension.getDynamicObject("dtypeid");
        String tree = type.getString("membertreemodel");
        if (QueryServiceHelper.exists(tree, new QFilter("view", "=", view.getPkValue()).and("level", "=", 1).toArray())) {
            return;
        }
        DynamicObject member = BusinessDataServiceHelper.newDynamicObject(type.getString("basemembermodel"));
        DynamicObject root = BusinessDataServiceHelper.newDynamicObject(tree);
        for (DynamicObject o : new DynamicObject[]{member, root}) {
            o.set("number", dimension.getString("number"));
            o.set("name", dimension.get("name"));
            o.set("model", view.get("model"));
            o.set("dimension", dimension);
            o.set("sourcetype", "1");
        }
        Orm.save(new DynamicObject[]{member});
        root.set("member", member);
        root.set("longnumber", dimension.getString("number"));
        root.set("level", 1);
        root.set("view", view);
        root.set("viewgp", view.get("parent"));
        root.set("reftype", "0");
        root.set("enable", "1");
        Orm.save(new DynamicObject[]{root});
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
