/*
 * Streams rows from a multidimensional query service as one input of a processing graph.
 * buildRowMeta fixes the schema to a single string column, MDD_ROW. buildAlgoInput calls the
 * epm/epdm MDDQueryService "connect" with the catalog, model id and query config, then wraps the
 * returned session in an MDDStreamInput. buildRowMeta must run first, because buildAlgoInput
 * passes the stored rowMeta along.
 */
package kd.epm.epbs.business.dataengine.schedule.dag;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Input;
import kd.bos.algo.RowMeta;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.epm.epbs.business.dataengine.computing.inputs.MDDStreamInput;
import kd.epm.epbs.business.mservice.bean.MDDQueryParam;

public class MDDStreamInputNode extends InputNode {

    private String cubeCatalog;

    private MDDQueryParam cfg;

    private Long modelId;

    /**
     * Passed unchanged to the stream input; it stays 0 unless set.
     */
    private int totalPage = 0;


    @Override
    public Input buildAlgoInput() {
        // The batch size defaults to 10000 and takes the config value only when it is positive:
        // 500 gives 500, while 0 or -5 gives 10000.
        int batchSize = 10000;

        if (cfg.getBatchSize() > 0) {
            batchSize = cfg.getBatchSize();
        }

        if (batchSize < 1) {
            batchSize = 10000;
        }

        // The service result is cast to Long and used as the session handle for paging the stream.
        Long session = (Long) DispatchServiceHelper.invokeBizService("epm", "epdm", "MDDQueryService", "connect", new Object[]{cubeCatalog, modelId, cfg});
        return new MDDStreamInput(session, totalPage, batchSize, rowMeta);
    }

    /**
     * Every row is carried as one string field named MDD_ROW; the assigned rowMeta is what
     * buildAlgoInput later uses.
     */
    public RowMeta buildRowMeta() {
        Field[] fields = new Field[1];
        fields[0] = new Field("MDD_ROW", DataType.StringType);
        rowMeta = new RowMeta(fields);

        return rowMeta;
    }



    public String getCubeCatalog() {
        return cubeCatalog;
    }

    public void setCubeCatalog(String cubeCatalog) {
        this.cubeCatalog = cubeCatalog;
    }

    public MDDQueryParam getCfg() {
        return cfg;
    }

    public void setCfg(MDDQueryParam cfg) {
        this.cfg = cfg;
    }

    public Long getModelId() {
        return modelId;
    }

    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }

    public int getTotalPage() {
        return totalPage;
    }

    public void setTotalPage(int totalPage) {
        this.totalPage = totalPage;
    }
}
