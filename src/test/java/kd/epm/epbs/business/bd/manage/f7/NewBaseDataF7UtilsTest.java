/*
 * Checks what openF7 shows for the base-data picker. With type DATABASE and an object id, it opens
 * the epbs_basedataf7 list as an 850px lookup and puts the parameter, serialised as JSON, into a
 * custom param. An object id of 0 is rejected with a business exception. A parameter with no type
 * opens the epbs_baseobjectf7 object picker instead.
 */
package kd.epm.epbs.business.bd.manage.f7;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.LinkedHashSet;

import org.junit.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.FormView;
import kd.bos.list.ListShowParameter;
import kd.epm.epbs.common.enums.BaseDataF7TypeEnum;

/** The base-data picker: what it opens, and the object id it requires. */
public class NewBaseDataF7UtilsTest {

    @Test
    public void opensTheBaseDataListWithOneSelectedRow() {
        FormView view = new FormView(new FormShowParameter());
        BaseDataF7Parameter param = new BaseDataF7Parameter();
        param.setType(BaseDataF7TypeEnum.DATABASE);
        param.setObjectId(9190001L);
        param.setMultiSelect(false);
        // Two ids are preselected, but multiSelect is false, so only one row is carried into the
        // list.
        param.setSelectIds(new LinkedHashSet<>(Arrays.asList(9190011L, 9190012L)));
        NewBaseDataF7Utils.openF7(view, param, null);
        ListShowParameter shown = (ListShowParameter) view.getShownForms().get(0);
        assertEquals("epbs_basedataf7", shown.getFormId());
        // The page id starts with the parent page id and the object id, followed by a further
        // suffix.
        assertTrue(shown.getPageId().startsWith(view.getPageId() + "_9190001_"));
        assertEquals(1, shown.getListSelectedRowCollection().size());
        assertTrue(shown.isLookUp());
        assertEquals("850px", shown.getOpenStyle().getInlineStyleCss().getWidth());
        assertEquals(9190001L, JSON.parseObject((String) shown.getCustomParam("Basedata_F7_Param")).getLongValue("objectId"));

        param.setObjectId(0);
        try {
            NewBaseDataF7Utils.openF7(view, param, null);
            throw new AssertionError("no error");
        } catch (KDBizException e) {
            assertEquals("基础资料实体id不能为空。", e.getMessage());
        }
        BaseDataF7Parameter catalog = new BaseDataF7Parameter();
        // A parameter with no type set opens the catalog object picker as the second shown form.
        NewBaseDataF7Utils.openF7(view, catalog, null);
        assertEquals("epbs_baseobjectf7", view.getShownForms().get(1).getFormId());
    }
}
