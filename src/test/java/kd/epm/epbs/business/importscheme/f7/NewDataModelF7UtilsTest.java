/*
 * Checks that NewDataModelF7Utils.openF7 throws KDBizException while the business model id is
 * missing. Once it is set, openF7 shows the data model list with the selected row and the
 * parameter class name.
 */
package kd.epm.epbs.business.importscheme.f7;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.FormView;
import kd.bos.list.ListShowParameter;

/** The data-model picker: it needs a model and a business model. */
public class NewDataModelF7UtilsTest {

    @Test
    public void opensTheDataModelListOnceBothModelsAreGiven() {
        FormView view = new FormView(new FormShowParameter());
        DataModelF7Parameter param = new DataModelF7Parameter();
        param.setModelId(9190201L);
        try {
            // Only the model id is set, so the code's message for a missing business model is
            // expected.
            NewDataModelF7Utils.openF7(view, param, null);
            throw new AssertionError("no error");
        } catch (KDBizException e) {
            assertEquals("业务模型不能为空", e.getMessage());
        }
        param.setDatamodelId(9190202L);
        // The select id becomes the preselected row of the list shown.
        param.setSelectId(9190203L);
        NewDataModelF7Utils.openF7(view, param, null);
        ListShowParameter shown = (ListShowParameter) view.getShownForms().get(0);
        assertEquals("epbs_dm_listf7", shown.getFormId());
        assertEquals(9190203L, shown.getListSelectedRowCollection().get(0).getPrimaryKeyValue());
        // The parameter's class name is passed as a custom parameter.
        assertEquals(DataModelF7Parameter.class.getTypeName(), shown.getCustomParam("Datamodel_F7_Param_ClassName"));
    }
}
