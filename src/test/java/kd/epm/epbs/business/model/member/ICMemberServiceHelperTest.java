/*
 * Checks that entity members of a consolidation view group are copied under an internal-company
 * root, and that deleting an entity disables its copy. The helper builds the internal-company
 * dimension, links its view to the fixture's entity view group and renames the view's root. A
 * second test grows that root's long number until the copies would exceed 2000 characters, where
 * creation must fail with the exact long number in the message.
 */
package kd.epm.epbs.business.model.member;

import static kd.epm.epbs.business.model.MemberFixture.sql;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.util.Collections;
import java.util.stream.Collectors;

import org.junit.Test;

import kd.bos.cache.ThreadCache;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.business.model.EntityFixture;
import kd.epm.epbs.business.model.dimension.DimensionServiceHelper;
import kd.epm.epbs.common.model.cache.DimTypeCacheHelper;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;

public class ICMemberServiceHelperTest {

    /** The internal-company dimension's view following the entity group, its root (left by the view's save) made the collection root "IC_IC" of the given long number. */
    private static long icView(EntityFixture f, String rootLongNumber) {
        com.alibaba.fastjson.JSONObject ids = DimensionServiceHelper.saveData(f.dimension("IC", "ICS", 4));
        long view = ids.getLongValue("viewId");
        // Linking the view to the entity view group is what lets the helper find this view from
        // f.viewGpId.
        sql("update t_epbs_struct_view set frefentityviewgpid = ? where fid = ?", f.viewGpId, view);
        // The root row left by the dimension save becomes IC_IC, under whose long number every
        // copied member is placed.
        sql("update t_epbs_structofinternalcompany set fnumber = 'IC_IC', flongnumber = ? where fviewid = ?", rootLongNumber, view);
        // Cached view and member data read before these updates is dropped so the helper sees
        // them.
        ThreadCache.clear();
        return view;
    }

    private static String icMembers(long view) {
        return QueryServiceHelper.query("epbs_structofinternalcompany", "longnumber,enable", new QFilter("view", "=", view).toArray(), "longnumber")
                .stream().map(o -> o.getString("longnumber") + ":" + o.getString("enable")).collect(Collectors.joining(","));
    }

    @Test
    public void entityMembersOfAConsolidationGroupBecomeInternalCompanyMembers() {
        EntityFixture f = new EntityFixture(9610060000L);
        long view = icView(f, "IC_IC");
        ICMemberServiceHelper.createInnerMemberWhenViewGpIsConsolidation(EpbsModelCacheHelper.get(f.model), f.viewGpId);
        // E1, E2 and Entity are each copied under IC_IC and enabled, and the three entity base
        // members are flagged as inner organizations.
        assertEquals("IC_IC:1,IC_IC!E1:1,IC_IC!E2:1,IC_IC!Entity:1", icMembers(view));
        assertEquals(3, QueryServiceHelper.query("epbs_memberofentity", "id", new QFilter("dimension", "=", f.dimId).and("isinnerorg", "=", true).toArray()).size());
        ThreadCache.clear();
        ICMemberServiceHelper.enableIcMemberWhenEntityDelete(EpbsModelCacheHelper.get(f.model), DimTypeCacheHelper.get().getDimTypeById(f.model + 1),
                f.viewGpId, Collections.singletonList("E2"));
        // Only E2's copy is switched to "0"; its row is kept rather than removed.
        assertEquals("IC_IC:1,IC_IC!E1:1,IC_IC!E2:0,IC_IC!Entity:1", icMembers(view));
    }

    @Test
    public void tooLongLongNumbersAreRefused() {
        EntityFixture f = new EntityFixture(9610070000L);
        StringBuilder longNumber = new StringBuilder("IC_IC");
        // Starting from 5 characters and adding 5 each time, the loop stops at 1995 characters.
        // Adding "!Entity" gives 2002, which is over 2000.
        while (longNumber.length() < 1995) {
            longNumber.append("!XXXX");
        }
        icView(f, longNumber.toString());
        try {
            ICMemberServiceHelper.createInnerMemberWhenViewGpIsConsolidation(EpbsModelCacheHelper.get(f.model), f.viewGpId);
            fail();
        } catch (KDBizException e) {
            assertEquals("长编码“" + longNumber + "!Entity”长度超过2000个字符，请检查层级是否过多。", e.getMessage());
        }
    }
}
