package kd.epm.epbs.business.permission.data.context;

import kd.epm.epbs.common.enums.DataPermTypeEnum;

/**
 * The data permission context of the dimension members of a model, with the default handler.
 */
public class EpbsPermContext extends PermContext<Object> {

    private static final long serialVersionUID = 1L;

    public EpbsPermContext(Long modelId, DataPermTypeEnum dataPermType) {
        super(modelId, dataPermType);
    }
}
