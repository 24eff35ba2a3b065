/*
 * Sets up a custom base-data object whose entry fields are mapped through relation rows to the
 * physical columns field0 to field2. It then checks that the dynamic picker resolves a chosen
 * custom field to its column, names the shared epbs_basedata entity, and passes the close callback
 * through. The JSON in the custom param carries the column names the picker reads. An object id
 * with no row fails with the same error as a missing id.
 */
package kd.epm.epbs.business.bd.manage.f7dy;

import static kd.epm.epbs.business.permission.PermFixture.sql;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.FormView;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.epm.epbs.business.bd.manage.f7dy.entity.FieldF7DyInfo;
import kd.epm.epbs.common.enums.BaseDataF7TypeEnum;

/** The dynamic base-data picker on custom object o with fields code, name and swift. */
public class NewBaseDataF7DyUtilsTest {

    @Test
    public void opensOnTheCustomFieldsColumn() {
        long o = 9190100L;
        sql("insert into t_epbs_basedataobject(fid, fnumber, fname, ftype) values (?, 'BANK190', 'Banks', '3')", o);
        String[] fields = {"code", "name", "swift"};
        for (int i = 0; i < 3; i++) {
            // Field i is stored at seq i+1; code is flagged as the number field and name as the
            // name field.
            sql("insert into t_epbs_basedataobject_centryentity(fentryid, fid, fseq, fcnumber, fcname, fcisnumber, fcisname) values (?, ?, ?, ?, ?, ?, ?)",
                    o + 10 + i, o, i + 1, fields[i], fields[i], i == 0, i == 1);
            // Each relation row maps a field entry to its column name, so code, name and swift
            // become field0, field1 and field2.
            sql("insert into t_epbs_basedatarelation(fid, fobjectid, ffieldid, ffieldname) values (?, ?, ?, ?)", o + 20 + i, o, o + 10 + i, "field" + i);
        }
        FormView view = new FormView(new FormShowParameter());
        CloseCallBack back = new CloseCallBack(new AbstractFormPlugin() {
        }, "pick");
        BaseDataF7DyParameter param = new BaseDataF7DyParameter();
        param.setType(BaseDataF7TypeEnum.DATABASE);
        param.setObjectId(o);
        FieldF7DyInfo field = new FieldF7DyInfo();
        field.setIsCustom(true);
        // A custom field is named by its field number; swift resolves through its relation row to
        // field2.
        field.setFieldNumber("swift");
        param.setFieldF7DyInfo(field);
        NewBaseDataF7DyUtils.openF7(view, param, back);
        FormShowParameter shown = view.getShownForms().get(0);
        assertEquals("epbs_basedata_dy_f7", shown.getFormId());
        JSONObject sent = JSON.parseObject((String) shown.getCustomParam("Basedata_F7_Param"));
        assertEquals("field2", sent.getString("numberField"));
        assertEquals("epbs_basedata", sent.getString("entityName"));
        // The source number column comes from the field flagged as the number field, code, which
        // maps to field0.
        assertEquals("field0", sent.getJSONObject("baseDataInfo").getString("srcNumberField"));
        assertEquals("pick", shown.getCloseCallBack().getActionId());

        // This id has no object row, and it is rejected with the same message as a zero id.
        param.setObjectId(o + 99);
        try {
            NewBaseDataF7DyUtils.openF7(view, param, back);
            throw new AssertionError("no error");
        } catch (KDBizException e) {
            assertEquals("基础资料实体id不能为空。", e.getMessage());
        }
    }
}
