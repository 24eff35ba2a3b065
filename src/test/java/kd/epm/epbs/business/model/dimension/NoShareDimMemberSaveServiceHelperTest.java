/*
 * Saves entity members through the no-share helper and reads back the base members linked to them.
 * A new member gets a base member created with its name and short name. An existing member passes
 * its new name on but keeps the base short name when the flag is false. The same list is passed to
 * both calls.
 */
package kd.epm.epbs.business.model.dimension;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.business.model.EntityFixture;
import kd.epm.epbs.common.model.bean.DimTypeBean;
import kd.epm.epbs.common.model.cache.DimTypeCacheHelper;

public class NoShareDimMemberSaveServiceHelperTest {

    /**
     * Reads the base member's name and short name directly, so the assertions see stored rows.
     */
    private static DynamicObject base(long id) {
        return QueryServiceHelper.queryOne("epbs_memberofentity", "name,shortname", new QFilter("id", "=", id).toArray());
    }

    @Test
    public void membersAreSavedWithTheirBaseMembers() {
        EntityFixture f = new EntityFixture(9610040000L);
        DimTypeBean entityType = DimTypeCacheHelper.get().getDimTypeById(f.model + 1);
        DynamicObject added = BusinessDataServiceHelper.newDynamicObject("epbs_structofentity");
        added.set("id", f.model + 13);
        added.set("number", "E3");
        added.set("name", "E3 name");
        added.set("shortname", "S3");
        added.set("dimension", f.dimId);
        added.set("view", f.viewId);
        List<DynamicObject> members = new ArrayList<>();
        members.add(added);
        NoShareDimMemberSaveServiceHelper.saveMembers(entityType, members);
        // The helper empties the list it is given, which is why the same list can be refilled for
        // the second call.
        assertTrue(members.isEmpty());
        // The new structure row's member column points to its newly created base member.
        long baseId = QueryServiceHelper.queryOne("epbs_structofentity", "member", new QFilter("id", "=", f.model + 13).toArray()).getLong("member");
        assertEquals("E3 name|S3", base(baseId).getString("name") + "|" + base(baseId).getString("shortname"));

        // an existing member: its base member takes the name, and keeps its short name when told to
        DynamicObject existing = BusinessDataServiceHelper.loadSingle(f.model + 11, "epbs_structofentity");
        existing.set("name", "E1 renamed");
        existing.set("shortname", "X");
        members.add(existing);
        NoShareDimMemberSaveServiceHelper.saveMembers(entityType, members, false);
        assertEquals("E1 renamed", base(f.model + 111).getString("name"));
        assertFalse("X".equals(base(f.model + 111).getString("shortname")));
    }
}
