/*
 * Checks that importing a catalog whose number already exists updates that record instead of
 * adding one. The second import's own id is ignored, and its name and parent replace the old ones.
 * The first import's creation time and creator survive the update.
 */
package kd.epm.epbs.business.dataimport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/** The file-resource import upsert: a new catalog, then the same number again. */
public class FileResourceImportHelperTest {

    /**
     * Every object built here has number IMP200, so repeated imports collide on the number while
     * id, name and parent differ.
     */
    private static DynamicObject imported(long id, String name, long parent) {
        DynamicObject o = BusinessDataServiceHelper.newDynamicObject("epbs_basedatacatalog");
        o.set("id", id);
        o.set("number", "IMP200");
        o.set("name", new LocaleString(name));
        o.set("parent", parent);
        return o;
    }

    @Test
    public void sameNumberUpdatesAndKeepsCreation() {
        // Inserts user 1 only when absent, then clears the cached user entity.
        kd.epm.epbs.business.permission.PermFixture.sql("insert into t_bos_user(fid, fnumber) select 1, 'admin' from dual where not exists (select 1 from t_bos_user where fid = 1)");
        kd.bos.servicehelper.operation.SaveServiceHelper.clearDataEntityCache("bos_user");
        // A new number is stored under the id the object carries, stamped with the current user as
        // creator.
        assertEquals(9200001L, FileResourceImportHelper.importByDynamic(imported(9200001L, "First", 1L), "epbs_basedatacatalog"));
        DynamicObject first = QueryServiceHelper.queryOne("epbs_basedatacatalog", "createtime,creator", new QFilter("id", "=", 9200001L).toArray());
        assertNotNull(first.getDate("createtime"));
        assertEquals(kd.bos.context.RequestContext.get().getCurrUserId(), first.getLong("creator"));

        // The id returned is the existing record's, not the 9200002 passed in.
        assertEquals(9200001L, FileResourceImportHelper.importByDynamic(imported(9200002L, "Second", 2L), "epbs_basedatacatalog"));
        DynamicObject again = QueryServiceHelper.queryOne("epbs_basedatacatalog", "name,parent,createtime,creator", new QFilter("number", "=", "IMP200").toArray());
        assertEquals("Second", again.getString("name"));
        assertEquals(2L, again.getLong("parent"));
        assertEquals(first.getDate("createtime"), again.getDate("createtime"));
        assertEquals(first.getLong("creator"), again.getLong("creator"));
    }
}
