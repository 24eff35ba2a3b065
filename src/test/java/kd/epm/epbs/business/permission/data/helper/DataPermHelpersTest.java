/*
 * Checks two helpers against rows written straight to the tables: the member-manager helper, which
 * filters and checks members against a manager grant, and the data-permission cache helper.
 * ThreadCache is cleared before each test so each one starts like a new request. The second test
 * shows that a direct table change stays invisible, even after the thread cache is cleared, until
 * invalidateDataPermCache is called for m + 5.
 */
package kd.epm.epbs.business.permission.data.helper;

import static kd.epm.epbs.business.permission.PermFixture.grant;
import static kd.epm.epbs.business.permission.PermFixture.model;
import static kd.epm.epbs.business.permission.PermFixture.sql;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

import org.junit.Before;
import org.junit.Test;

import kd.bos.cache.ThreadCache;
import kd.bos.exception.KDBizException;
import kd.epm.epbs.business.permission.data.context.BizPermContext;
import kd.epm.epbs.business.permission.data.service.DimPermService;
import kd.epm.epbs.common.enums.DataPermTypeEnum;

public class DataPermHelpersTest {

    @Before
    public void newRequest() {
        ThreadCache.clear();
    }

    @Test
    public void managedMembersIncludeDescendantsAndOthersAreRefused() {
        long m = 785000L;
        model(m);
        // The assertions expect this grant on m + 11 to cover m + 12 as well, and to leave m + 13
        // unmanaged.
        grant(m, m + 22, 5, m + 11, 10);
        assertEquals(new HashSet<>(Arrays.asList(m + 11, m + 12)),
                new HashSet<>(DimMemManagerPermHelper.getIds(m, m + 1, Arrays.asList(m + 11, m + 12, m + 13))));
        // Returns normally for a managed member; a refusal surfaces as KDBizException.
        DimMemManagerPermHelper.check(m, m + 1, m + 12);
        try {
            DimMemManagerPermHelper.check(m, m + 1, m + 13);
        } catch (KDBizException e) {
            // The message names the refused member by its code, E2, which is how the fixture
            // numbers m + 13.
            assertEquals("成员编码“E2”无管理权，无法进行操作。", e.getMessage());
            return;
        }
        // Reached only if check accepted m + 13 without throwing.
        throw new AssertionError("unmanaged member accepted");
    }

    @Test
    public void cachedGrantsHoldUntilTheRoleVersionIsRaised() {
        long m = 785100L;
        model(m);
        grant(m, m + 20, 1, m + 13, 10);
        BizPermContext ctx = new BizPermContext(m, "Entity", DataPermTypeEnum.WRITE);
        assertEquals(Collections.singleton(m + 13), new HashSet<>(DimPermService.INSTANCE.getAllMembIds(ctx, "Entity")));
        // The cached entry for user 1, role key m + 5, model m and group m + 20 is JSON that must
        // mention the write permission.
        assertTrue(DataPermCacheHelper.getQueryLocalCacheData(1L, m + 5, m, Collections.singleton(m + 20)).contains("\"write\""));

        // Moves the stored grant from m + 13 to m + 14 in the table itself, bypassing every
        // service and cache.
        sql("update t_epbs_dataperm_assign_entryentity set fmemberid = ? where fmemberid = ?", m + 14, m + 13);
        ThreadCache.clear();
        // Still m + 13: clearing the thread cache is not enough, so the answer comes from a
        // longer-lived cache.
        assertEquals(Collections.singleton(m + 13),
                new HashSet<>(DimPermService.INSTANCE.getAllMembIds(new BizPermContext(m, "Entity", DataPermTypeEnum.WRITE), "Entity")));
        // Invalidating for m + 5 makes the next read go back to the table, so m + 14 appears.
        DataPermCacheHelper.invalidateDataPermCache(m + 5);
        ThreadCache.clear();
        assertEquals(Collections.singleton(m + 14),
                new HashSet<>(DimPermService.INSTANCE.getAllMembIds(new BizPermContext(m, "Entity", DataPermTypeEnum.WRITE), "Entity")));
        // The cast to String[] selects the array parameter and passes null for it; after this the
        // entry below reads as null.
        DataPermCacheHelper.clearLocalCache((String[]) null);
        // The key is model and group joined by a colon; for m = 785100 the expected text is
        // {"785100:785120":null}.
        assertEquals("{\"" + m + ":" + (m + 20) + "\":null}", DataPermCacheHelper.getQueryLocalCacheData(1L, m + 5, m, Collections.singleton(m + 20)));
    }
}
