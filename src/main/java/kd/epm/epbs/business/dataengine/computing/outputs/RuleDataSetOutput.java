/*
 * Collects every row written during a computation and saves them in one upsert when the output
 * closes. open creates the buffer, write appends each row array to it, and close builds a
 * BizDataModelCUDRequest for the model and business model, adds each row with this output's row
 * metadata and sends it through BizModelSaveServiceHelper.
 */
package kd.epm.epbs.business.dataengine.computing.outputs;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.CustomizedOutput;
import kd.bos.algo.RowMeta;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.epbs.business.mservice.BizDataModelCUDRequest;
import kd.epm.epbs.business.mservice.BizDataModelCUDResponse;
import kd.epm.epbs.business.mservice.helper.BizModelSaveServiceHelper;
import kd.epm.epbs.common.util.CollectionUtils;

/**
 * @Description 计算规则输出
 */
public class RuleDataSetOutput implements CustomizedOutput {

    public static final Log LOG = LogFactory.getLog(RuleDataSetOutput.class);

    private static final long serialVersionUID = 7825211091985852617L;
    /**
     * 属性模型
     */
    private final long modelId;

    private final long bizModelId;

    /**
     * 输出的rowMeta
     */
    private final RowMeta rowMeta;
    /**
     * 输出的行
     */
    private List<Object[]> rows;

    public RuleDataSetOutput(long modelId, long bizModelId, RowMeta rowMeta) {
        this.modelId = modelId;
        this.bizModelId = bizModelId;
        this.rowMeta = rowMeta;
    }

    /**
     * 方法在计算开始前执行
     */
    @Override
    public void open() {
        // Must run before write, which appends to this list.
        rows = new ArrayList<>();
    }

    /**
     * 方法在写入每一行时执行
     */
    @Override
    public void write(Object[] objects) {
        rows.add(objects);
    }

    /**
     * 结束时保存所有输出的行
     */
    @Override
    public void close() {
        BizDataModelCUDRequest bizDataModelCUDRequest = new BizDataModelCUDRequest(modelId, bizModelId);
        // With no rows buffered, no save request is sent.
        if (CollectionUtils.isNotEmpty(rows)) {
            rows.forEach(row -> bizDataModelCUDRequest.add(getRowMeta(), row));

            BizDataModelCUDResponse upsert = BizModelSaveServiceHelper.upsert(bizDataModelCUDRequest);
            // A failed upsert is logged and rethrown as KDBizException with the service message,
            // so the computation sees the save error.
            if (!upsert.isSuccess()) {
                LOG.error("执行保存失败：" + upsert.getMessage());
                throw new KDBizException(upsert.getMessage());
            }
        }

    }

    @Override
    public RowMeta getRowMeta() {
        return this.rowMeta;
    }

    /**
     * 是否使用单线程计算
     */
    @Override
    public boolean isSingleParallel() {
        return false;
    }
}
