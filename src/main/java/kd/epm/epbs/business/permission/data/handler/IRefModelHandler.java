package kd.epm.epbs.business.permission.data.handler;

import kd.bos.orm.query.QFilter;
import kd.epm.epbs.business.permission.data.context.IPermContext;
import kd.epm.epbs.common.cache.permset.bean.RefModelPermValItem;

/**
 * In AbstractRefModelHanler, getQFilter returns a match-nothing filter until qf is assigned, and
 * hasQfPermConfig reports whether it was.
 */
public interface IRefModelHandler<R> {

    /**
     * 初始化.
     *
     * @param _ctx
     * @param refModelId
     */
    void init(IPermContext _ctx, Long refModelId);

    /**
     * 处理器核心实现.
     *
     * @param limitValItem
     */
    void handle(RefModelPermValItem limitValItem);

    /**
     * 过滤条件.
     *
     * @return
     */
    QFilter getQFilter();

    /**
     * 隐藏字段.
     *
     * @return
     */
    R getHiddenFields();

    /**
     * 过滤条件不为空.
     *
     * @return
     */
    boolean hasQfPermConfig();
}
