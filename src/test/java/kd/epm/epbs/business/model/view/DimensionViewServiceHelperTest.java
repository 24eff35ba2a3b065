/*
 * Tests the dimension view helpers on an entity fixture. Saving a Period dimension creates its
 * default view with preset period settings. saveDefaultViewGp saves a view group tied to the
 * entity dimension, and deleteViewsNotValid removes only the views whose ids it is given.
 */
package kd.epm.epbs.business.model.view;

import static kd.epm.epbs.business.model.MemberFixture.sql;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Collections;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.business.model.EntityFixture;
import kd.epm.epbs.business.model.dimension.DimensionServiceHelper;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;

public class DimensionViewServiceHelperTest {

    @Test
    public void defaultViewsAreSavedAndInvalidOnesDeleted() {
        EntityFixture f = new EntityFixture(9610030000L);
        // A Period dimension type for app epbs must exist with its tree and member entity names
        // before saveData can build a Period dimension.
        sql("insert into t_epbs_dimtype(fid, fnumber, ftype, fappnumber, fstatus, fmembertreemodel, fbasemembermodel) values (?, 'Period', '4', 'epbs', '1', "
                + "'epbs_structofperiod', 'epbs_memberofperiod')", f.model + 5);
        // saveData answers with JSON whose viewId is the id of the default view it made.
        long periodView = DimensionServiceHelper.saveData(f.dimension("Period", "P", 5)).getLongValue("viewId");
        DynamicObject view = QueryServiceHelper.queryOne("epbs_struct_view", "name,periodtype,startmonth,endmonth,endday,iscrehalf",
                new QFilter("id", "=", periodView).toArray());
        // The default Period view is expected to be the monthly one: type 1, from month 1 to month
        // 12 and day 31, with iscrehalf true.
        assertEquals("月期间|1|1|12|31|true", String.join("|", view.getString("name"), view.getString("periodtype"), view.getString("startmonth"),
                view.getString("endmonth"), view.getString("endday"), view.getString("iscrehalf")));

        DynamicObject entity = BusinessDataServiceHelper.loadSingle(f.dimId, "epbs_dimension");
        // The entity dimension is passed both as the owner and as the last argument, and the saved
        // row's entitydimension is expected to equal it.
        DynamicObject gp = DimensionViewServiceHelper.saveDefaultViewGp(entity, "G2", new LocaleString("G2"), EpbsModelCacheHelper.get(f.model), entity);
        DynamicObject saved = QueryServiceHelper.queryOne("epbs_struct_view", "isgroup,entitydimension", new QFilter("id", "=", gp.getLong("id")).toArray());
        assertTrue(saved.getBoolean("isgroup"));
        assertEquals(f.dimId, saved.getLong("entitydimension"));

        // An empty list deletes nothing, so the group just saved survives.
        DimensionViewServiceHelper.deleteViewsNotValid(EpbsModelCacheHelper.get(f.model), Collections.emptyList());
        assertTrue(QueryServiceHelper.exists("epbs_struct_view", new QFilter("id", "=", gp.getLong("id")).toArray()));
        // Passing the group's id removes it, so the list names the views to delete.
        DimensionViewServiceHelper.deleteViewsNotValid(EpbsModelCacheHelper.get(f.model), Collections.singletonList(gp.getLong("id")));
        assertFalse(QueryServiceHelper.exists("epbs_struct_view", new QFilter("id", "=", gp.getLong("id")).toArray()));
    }
}
