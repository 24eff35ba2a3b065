/*
 * Tests createConsolidation, which for a consolidation view group copies the entity member tree
 * into a From view and a Route view, each rooted at its own dimension. Those dimensions can exist
 * beforehand, with views numbered as the consolidation expects, or the call can create them. A
 * group whose consolidation flag is off gets nothing. A number already held by another dimension
 * refuses the set-up and leaves the model cache with no From dimension.
 */
package kd.epm.epbs.business.model.dimension;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.business.model.EntityFixture;
import kd.epm.epbs.business.model.MemberFixture;
import kd.epm.epbs.business.model.view.DimensionViewServiceHelper;
import kd.epm.epbs.common.model.cache.EpbsModelCache;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;

public class ConsolidationServiceHelperTest {

    /**
     * Long numbers of a view's members in dseq order, so the root comes first.
     */
    private static List<String> longNumbers(String entity, long viewId) {
        return QueryServiceHelper.query(entity, "longnumber", new QFilter("view", "=", viewId).toArray(), "dseq").stream()
                .map(o -> o.getString("longnumber")).collect(Collectors.toList());
    }

    /** A dimension saved with its view group and view (numbers the consolidation looks for); the view's save leaves its root. */
    private static long dimensionWithView(EntityFixture f, String number, String shortNumber, int type, String gpNumber, String viewNumber) {
        // saveData returns a result that holds the new dimension's id under dimId.
        long dimId = DimensionServiceHelper.saveData(f.dimension(number, shortNumber, type)).getLongValue("dimId");
        EpbsModelCache cache = EpbsModelCacheHelper.get(f.model);
        DynamicObject dimension = BusinessDataServiceHelper.loadSingle(dimId, "epbs_dimension");
        DynamicObject entity = BusinessDataServiceHelper.loadSingle(f.dimId, "epbs_dimension");
        // The view group is saved first because the view is saved into it; both take the entity
        // dimension as their last argument.
        DynamicObject gp = DimensionViewServiceHelper.saveDefaultViewGp(dimension, gpNumber, new LocaleString("G"), cache, entity);
        DynamicObject view = DimensionViewServiceHelper.saveDefaultView(dimension, viewNumber, new LocaleString("V"), cache, gp, entity);
        return view.getLong("id");
    }

    @Test
    public void membersOfAConsolidationGroupAreCopiedToFromAndRoute() {
        EntityFixture f = new EntityFixture(9610010000L);
        // From uses type 2 and Route type 3, with group numbers E and EE and view numbers FromE
        // and EntityE.
        long fromView = dimensionWithView(f, "FromEntity", "FRE", 2, "E", "FromE");
        long routeView = dimensionWithView(f, "Route", "RT", 3, "EE", "EntityE");
        // Clears the thread cache so that the model cache picks up the two new dimensions.
        ThreadCache.clear();
        ConsolidationServiceHelper.createConsolidation(EpbsModelCacheHelper.get(f.model), f.viewGpId);
        // Long numbers join ancestors with !, so the dimension root comes first and Entity, E1 and
        // E2 follow beneath it.
        assertEquals("[FromEntity, FromEntity!Entity, FromEntity!E1, FromEntity!E2]", longNumbers("epbs_structoffrom", fromView).toString());
        assertEquals("[Route, Route!Entity, Route!E1, Route!E2]", longNumbers("epbs_structofroute", routeView).toString());
        // the copies take the member tree's defaults, so pickers of enabled members show them
        DynamicObject copy = QueryServiceHelper.queryOne("epbs_structofroute", "enable,aggoprt,storagetype,reftype",
                new QFilter("view", "=", routeView).and("number", "=", "E1").toArray());
        assertEquals("1130", copy.getString("enable") + copy.getString("aggoprt") + copy.getString("storagetype") + copy.getString("reftype"));
        // each copy has its own base member
        assertEquals("[FromEntity, Entity, E1, E2]", QueryServiceHelper.query("epbs_structoffrom", "member.number",
                new QFilter("view", "=", fromView).toArray(), "dseq").stream().map(o -> o.getString("member.number")).collect(Collectors.toList()).toString());
        // the model cache finds the views that follow the entity group
        EpbsModelCache cache = EpbsModelCacheHelper.getCacheClearThreadOnlyForBuildModel(f.model);
        assertEquals(fromView, (long) cache.getFromEntityView(cache.getViewById(f.viewId)).getId());
        assertEquals(routeView, (long) cache.getEntityRouteView(f.viewId).getId());
    }

    @Test
    public void firstSetUpMakesFromAndRouteWithTheRootsTheirViewsLeave() {
        EntityFixture f = new EntityFixture(9610210000L);
        // No From or Route dimension exists before this call, so createConsolidation makes both
        // and fills their views with the same trees as above.
        ConsolidationServiceHelper.createConsolidation(EpbsModelCacheHelper.get(f.model), f.viewGpId);
        EpbsModelCache cache = EpbsModelCacheHelper.getCacheClearThreadOnlyForBuildModel(f.model);
        assertEquals("[FromEntity, FromEntity!Entity, FromEntity!E1, FromEntity!E2]",
                longNumbers("epbs_structoffrom", cache.getFromEntityView(cache.getViewById(f.viewId)).getId()).toString());
        assertEquals("[Route, Route!Entity, Route!E1, Route!E2]", longNumbers("epbs_structofroute", cache.getEntityRouteView(f.viewId).getId()).toString());
    }

    @Test
    public void onlyConsolidationGroupsAreSetUpAndTakenNumbersAreRefused() {
        EntityFixture f = new EntityFixture(9610020000L);
        // With the flag off, the call makes no From dimension.
        consolidation(f.viewGpId, false);
        ConsolidationServiceHelper.createConsolidation(EpbsModelCacheHelper.get(f.model), f.viewGpId);
        assertFalse(QueryServiceHelper.exists("epbs_dimension", new QFilter("number", "=", "FromEntity").and("model", "=", f.model).toArray()));
        consolidation(f.viewGpId, true);
        // a dimension of another type holds the From dimension's number
        DimensionServiceHelper.saveData(f.dimension("FromEntity", "X", 4));
        ThreadCache.clear();
        try {
            ConsolidationServiceHelper.createConsolidation(EpbsModelCacheHelper.get(f.model), f.viewGpId);
            fail();
        } catch (KDBizException e) {
            assertEquals("编码或简码为“FromEntity”的维度已存在，请删除后再试。", e.getMessage());
        }
        // After the refused set-up, a freshly built cache finds no From dimension for the entity.
        assertNull(EpbsModelCacheHelper.getCacheClearThreadOnlyForBuildModel(f.model).getFromEntityDimension(f.dimId));
    }

    private static void consolidation(long viewGpId, boolean on) {
        // Sets the group's consolidation flag in the table and clears the thread cache so that the
        // next model cache read sees it.
        MemberFixture.sql("update t_epbs_struct_view set fisconsolidation = ? where fid = ?", on, viewGpId);
        ThreadCache.clear();
    }
}
