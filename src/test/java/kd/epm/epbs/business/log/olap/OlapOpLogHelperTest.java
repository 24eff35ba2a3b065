/*
 * Puts trace id 4242 and a save op into the trace context and saves E1/A2 twice, at 1 and 2.5. It
 * then clears the context and saves 4 without it. OlapOpLogHelper.queryTransactionTraceInfo is
 * read two rows per page, newest first, with the next token leading to the rest.
 */
package kd.epm.epbs.business.log.olap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import kd.bos.cache.ThreadCache;
import kd.epm.epbs.business.log.trace.BaseOlapOpTarget;
import kd.epm.epbs.business.log.trace.OlapTraceServiceHelper;
import kd.epm.epbs.business.mservice.BizDataModelCUDRequest;
import kd.epm.epbs.business.mservice.helper.BizModelSaveServiceHelper;
import kd.epm.epbs.business.model.bizmodel.BizModelInitHelper;
import kd.epm.epbs.business.olap.OlapFixture;
import kd.epm.epbs.business.rules.trace.TraceLogCache;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;

/**
 * A trace context set around OLAP saves; the cell's history lists each save with its value and
 * trace id, newest first, page by page.
 */
public class OlapOpLogHelperTest {

    /**
     * Base id of the model, and M + 8 is the business model saved to.
     */
    static final long M = 9_300_000L;

    static void save(String value) {
        BizDataModelCUDRequest request = new BizDataModelCUDRequest(M, M + 8);
        request.setUnifiedRowMeta(false);
        Map<String, Object> row = new HashMap<>();
        row.put("Entity", "E1");
        row.put("Account", "A2");
        row.put("FMONEY", new BigDecimal(value));
        request.add(row);
        assertEquals(200, BizModelSaveServiceHelper.save(request).getCode());
    }

    @Test
    public void savesUnderATraceContextMakeTheCellsHistory() {
        OlapFixture.model(M);
        BizModelInitHelper.initBizModelOLAPBase(M + 8, EpbsModelCacheHelper.get(M));
        // The trace id is put under the Uniqueid key, and setTraceOpInfo adds op "save" with
        // target bill_form.
        TraceLogCache.put(OlapTraceServiceHelper.Uniqueid, "4242");
        OlapTraceServiceHelper.setTraceOpInfo(() -> "save", new BaseOlapOpTarget("bill_form"));
        save("1");
        save("2.5");
        assertEquals(Long.valueOf(4242L), OlapTraceServiceHelper.getOlapTraceId());
        assertEquals("save", OlapTraceServiceHelper.getOlapOpInfo().getOpType().getCode());
        TraceLogCache.remove(OlapTraceServiceHelper.Uniqueid);
        // Removing the id and clearing ThreadCache makes the third save run with no trace context.
        ThreadCache.clear();
        save("4");

        Map<String, String> cell = new HashMap<>();
        cell.put("Entity", "E1");
        cell.put("Account", "A2");
        // Page size 2 with a null token reads the first page.
        OlapTraceResult first = OlapOpLogHelper.queryTransactionTraceInfo(M, "CUBE" + M, cell, null, 2, null);
        assertNull(first.getError());
        List<TransactionTraceInfo> infos = first.getInfoList();
        assertEquals(2, infos.size());
        // The newest entry is the save of 4, followed by 2.5, which carries trace id 4242.
        assertEquals(0, new BigDecimal("4").compareTo(new BigDecimal(infos.get(0).getValue().toString())));
        assertEquals(Long.valueOf(4242L), infos.get(1).getTraceId());
        assertEquals(0, new BigDecimal("2.5").compareTo(new BigDecimal(infos.get(1).getValue().toString())));
        // The next token gives the last entry, the save of 1, also under 4242.
        List<TransactionTraceInfo> rest = OlapOpLogHelper.queryTransactionTraceInfo(M, "CUBE" + M, cell, null, 2, first.getNextToken()).getInfoList();
        assertEquals(1, rest.size());
        assertEquals(Long.valueOf(4242L), rest.get(0).getTraceId());
        // a cell nothing was saved to has no history
        cell.put("Entity", "E2");
        // E2/A2 has no saves, so its history is empty.
        assertEquals(0, OlapOpLogHelper.queryTransactionTraceInfo(M, "CUBE" + M, cell, null, 2, null).getInfoList().size());
    }
}
