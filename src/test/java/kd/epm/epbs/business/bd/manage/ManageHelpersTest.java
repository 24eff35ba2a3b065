/*
 * Exercises the base-data management helpers against rows inserted straight into the catalog and
 * object tables. The left tree is built under a catalog root and focused on a node. A catalog
 * filter lists the objects of a catalog and its descendants. Copying checks the new number, and
 * each rejection is recorded as a tip on the view. A second test covers a page with no cached tree
 * and the click handler of a scheduled task that has ended. All ids are offsets from one base
 * value, so each row can be traced back to the catalog or object it stands for.
 */
package kd.epm.epbs.business.bd.manage;

import static kd.epm.epbs.business.permission.PermFixture.sql;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;

import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.FormView;
import kd.bos.form.control.TreeView;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.form.JobForm;
import kd.bos.schedule.form.JobFormInfo;
import kd.bos.schedule.form.event.ClickEventArgs;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * The base-data management screen's helpers: catalogs c (Finance) > c+1 (Banks) under the
 * root, c+2 (Sales); objects c+11 in c+1, c+12 in c+2 (mtype 2: hidden), c+13 in c.
 */
public class ManageHelpersTest {

    /**
     * Builds a view of the base-data management form under the given page id; a page id that never
     * had a tree built, such as G17EMPTY below, has no cached tree.
     */
    private static FormView view(String pageId) {
        FormShowParameter p = new FormShowParameter();
        p.setFormId("epbs_basedatamanage");
        p.setPageId(pageId);
        return new FormView(p);
    }

    /**
     * An empty anonymous plugin is enough here, since the helpers reach everything they need
     * through the view set on it.
     */
    private static AbstractFormPlugin plugin(FormView view) {
        AbstractFormPlugin plugin = new AbstractFormPlugin() {
        };
        plugin.setView(view);
        return plugin;
    }

    @Test
    public void treeFilterAndCopy() {
        long c = 9170100L;
        long root = ManageTreeHelper.addCatalogRoot().getLong("id");
        // Long names chain the ancestor ids with dots, for example root + "." + c + "." + (c + 1)
        // for Banks.
        sql("insert into t_epbs_basedatacatalog(fid, fnumber, fname, fparent, flongname) values (?, 'C1', 'Finance', ?, ?), (?, 'C11', 'Banks', ?, ?), (?, 'C2', 'Sales', ?, ?)",
                c, root, root + "." + c, c + 1, c, root + "." + c + "." + (c + 1), c + 2, root, root + "." + (c + 2));
        // REG100 is given mtype 2, the value the catalog filter below excludes; CUR100 sits
        // directly in Finance.
        sql("insert into t_epbs_basedataobject(fid, fnumber, fname, ftype, fmtype, fcatalogid) values (?, 'BANK100', 'Bank list', '3', '1', ?), (?, 'REG100', 'Regions', '3', '2', ?), (?, 'CUR100', 'Currencies', '1', '1', ?)",
                c + 11, c + 1, c + 12, c + 2, c + 13, c);
        FormView view = view("G17T");
        view.addControl(new TreeView("tree"));
        ManageTreeHelper helper = new ManageTreeHelper();
        // These four names tell the helper which tree control and which page-cache keys to use;
        // after initTree the focused node id is read back under "focus".
        helper.setTreeViewctrlName("tree");
        helper.setCache_headnodeid("head");
        helper.setCache_focusnodeid("focus");
        helper.setCache_treeList("all");
        helper.initTree(String.valueOf(c + 1), plugin(view), true);
        assertEquals(String.valueOf(c + 1), view.getPageCache().get("focus"));
        TreeNode finance = ManageTreeHelper.getSelectedNode(String.valueOf(c), plugin(view));
        // Finance's children mix the sub-catalog Banks and the object Currencies, in that order.
        assertEquals("[" + (c + 1) + ", " + (c + 13) + "]", finance.getChildren().stream().map(TreeNode::getId).collect(Collectors.toList()).toString());
        // Sales gets a null child list rather than an empty one, because its only object has mtype
        // 2.
        assertTrue(ManageTreeHelper.getSelectedNode(String.valueOf(c + 2), plugin(view)).getChildren() == null);

        // Catalog c expands to itself and its descendant c+1 (c appears twice), then the filter
        // adds enabled objects whose mtype is not 2.
        assertEquals("catalog in [" + c + ", " + c + ", " + (c + 1) + "] AND (enable = 1) AND (mtype != 2)",
                ManageHelper.getQFilter(String.valueOf(c), true, false).toString());
        List<Long> listed = QueryServiceHelper.query("epbs_basedataobject", "id", ManageHelper.getQFilter(String.valueOf(c)).toArray())
                .stream().map(r -> r.getLong("id")).collect(Collectors.toList());
        // The default filter lists BANK100 and CUR100 but not REG100, which lies outside c and is
        // hidden as well.
        assertEquals(java.util.Arrays.asList(c + 11, c + 13), listed.stream().sorted().collect(Collectors.toList()));

        CopyFormResult copy = ManageCopyHepler.copyData(view, c + 11, "BANK101", "Bank list 2");
        assertEquals("BANK101", copy.getNewNumber());
        // Copying returns null both when the number CUR100 already exists and when -x breaks the
        // number format; each refusal adds a tip.
        assertNull(ManageCopyHepler.copyData(view, c + 11, "CUR100", "Again"));
        assertNull(ManageCopyHepler.copyData(view, c + 11, "-x", "Bad"));
        assertTrue(ManageHelper.isNotExistsTable("epbs_nosuchdata", view));
        // Tips accumulate in call order: duplicate number, bad number format, then the missing
        // table.
        assertEquals("[已存在相同编码的数据，请修改。, 编码仅可包含半角字母、数字、下划线、点号和横线，且须以字母或数字开头。, 基础资料“epbs_nosuchdata”内容缺失，请检查。]",
                view.getTipNotifications().toString());
    }

    @Test
    public void pageWithoutTreeAndEndedTask() {
        // A page that never ran initTree has no cached left tree, so the lookup throws instead of
        // returning null.
        try {
            ManageTreeHelper.getCacheLefTreeRoot(plugin(view("G17EMPTY")));
            throw new AssertionError("no error");
        } catch (KDBizException e) {
            assertEquals("获取缓存的左树失败。", e.getMessage());
        }
        FormView view = view("G17TASK");
        JobInfo job = new JobInfo();
        job.setAppId("epbs");
        job.setTaskClassname("kd.epm.epbs.business.task.CommonDayExecuteTask");
        job.setParams(Collections.emptyMap());
        JobFormInfo info = new JobFormInfo(job);
        info.setParentPageId(view.getPageId());
        info.setClickClassName(ManageHelper.LISTTASKCLICKNAME);
        // dispatch registers the job and returns the task id that its click handler is later
        // fetched by.
        String taskId = JobForm.dispatch(info, view);
        ClickEventArgs click = new ClickEventArgs(taskId);
        JobForm.getClick(taskId).click(click);
        // Clicking an ended task clears it and leaves one message that points to the result view.
        assertTrue(click.isClearTask());
        assertEquals("[任务已经结束，可以在此处打开结果查看界面。]", view.getMessages().toString());
    }
}
