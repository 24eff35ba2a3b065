/*
 * Chooses the save service for a business model. MDDX models get MddxModelRuleSaveDataService,
 * other multi-models get MdModelRuleSaveDataService, and all remaining models get the
 * relation-model service.
 */
package kd.epm.epbs.business.rules.support;

import kd.epm.epbs.business.rules.core.ComputingContext;
import kd.epm.epbs.common.model.bean.BizModelBean;

public class RuleSaveDataServiceFactory {
    private RuleSaveDataServiceFactory() {
    }

    /**
     * 获取保存数据服务
     *
     * @param ctx 运行时上下文
     */
    public static RuleSaveDataService getRuleSaveDataService(ComputingContext ctx) {
        // isMddx is tested before isMultiModel, so a model reporting both gets the MDDX service.
        if (ctx.getBizModelBean()
                .isMddx()) {
            return new MddxModelRuleSaveDataService(ctx);
        } else if (ctx.getBizModelBean()
                .isMultiModel()) {
            return new MdModelRuleSaveDataService(ctx);
        }
        return new RelationModelRuleSaveDataService(ctx);
    }

    /**
     * 获取保存数据服务
     *
     * @param ctx          运行时上下文
     * @param bizModelBean 业务模型
     */
    public static RuleSaveDataService getRuleSaveDataService(ComputingContext ctx, BizModelBean bizModelBean) {
        // Same choice as the overload above, but made on the given bean rather than the one held
        // by the context, and that bean is handed to the service.
        if (bizModelBean.isMddx()) {
            return new MddxModelRuleSaveDataService(ctx, bizModelBean);
        } else if (bizModelBean.isMultiModel()) {
            return new MdModelRuleSaveDataService(ctx, bizModelBean);
        }

        return new RelationModelRuleSaveDataService(ctx, bizModelBean);
    }
}
