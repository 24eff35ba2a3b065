/*
 * Builds the business model picker tree from seeded rows, then opens the picker form.
 * ModelBizModelTreeBuilder takes its filters from ModelBizModelTreeContext: the model filter picks
 * the models, their business domains hang below them, and the business model filter decides which
 * business models appear under each domain. BizModelF7Util opens the picker on a FormView, which
 * records every form it shows.
 */
package kd.epm.epbs.business.model.bizmodel.f7;

import static kd.epm.epbs.business.model.bizmodel.BizModelFixture.sql;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.FormView;
import kd.bos.form.ShowType;
import kd.bos.orm.query.QFilter;
import kd.epm.epbs.formplugin.basedata.BaseDataManagePlugin;

/** The business model picker and its tree of report models, their domains and business models. */
public class ModelBizModelTreeBuilderTest {

    /**
     * Renders each node as id:type so levels can be compared; models are type 1, domains type 2
     * and business models type 3.
     */
    private static List<String> ids(List<TreeNode> nodes) {
        return nodes.stream().map(n -> n.getId() + ":" + n.getType()).collect(Collectors.toList());
    }

    @Test
    public void reportModelsCarryTheirDomainsAndEnabledBusinessModels() {
        long m = 7408000L;
        // R7408 belongs to the emr application and B7408 only to epbs; only the emr model ends up
        // with children.
        sql("insert into t_epbs_model(fid, fnumber, fname, fshownumber, fsrcappnum, fappnums, fcreatorid) values (?, 'R7408', 'Report model', 'R7408', 'emr', ',emr,', 1)", m);
        sql("insert into t_epbs_model(fid, fnumber, fname, fshownumber, fsrcappnum, fappnums, fcreatorid) values (?, 'B7408', 'Base model', 'B7408', 'epbs', ',epbs,', 1)", m + 1);
        // BD1 is created a day before BD2, and the report model's children list them in that
        // order.
        sql("insert into t_emr_businessdomain(fid, fnumber, fname, fmodelid, fcreatetime) values (?, 'BD1', 'Sales', ?, timestamp '2024-01-01 00:00:00'),"
                + " (?, 'BD2', 'Costs', ?, timestamp '2024-01-02 00:00:00')", m + 10, m, m + 11, m);
        // BM1 is enabled and BM2 is not; both sit in BD1 under the report model.
        sql("insert into t_emr_bizmodel(fid, fnumber, fname, fmodelid, fbusinessdomainidid, fenable) values (?, 'BM1', 'Actual', ?, ?, '1'), (?, 'BM2', 'Plan', ?, ?, '0')",
                m + 20, m, m + 10, m + 21, m, m + 10);
        ModelBizModelTreeContext context = new ModelBizModelTreeContext("epbs_model");
        context.setModelQFilter(new QFilter("number", "in", Arrays.asList("R7408", "B7408")));
        context.setBizModelQFilter(new QFilter("enable", "=", "1"));
        TreeNode root = new ModelBizModelTreeBuilder(context).createTreeNode();
        assertEquals("体系", root.getText());
        List<TreeNode> models = root.getChildren();
        // Both models pass the number filter, and sorting removes any dependence on their order.
        assertEquals(Arrays.asList(m + ":1", (m + 1) + ":1"), ids(models).stream().sorted().collect(Collectors.toList()));
        TreeNode report = models.stream().filter(n -> n.getId().equals(String.valueOf(m))).findFirst().get();
        assertEquals("R7408 Report model", report.getLongText());
        assertEquals(Arrays.asList((m + 10) + ":2", (m + 11) + ":2"), ids(report.getChildren()));
        // The enable filter keeps BM2 out of BD1's children.
        assertEquals(Arrays.asList((m + 20) + ":3"), ids(report.getChildren().get(0).getChildren()));
        // The base model has no children list at all, not an empty one.
        assertNull(models.stream().filter(n -> n.getId().equals(String.valueOf(m + 1))).findFirst().get().getChildren());
    }

    @Test
    public void thePickerOpensModallyWithItsParameter() {
        FormView view = new FormView(new FormShowParameter());
        BizModelF7Parameter parameter = new BizModelF7Parameter();
        parameter.setMultiSelect(false);
        // The first call passes only a callback, so the picker gets a default parameter, which is
        // multi-select; the second call passes a parameter but no callback.
        BizModelF7Util.openF7(view, new CloseCallBack(new BaseDataManagePlugin(), "bizModel"));
        BizModelF7Util.openF7(view, null, parameter);
        FormShowParameter shown = view.getShownForms().get(0);
        assertEquals("epbs_bizmodel_f7", shown.getFormId());
        assertEquals(ShowType.Modal, shown.getOpenStyle().getShowType());
        // Index 0 is the form from the first call, so its callback action id is bizModel.
        assertEquals("bizModel", shown.getCloseCallBack().getActionId());
        assertEquals(true, ((BizModelF7Parameter) shown.getCustomParam(BizModelF7Util.F7PARAMETER)).isMultiSelect());
        assertEquals(false, ((BizModelF7Parameter) view.getShownForms().get(1).getCustomParam(BizModelF7Util.F7PARAMETER)).isMultiSelect());
    }
}
