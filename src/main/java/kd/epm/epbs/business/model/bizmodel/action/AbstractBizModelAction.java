/*
 * A base action for saving one business model along with its dimension list. The constructor wraps
 * the single model object into the one-element array the parent action works with, and keeps the
 * dimension array beside it. beforeAction stops the action with a localized KDBizException unless
 * getDynamicObjects holds exactly one entry and at least one dimension is present.
 */
package kd.epm.epbs.business.model.bizmodel.action;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.epm.epbs.business.model.action.AbstractAction;

import org.jetbrains.annotations.NotNull;

public abstract class AbstractBizModelAction extends AbstractAction {
    private final DynamicObject[] dimList;

    public AbstractBizModelAction(IFormView view, long modelId, @NotNull DynamicObject dynamicObject, DynamicObject[] dimList) {
        super(view, modelId, new DynamicObject[]{dynamicObject});
        this.dimList = dimList;
    }

    protected DynamicObject[] getDimList() {
        return this.dimList;
    }

    /**
     * Reads "id" from index 0, the object that the constructor wrapped into the parent's array.
     */
    public Long getBizModelId() {
        DynamicObject dynamicObject = getDynamicObjects()[0];
        return dynamicObject.getLong("id");
    }

    @Override
    protected void beforeAction() {
        DynamicObject[] dynamicObjects = getDynamicObjects();
        if (dynamicObjects.length != 1) {
            throw new KDBizException(ResManager.loadKDString("一次仅支持单个模型保存。", "AbstractBizModelAction_1", "epm-epbs-business"));
        }
        // A null array and a zero-length array both fail here; the constructor stores the caller's
        // array reference without checking it.
        if (this.dimList == null || this.dimList.length == 0) {
            throw new KDBizException(ResManager.loadKDString("维度不允许为空。", "AbstractBizModelAction_2", "epm-epbs-business"));
        }
    }
}
