/*
 * Base for model import and export actions. It passes the context's model id to the parent action,
 * sets the entity key, and keeps the context for subclasses, which cast it to their own context
 * type.
 */
package kd.epm.epbs.business.model.transfer.export;

import kd.bos.dataentity.entity.DynamicObject;
import kd.epm.epbs.business.model.action.AbstractAction;
import kd.epm.epbs.business.model.transfer.context.ModelContext;

/**
 * 导入导出action
 *
 */
public abstract class ModelTransferAction extends AbstractAction {

    private final ModelContext modelContext;

    /**
     * 原信息动态对象
     *
     * @param modelContext 模型上下文
     * @param entityKey    原信息实体Key
     */
    public ModelTransferAction(ModelContext modelContext, String entityKey) {
        // Passes an empty array where the other constructor passes business objects.
        super(null, modelContext.getModelId(), new Long[0]);
        this.modelContext = modelContext;
        setEntityKey(entityKey);

    }

    /**
     * 业务数据动态对象
     *
     * @param modelContext   模型上下文
     * @param entityKey      实体标识
     * @param dynamicObjects 业务动态对象
     */
    public ModelTransferAction(ModelContext modelContext, String entityKey, DynamicObject[] dynamicObjects) {
        super(null, modelContext.getModelId(), dynamicObjects);
        this.modelContext = modelContext;
        setEntityKey(entityKey);
    }

    public ModelContext getModelContext() {
        return modelContext;
    }

}
