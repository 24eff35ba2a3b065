/*
 * Seeds two data models, one of the combination type and one "Table", then checks that
 * EpbsIntegratedModelHelper opens a combination model in a single reusable page and any other
 * model as the modal add list. It also checks how column type names map to DataType.
 */
package kd.epm.epbs.business.integratedmode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

import kd.bos.algo.DataType;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.form.FormShowParameter;
import kd.bos.form.FormView;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.epm.epbs.common.enums.epdm.ResourceTypeEnum;

public class EpbsIntegratedModelHelperTest {

    @BeforeClass
    public static void dataModels() {
        // Runs once for the class: 550001 gets the DataComb type number and 550002 gets "Table".
        DB.execute(DBRoute.basedata, "insert into t_epdm_datamodel(fid, ftype) values (?, ?), (?, ?)",
                new Object[]{550001L, ResourceTypeEnum.DataComb.getNumber(), 550002L, "Table"});
    }

    private static FormView hostView(AbstractFormPlugin plugin) {
        FormShowParameter host = new FormShowParameter();
        host.setFormId("epbs_host");
        FormView view = new FormView(host);
        // The view is its own main view, and every form the helper opens is recorded on it.
        view.setMainView(view);
        plugin.setView(view);
        return view;
    }

    @Test
    public void comboModelOpensInOneTab() {
        AbstractFormPlugin plugin = new AbstractFormPlugin() { };
        FormView view = hostView(plugin);
        Map<String, Object> params = new HashMap<>();
        params.put("datamodel", 550001L);
        params.put("modelId", 1L);
        params.put("domainId", 2L);
        EpbsIntegratedModelHelper.showIMForm(plugin, params);
        assertEquals(1, view.getShownForms().size());
        FormShowParameter shown = view.getShownForms().get(0);
        assertEquals(ResourceTypeEnum.DataComb.getEditFormId(), shown.getFormId());
        // The page id is the host page id followed by the data model id, so reopening the same
        // model reuses the page.
        assertEquals(view.getPageId() + 550001L, shown.getPageId());
        EpbsIntegratedModelHelper.openForm(plugin, 550001L, 1L, 2L);
        // openForm for the same model adds no second shown form.
        assertEquals(1, view.getShownForms().size());
    }

    @Test
    public void otherModelOpensTheAddListAsModal() {
        AbstractFormPlugin plugin = new AbstractFormPlugin() { };
        FormView view = hostView(plugin);
        assertTrue(EpbsIntegratedModelHelper.isCombo(550001L));
        assertFalse(EpbsIntegratedModelHelper.isCombo(550002L));
        EpbsIntegratedModelHelper.openForm(plugin, 550002L, 1L, 2L);
        FormShowParameter shown = view.getShownForms().get(0);
        assertEquals("epdm_im_list_add", shown.getFormId());
        assertEquals(ShowType.Modal, shown.getOpenStyle().getShowType());
        // The add list is opened without the datamodel parameter.
        assertEquals(null, shown.getCustomParams().get("datamodel"));
    }

    @Test
    public void parameterTypes() {
        assertEquals(DataType.LongType, EpbsIntegratedModelHelper.getParamType("BIGINT"));
        assertEquals(DataType.StringType, EpbsIntegratedModelHelper.getParamType("text"));
        // A null type name gives "NullType" rather than throwing.
        assertEquals("NullType", EpbsIntegratedModelHelper.getParamTypeString(null));
    }
}
