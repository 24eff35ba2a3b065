/*
 * Specialises the action for dimension members: the ids are member ids, and the constructor takes
 * the entity key from the member tree model of the dimension's type in the cached model, so
 * doAction loads from that entity. Validation rejects an empty selection with a localized error.
 */
package kd.epm.epbs.business.model.action;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.epbs.common.model.bean.DimTypeBean;
import kd.epm.epbs.common.model.cache.EpbsMemberCache;
import kd.epm.epbs.common.model.cache.EpbsMemberCacheHelper;

/**
 *  执行业务操作行为
 *
 *  pkid是成员id
 */
public abstract class AbstractMemberAction extends AbstractAction {
    protected static final Log log = LogFactory.getLog(AbstractMemberAction.class);

    private final long dimensionId;
    private final long viewId;
    private EpbsMemberCache memberCache;


    public long getDimensionId() {
        return dimensionId;
    }

    public long getViewId() {
        return viewId;
    }

    public AbstractMemberAction(IFormView view, long modelId, long dimensionId, long viewId, Long[] memberIds) {
        super(view, modelId, memberIds);
        this.dimensionId = dimensionId;
        // Both fields are assigned before getDimType runs, because it looks up the dimension type
        // by dimensionId through the model cache.
        this.viewId = viewId;
        // entityKey为成员树模型
        this.setEntityKey(this.getDimType().getMemberTreemodel());
    }

    public EpbsMemberCache getMemberCache() {
        if (memberCache == null) {
            //当前线程有效
            memberCache = EpbsMemberCacheHelper.getCacheClearThreadOnlyForBuildModel(getModelId(), dimensionId);
        }
        return memberCache;
    }

    public DimTypeBean getDimType() {
        return this.getModelCache().getDimTypeByDimensionId(dimensionId);
    }

    @Override
    protected void beforeAction() {
        DynamicObject[] dynamicObjects = getDynamicObjects();
        // The exception is caught by doAction, which returns a failed exception result carrying
        // this message.
        if (dynamicObjects==null || dynamicObjects.length==0) {
            throw new KDBizException(ResManager.loadKDString("请选择成员。", "AbstractMemberAction_1", "epm-epbs-formplugin"));
        }
    }
}
