/*
 * ParamSetSaveOp defines parameters and saves their values, and ParamSettingService reads them
 * back typed. A constructor taking true first defines the parameter with its default; a second
 * definition of the same number is refused. The two-argument form saves a value, optionally for
 * one model. Reads cache on the thread, so ThreadCache is cleared before each test and between a
 * save and the read that must see it.
 */
package kd.epm.epbs.business.paramsetting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Collections;

import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.LocaleString;
import kd.epm.epbs.business.paramsetting.enums.PsDataTypeEnum;
import kd.epm.epbs.business.paramsetting.model.ParamSettingModel;
import kd.epm.epbs.common.util.EpbsOperationResult;

public class ParamSettingTest {

    @Before
    public void newRequest() {
        // Each test starts as a fresh request with nothing cached on the thread.
        ThreadCache.clear();
    }

    private static ParamSettingModel model(String number, PsDataTypeEnum type, String params) {
        ParamSettingModel model = new ParamSettingModel();
        model.setNumber(number);
        model.setName(new LocaleString("name " + number));
        model.setDesc(new LocaleString("desc " + number));
        model.setType(type);
        model.setParams(params);
        return model;
    }

    @Test
    public void savedParameterIsReadBackAndItsValueChanged() {
        EpbsOperationResult result = new ParamSetSaveOp(true, model("PT_BOOL", PsDataTypeEnum.BOOLEAN, "true"),
                Collections.singleton("add")).save();
        assertTrue(result.getMessage(), result.isSuccess());
        // A BOOLEAN parameter is read back as a Boolean parsed from its params.
        assertEquals(Boolean.TRUE, ParamSettingService.queryParamSetting("PT_BOOL"));

        assertTrue(new ParamSetSaveOp(model("PT_BOOL", PsDataTypeEnum.BOOLEAN, "false"), null).save().isSuccess());
        // Without this clear, the read could return the TRUE cached by the query above.
        ThreadCache.clear();
        assertEquals(Boolean.FALSE, ParamSettingService.queryParamSetting("PT_BOOL"));
    }

    @Test
    public void aSharedValueSavedFromAModelsPageIsReadFresh() {
        assertTrue(new ParamSetSaveOp(true, model("PT_SHARED", PsDataTypeEnum.INTEGER, "1"), null).save().isSuccess());
        assertEquals(Integer.valueOf(1), ParamSettingService.queryParamSetting("PT_SHARED"));
        ParamSettingModel value = model("PT_SHARED", PsDataTypeEnum.INTEGER, "2");
        // Saved from a model's page, but the parameter is not isolated, so the read without a
        // model id gets 2.
        value.setModelId(9_300_060L);
        assertTrue(new ParamSetSaveOp(value, null).save().isSuccess());
        ThreadCache.clear();
        assertEquals(Integer.valueOf(2), ParamSettingService.queryParamSetting("PT_SHARED"));
    }

    @Test
    public void duplicateOrInvalidDefinitionsAreRefused() {
        assertTrue(new ParamSetSaveOp(true, model("PT_DUP", PsDataTypeEnum.STRING, "a"), null).save().isSuccess());
        EpbsOperationResult duplicate = new ParamSetSaveOp(true, model("PT_DUP", PsDataTypeEnum.STRING, "b"), null).save();
        assertFalse(duplicate.isSuccess());
        // Defining an existing number again fails with this exact message.
        assertEquals("编码已存在,请重新定义设置。", duplicate.getMessage());

        // A number starting with an underscore is refused.
        assertFalse(new ParamSetSaveOp(true, model("_PT", PsDataTypeEnum.STRING, "a"), null).save().isSuccess());
        ParamSettingModel noName = model("PT_NONAME", PsDataTypeEnum.STRING, "a");
        noName.setName(null);
        assertEquals("名称不能为空。", new ParamSetSaveOp(true, noName, null).save().getMessage());
    }

    @Test
    public void jsonValueOfCommonFormIsMergedWithDefaults() {
        ParamSettingModel json = model("PT_JSON", PsDataTypeEnum.JSON, "{\"a\":1,\"b\":2}");
        assertTrue(new ParamSetSaveOp(true, json, null).save().isSuccess());
        // The saved {"a":5} is merged over the definition's {"a":1,"b":2}, giving a=5 and b=2.
        assertTrue(new ParamSetSaveOp(model("PT_JSON", PsDataTypeEnum.JSON, "{\"a\":5}"), null).save().isSuccess());
        ThreadCache.clear();
        JSONObject value = ParamSettingService.queryParamSetting("PT_JSON");
        assertEquals(5, value.getIntValue("a"));
        assertEquals(2, value.getIntValue("b"));
    }

    @Test
    public void unknownParameterGivesNull() {
        assertEquals(null, ParamSettingService.queryParamSetting("PT_NONE"));
    }

    @Test
    public void aModelWithoutItsOwnValueGetsTheDefault() {
        ParamSettingModel isolated = model("PT_ISO", PsDataTypeEnum.INTEGER, "250");
        // An isolated parameter keeps values per model. Model 9_300_040 gets 40, and 9_300_041,
        // with no value of its own, falls back to the default 250.
        isolated.setIsolate(true);
        assertTrue(new ParamSetSaveOp(true, isolated, null).save().isSuccess());
        ParamSettingModel value = model("PT_ISO", PsDataTypeEnum.INTEGER, "40");
        value.setIsolate(true);
        value.setModelId(9_300_040L);
        assertTrue(new ParamSetSaveOp(value, null).save().isSuccess());
        assertEquals(Integer.valueOf(40), ParamSettingService.queryParamSetting(9_300_040L, "PT_ISO"));
        assertEquals(Integer.valueOf(250), ParamSettingService.queryParamSetting(9_300_041L, "PT_ISO"));
    }
}
