/*
 * Traces are stored in the background by logDataTrace, so each test polls the log tables until the
 * expected rows appear before reading them. Reads are by data id and field, and a replaced trace
 * is checked to be gone.
 */
package kd.epm.epbs.business.datatrace;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.junit.Test;

import kd.bos.logorm.LogORM;
import kd.bos.orm.query.QFilter;
import kd.epm.epbs.business.datatrace.model.TraceInfo;
import kd.epm.epbs.business.datatrace.model.TraceInfoParam;
import kd.epm.epbs.common.enums.EventTypeEnum;

/**
 * A data trace is written in the background (a header and one entry per field and data id)
 * and read back by data id.
 */
public class DataTraceHelperTest {

    /**
     * Header id is id. famount touches ids id+1 and id+2 and fqty touches id+1, giving three field
     * and data-id entries.
     */
    static TraceInfoParam param(long id, String desc, Long oldId, String olapTraceId) {
        Map<String, Set<Long>> fields = new HashMap<>();
        fields.put("famount", new HashSet<>(Arrays.asList(id + 1, id + 2)));
        fields.put("fqty", Collections.singleton(id + 1));
        TraceInfoParam param = new TraceInfoParam(EventTypeEnum.C1, "Rule calc", fields);
        param.setId(id);
        param.setOpDesc(desc);
        param.setSourceId(9L);
        param.setOldId(oldId);
        param.setOlapTraceId(olapTraceId);
        return param;
    }

    /**
     * Polls up to 50 times at 50 ms (about 2.5 s), matching entry tables on logid and headers on
     * id. It stops once enough rows are seen and returns the last count for the caller to compare.
     */
    static int await(String entity, long id, int rows) throws InterruptedException {
        int n = 0;
        for (int i = 0; i < 50 && n < rows; i++) {
            Thread.sleep(50);
            n = LogORM.create().count(entity, new QFilter[]{new QFilter(entity.endsWith("entry") ? "logid" : "id", "=", id)});
        }
        return n;
    }

    @Test
    public void aTraceIsWrittenAndReadBackByDataId() throws InterruptedException {
        DataTraceHelper.logDataTrace(Collections.singletonList(param(88_000L, "by rule R1", null, "77")));
        assertEquals(3, await("emr_datatrace_entry", 88_000L, 3));

        Map<Long, TraceInfo> infos = DataTraceHelper.batchQueryTraceInfo(Collections.singletonMap(88_002L, "0"));
        TraceInfo info = infos.get(88_002L);
        assertEquals("Rule calc", info.getOpName());
        // The description is stored and returned as a JSON-quoted string.
        assertEquals("\"by rule R1\"", info.getTraceDesc());
        assertEquals(EventTypeEnum.C1, info.getEventType());
        assertEquals(9L, info.getObjectId());
        assertEquals("Rule calc", DataTraceHelper.getRelationTraceInfo(88_001L, "0", "fqty").getOpName());
        // 88_002 appears only under famount, so asking for fqty finds no trace.
        assertNull(DataTraceHelper.getRelationTraceInfo(88_002L, "0", "fqty"));
    }

    @Test
    public void aNewTraceReplacingAnOldOneKeepsItsOlapTraceIdAndDropsIt() throws InterruptedException {
        DataTraceHelper.logDataTrace(Collections.singletonList(param(89_000L, "first", null, "55")));
        assertEquals(1, await("emr_datatrace", 89_000L, 1));
        // Naming 89_000 as the old id deletes that header and carries its olap trace id 55 to the
        // new one, whose own is null.
        DataTraceHelper.logDataTrace(Collections.singletonList(param(89_100L, "second", 89_000L, null)));
        assertEquals(1, await("emr_datatrace", 89_100L, 1));
        assertEquals(0, LogORM.create().count("emr_datatrace", new QFilter[]{new QFilter("id", "=", 89_000L)}));
        assertEquals("55", LogORM.create().query("emr_datatrace", "olaptraceid", new QFilter[]{new QFilter("id", "=", 89_100L)}, 1, 0)
                .get(0).getString("olaptraceid"));
    }
}
