/*
 * Business permission context for a catalog tree together with a bill list. Only the constructor
 * that takes the catalog and list form ids installs a handler by itself. With the other
 * constructors, setDefaultHandler or setHandler must be called before the handler is used.
 */
package kd.epm.epbs.business.permission.data.context;

import kd.epm.epbs.common.enums.DataPermTypeEnum;

public class BizTreeListPermContext extends BizPermContext {

    public BizTreeListPermContext(Long modelId, String bizNum, DataPermTypeEnum dataPermType) {
        super(modelId, bizNum, dataPermType);
    }

    public BizTreeListPermContext(Long modelId, String bizNum, String cataFormId, String listFormId, DataPermTypeEnum dataPermType) {
        super(modelId, bizNum, dataPermType);
        this.setDefaultHandler(cataFormId, listFormId);
    }

    public BizTreeListPermContext(Long modelId, Long bizModelId, String bizNum, DataPermTypeEnum dataPermType) {
        super(modelId, bizModelId, bizNum, dataPermType);
    }

    public void setDefaultHandler(String cataLogFormId, String listFormId) {
        // Replaces any handler already set, and setHandler binds the new one back to this context.
        setHandler(new BizCataLogBillListPermHandler<>(cataLogFormId, listFormId));
    }
}
