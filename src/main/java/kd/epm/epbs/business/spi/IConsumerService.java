package kd.epm.epbs.business.spi;

import kd.epm.epbs.common.bean.IContext;
import kd.epm.epbs.common.page.annotation.KdInteractMethod;
import kd.epm.epbs.common.util.EpbsOperationResult;

/**
 * The receiving side of plug-in messaging: a form plug-in that answers messages other pages send.
 */
public interface IConsumerService<T, K> {

    @KdInteractMethod
    EpbsOperationResult<K> receiveMessage(IContext<T> context);
}
