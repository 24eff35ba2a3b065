/*
 * Streams rows from a remote query session held by the epm/epdm MDDQueryService. Each next on the
 * iterator asks the service for one batch for the session, passing batchSize, and returns the
 * batch as one Base64 Kryo string in a one-element array. The service's own hasNext flag decides
 * when to stop, unless totalPage is positive, in which case the page count decides. close tells
 * the service to release the session. Paging state sits on the outer object and is shared by every
 * iterator.
 */
package kd.epm.epbs.business.dataengine.computing.inputs;

import java.io.Serializable;
import java.util.Iterator;

import kd.bos.algo.CustomizedInput;
import kd.bos.algo.RowMeta;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.epm.epbs.business.dataengine.computing.KryoUtil;
import kd.epm.epbs.business.mservice.EPDMDataResponse;
import kd.epm.epbs.business.mservice.MDDStreamData;

public class MDDStreamInput implements CustomizedInput {

    private final static Log log = LogFactory.getLog(MDDStreamInput.class);
    private final String cloudId = "epm";
    private final String appId = "epdm";
    private final String service = "MDDQueryService";
    private final Long session;
    //总页数
    private final int totalPage;
    //当前页码
    private int currPage = 1;
    private final int batchSize;
    private final RowMeta rowMeta;
    private boolean hasNext = true;

    public MDDStreamInput(Long session, int totalPage, int batchSize, RowMeta rowMeta) {

        this.totalPage = totalPage;
        this.rowMeta = rowMeta;
        this.session = session;
        // A batchSize of zero or less falls back to 2000.
        if (batchSize > 0) this.batchSize = batchSize;
        else this.batchSize = 2000;


    }

    @Override
    public Iterator<Object[]> createIterator() {

        return new MDDStreamIterator();
    }

    public class MDDStreamIterator implements Iterator<Object[]>, Serializable {
        private static final long serialVersionUID = 12135476923312312L;

        @Override
        public boolean hasNext() {
            return hasNext;
        }

        @Override
        public Object[] next() {
            Object[] objects = new Object[1];
            try {
                EPDMDataResponse<MDDStreamData> response
                        = (EPDMDataResponse<MDDStreamData>) DispatchServiceHelper.invokeBizService(
                                cloudId, appId, service, "queryStream",
                                new Object[]{session, batchSize});
                // A non-200 reply or missing data ends the stream and returns an empty array, not
                // the one-element array of a normal page.
                if (response.getCode() != 200 || null == response.getData()) {
                    hasNext = false;
                    return new Object[0];
                }

                hasNext = response.getData().hasNext();

                objects[0] = KryoUtil.serializeAndBase64(response.getData());
                // Example: with totalPage 2, the first page leaves hasNext true and the second
                // sets it false, whatever the service reported.
                if (totalPage > 0) {
                    hasNext = currPage < totalPage;
                    currPage++;
                }
            } catch (Exception e) {
                // On failure, the stream ends and the error is passed to the caller.
                hasNext = false;
                log.error(e.getMessage(), e);
                throw new RuntimeException(e.getMessage(), e);
            }
            return objects;
        }
    }


    @Override
    public void close() {
        // Errors while closing are only logged, so close never throws.
        try {
            DispatchServiceHelper.invokeBizService(cloudId, appId, service, "close",
                    new Object[]{session});
        } catch (Exception e) {
            log.error(e.getMessage(), e);
        }
    }

    @Override
    public RowMeta getRowMeta() {
        return rowMeta;
    }
}
