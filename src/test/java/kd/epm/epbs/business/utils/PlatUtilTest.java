/*
 * Covers platform helpers. DispatchUtils.getAppRoute sends emr to the calc app id only while the
 * epbs.deployed.apps property names that id. PlatUtil.executeWithTX rolls back its insert when the
 * work throws, while executeWithTXNew commits. tryDLock with false skips a nested attempt on the
 * same key; with true the nested attempt runs.
 */
package kd.epm.epbs.business.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class PlatUtilTest {

    @Test
    public void emrRouteGoesToTheCalcNodeOnlyWhenDeployed() {
        assertEquals("emr", DispatchUtils.getAppRoute("emr"));
        // Cleared in finally so the property does not change the route seen by other tests.
        System.setProperty("epbs.deployed.apps", DispatchUtils.EMR_CALC_APPID);
        try {
            assertEquals(DispatchUtils.EMR_CALC_APPID, DispatchUtils.getAppRoute("emr"));
        } finally {
            System.clearProperty("epbs.deployed.apps");
        }
    }

    @Test
    public void failedWorkInATransactionIsRolledBack() {
        try {
            // Row 440001 is inserted, then the exception aborts the transaction, so the query
            // afterwards finds no txapp row.
            PlatUtil.executeWithTX(tx -> {
                DB.execute(DBRoute.basedata, "insert into t_bos_appinfo(fid, fnumber) values (?, ?)", new Object[]{440001L, "txapp"});
                throw new IllegalStateException("fail");
            });
        } catch (IllegalStateException expected) {
            // rolled back
        }
        assertTrue(QueryServiceHelper.query("bos_appinfo", "id", new QFilter("number", "=", "txapp").toArray()).isEmpty());
        // Uses a different id, 440002, and exactly one txapp row must remain after this commit.
        PlatUtil.executeWithTXNew(tx -> DB.execute(DBRoute.basedata, "insert into t_bos_appinfo(fid, fnumber) values (?, ?)", new Object[]{440002L, "txapp"}));
        assertEquals(1, QueryServiceHelper.query("bos_appinfo", "id", new QFilter("number", "=", "txapp").toArray()).size());
    }

    @Test
    public void lockedKeyIsNotEnteredTwice() {
        AtomicInteger runs = new AtomicInteger();
        // The inner call asks for the same key while the outer lock is held; with false it does
        // not run, so the count stays 0.
        PlatUtil.tryDLock("k", "d", false, 10, outer -> PlatUtil.tryDLock("k", "d", false, 10, inner -> runs.incrementAndGet()));
        assertEquals(0, runs.get());
        // With true the nested call runs, raising the shared count to 1.
        PlatUtil.tryDLock("k", "d", true, 10, outer -> PlatUtil.tryDLock("k", "d", true, 10, inner -> runs.incrementAndGet()));
        assertEquals(1, runs.get());
        assertEquals(1000, PlatUtil.getBatchQuerySize());
    }
}
