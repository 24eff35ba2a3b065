/*
 * Filter that keeps only the rows assigned to one partition. Each row's partition number is
 * computed by the inherited partition helper from the parameter fields and compared with the
 * configured index.
 */
package kd.epm.epbs.business.dataengine.computing.funcs.filter;

import kd.bos.algo.RowMeta;
import kd.bos.algox.RowX;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;

public class PartitionFilterFunction extends AbsFilterFunction {

    private final RowMeta rowMeta;

    public PartitionFilterFunction(RowMeta rowMeta, FilterExpress express, String jobName) {
        super(express, jobName);
        this.rowMeta = rowMeta;

        // A partition count below 1 defaults to 8, and the index must then be below the count,
        // e.g. 8 partitions allow indexes 0 to 7.
        if (this.express.getPartitions() < 1) {
            this.express.setPartitions(8);//分区数
        }

        if (this.express.getIndex() >= this.express.getPartitions()) {
            throw new KDBizException(String.format(
                    ResManager.loadKDString("指定的分区编号%1$s必须小于总分区数%2$s。",
                            "PartitionFilterFunction_1",
                            "epm-epml-business", new Object[0]),
                    this.express.getIndex(),
                    this.express.getPartitions()));
        }
    }

    @Override
    public boolean process(RowX rowX) {

        // With null parameters every row counts as partition 0, so only the filter with index 0
        // keeps rows.
        if (express.getParams() == null) {
            return express.getIndex() == 0;
        }

        int index = this.partition(rowX, getMapEnv(), rowMeta, express.getParams(), express.getPartitions());

        return index == express.getIndex();
    }
}
