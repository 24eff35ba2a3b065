/*
 * Puts an entry into DimMemberSyncCacheUtil.MEMBER_CACHE, runs CommonDayExecuteTask with the
 * current request context and an empty map, and expects the cache to be empty afterwards.
 */
package kd.epm.epbs.common.util;

import static org.junit.Assert.assertTrue;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;

import org.junit.Test;

import kd.bos.context.RequestContext;
import kd.epm.epbs.business.task.CommonDayExecuteTask;

public class CommonDayExecuteTaskTest {

    @Test
    public void dailyTaskClearsTheMemberSyncCache() {
        DimMemberSyncCacheUtil.MEMBER_CACHE.put("1|2", new HashSet<>(Collections.singleton(3L)));
        new CommonDayExecuteTask().execute(RequestContext.get(), new HashMap<>());
        assertTrue(DimMemberSyncCacheUtil.MEMBER_CACHE.isEmpty());
    }
}
