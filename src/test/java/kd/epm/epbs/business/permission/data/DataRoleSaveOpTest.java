/*
 * Builds a data-role page in memory, fills its model tree from a query over the models the current
 * user administers, saves a new role through DataRoleSaveOp, and then reads the stored role and
 * its tree rows back through the query service. Each call to page creates a fresh view object with
 * the same page id, so all that links the tree-building step to the save step is that page id.
 */
package kd.epm.epbs.business.permission.data;

import static kd.epm.epbs.business.permission.PermFixture.sql;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.FormView;
import kd.bos.form.control.TreeView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.common.tree.DynamicTreeContext;

public class DataRoleSaveOpTest {

    /** The data-role page: its view on page id pageId, with the model tree control. */
    private static TreeView page(String pageId) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setPageId(pageId);
        parameter.setFormId("epbs_dataperm_auth");
        FormView view = new FormView(parameter);
        // The control is registered under the same key that getControl reads it back by, so the
        // cast on the return line always meets a TreeView.
        view.addControl(new TreeView("treeviewap"));
        return (TreeView) view.getControl("treeviewap");
    }

    @Test
    public void aNewRoleIsStoredWithTheModelsOfItsPage() {
        // Clears values cached in this thread by earlier work, so the tree and the save read the
        // rows inserted below.
        ThreadCache.clear();
        long m = 787001L;
        // Fixture ids are offsets from m, so this test's rows do not collide with rows written by
        // other tests in the same database.
        sql("insert into t_epbs_model(fid, fnumber, fname, fshownumber, fsrcappnum, fappnums) values (?, 'M787', 'Model', 'M787', 'epbs', ',epbs,')", m);
        sql("insert into t_epbs_apptype(fid, fnumber, fappnum) values (?, 'epdm', 'epdm')", m + 1);
        // User 1 gets two admin rows, one for model m with type '1' and one for id m + 1 with type
        // '2'.
        sql("insert into t_epbs_model_admin(fid, fuserid, fmodel, fadmintype) values (?, 1, ?, '1'), (?, 1, ?, '2')", m + 2, m, m + 3, m + 1);
        sql("insert into t_epbs_auth_set(fid, fmodelid, fappnum, fauthtype) values (?, 2002574111513845493, 'epdm', '1')", m + 4);
        sql("insert into t_epbs_dataperm_rolegroup(fid, fnumber, fname) values (?, 'G787', 'Group')", m + 5);
        // the page's tree lists the models the user administers
        DynamicTreeContext context = new DynamicTreeContext("epbs_model");
        // Every row gets tree id 0, parent '0' and type '1', so each administered model becomes a
        // top-level node of the same kind.
        context.setSelectFields("id, 0 as treeid, 'epbs_model' as entitynumber, '0' as parent, '1' as type");
        DataRoleDynamicTreeBuilder<DynamicTreeContext> builder = new DataRoleDynamicTreeBuilder<>(context);
        builder.setTreeView(page("E7T"));
        builder.createTreeNode2Cache(page("E7T"));

        TreeView tree = page("E7T");
        tree.getView().getModel().setValue("role_number", "DR787");
        tree.getView().getModel().setValue("role_name", "Role");
        tree.getView().getModel().setValue("role_group", m + 5);
        // save(false) must report success; the query that follows proves the role was written, not
        // only accepted.
        assertTrue(new DataRoleSaveOp(tree.getView()).save(false));
        DynamicObject role = QueryServiceHelper.queryOne("epbs_dataperm_role", "id,group.number,enable", new QFilter("number", "=", "DR787").toArray());
        assertEquals("G787", role.getString("group.number"));
        assertEquals("1", role.getString("enable"));
        // The new role must have a tree row for model m, the model the page's tree was built from.
        assertTrue(QueryServiceHelper.exists("epbs_dataperm_tree", new QFilter("role", "=", role.getLong("id")).and("model", "=", m).toArray()));
    }
}
