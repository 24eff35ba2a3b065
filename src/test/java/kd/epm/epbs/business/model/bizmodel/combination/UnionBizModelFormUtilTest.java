/*
 * Checks how the union model form opener filters and validates the fields it is handed. Fields
 * that match a control dimension of the business domain are dropped, and the rest are serialized
 * into the edit form's parameters. A missing or repeated control-dimension field is refused. The
 * FormView records every form it shows, so the test reads them back with getShownForms.
 */
package kd.epm.epbs.business.model.bizmodel.combination;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.FormView;
import kd.epm.epbs.business.model.bizmodel.BizModelFixture;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;
import kd.epm.epbs.common.util.ObjectSerialUtil;

/** The union model form takes the columns of data models, linked to business model fields, less the domain's control dimensions. */
public class UnionBizModelFormUtilTest {

    @Before
    public void newRequest() {
        ThreadCache.clear();
    }

    private static List<UnionBizModelField> fields(long dataModel, String... numbers) {
        List<UnionBizModelField> fields = new ArrayList<>();
        for (String number : numbers) {
            // Only the field numbered amount gets data model 0, so it is the one field not tied to
            // the business model's data model.
            fields.add(new UnionBizModelField(number.equals("amount") ? 0L : dataModel, number, new LocaleString(number)));
        }
        return fields;
    }

    /**
     * Passes only when the opener throws KDBizException with this exact message.
     */
    private static void refused(Runnable open, String message) {
        try {
            open.run();
            fail(message);
        } catch (KDBizException e) {
            assertEquals(message, e.getMessage());
        }
    }

    @Test
    @SuppressWarnings("unchecked")
    public void theFormGetsTheFieldsBeyondTheControlDimensions() {
        long m = 7407000L;
        long id = BizModelFixture.enabled(m, "S7407");
        long dataModel = EpbsModelCacheHelper.get(m).getBizModelById(id).getDataModelId();
        long domain = BizModelFixture.domainId(m);
        FormView view = new FormView(new FormShowParameter());
        UnionModelBean bean = new UnionModelBean(0L, 9001L, "U7407", new LocaleString("Union"));
        // Six fields go in; fentity, faccount, fyear and fperiod match the domain's control
        // dimensions and are dropped, which leaves fmoney and amount.
        UnionBizModelFormUtil.openAddNewUnionBizModelForm(view, m, domain, bean,
                fields(dataModel, "fentity", "faccount", "fyear", "fperiod", "fmoney", "amount"));
        FormShowParameter shown = view.getShownForms().get(0);
        assertEquals("epbs_datamodel_edit", shown.getFormId());
        assertEquals(Boolean.TRUE, shown.getCustomParam("isUnionModel"));
        // The list travels as serialized bytes in the custom parameter and is deserialized here.
        List<UnionBizModelField> sent = (List<UnionBizModelField>) ObjectSerialUtil.deSerializedBytes(shown.getCustomParam("unionBizModelFieldList"));
        assertEquals(Arrays.asList("amount", "fmoney"), sent.stream().map(UnionBizModelField::getNumber).sorted().collect(Collectors.toList()));
        // Without fperiod the Period control dimension has no field, so the opener refuses.
        refused(() -> UnionBizModelFormUtil.openAddNewUnionBizModelForm(view, m, domain, bean, fields(dataModel, "fentity", "faccount", "fyear")),
                "组合模型必须包含业务模型的管控维度，缺少编码为“Period”的字段");
        // fentity and Entity both match the Entity dimension, which counts as a repeated field.
        refused(() -> UnionBizModelFormUtil.openAddNewUnionBizModelForm(view, m, domain, bean, fields(dataModel, "fentity", "Entity")),
                "字段“Entity”重复，组合模型不允许字段重复。");
        // The edit entry point refuses this bean and asks for a model id.
        refused(() -> UnionBizModelFormUtil.openUnionBizModelForm(view, m, domain, bean, fields(dataModel, "fentity"), false), "请传模型ID");
        // The refused calls opened nothing, so the one form is from the first, valid call.
        assertEquals(1, view.getShownForms().size());
    }
}
