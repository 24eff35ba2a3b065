/*
 * Imports model fields from an uploaded sheet. RelationFieldImportContext reads the workbook and
 * holds the fields already on the model. RelationFieldExcelImportHandler then turns each row into
 * a field map, keeps the rows that pass, and records each failed row's message under its sheet row
 * number. A sheet that lacks a template column is refused while it is being read.
 */
package kd.epm.epbs.business.model.bizmodel.impor.handler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;

import org.junit.Test;

import kd.bos.exception.KDBizException;
import kd.epm.epbs.business.model.MemberFixture;
import kd.epm.epbs.business.model.bizmodel.BizModelFixture;
import kd.epm.epbs.business.model.bizmodel.impor.context.RelationFieldImportContext;
import kd.epm.epbs.business.model.view.bean.vo.WorkBookData;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;

/** Model fields read from an uploaded sheet, each row checked on its own. */
public class RelationFieldExcelImportHandlerTest {

    /**
     * Column keys of the template, in the header order the test sheets use.
     */
    private static final String KEYS = "number,name,description,datatype,ismetric,ismustinput";

    /**
     * An existing field as the context stores it: association type, enabled flag, data type and
     * metric flag.
     */
    private static Map<String, Object> field(String type, boolean enabled, String dataType) {
        Map<String, Object> field = new HashMap<>();
        field.put("type", type);
        field.put("isenable", enabled);
        field.put("datatype", dataType);
        field.put("ismetric", false);
        return field;
    }

    private static RelationFieldImportContext context(long m) {
        RelationFieldImportContext context = new RelationFieldImportContext(EpbsModelCacheHelper.get(m));
        Map<String, Map<String, Object>> old = new HashMap<>();
        // Account has type 1 and remark has type 4; both are enabled, with data types 2 and 1.
        old.put("Account", field("1", true, "2"));
        old.put("remark", field("4", true, "1"));
        context.setOldFieldMap(old);
        return context;
    }

    @Test
    public void rowsBecomeFieldsAndWrongRowsAreReportedByTheirRow() throws Exception {
        long m = 7409000L;
        BizModelFixture.model(m);
        // Each row is pipe-separated in KEYS order, and the code in parentheses is what lands in
        // the field, so 数值(1) becomes data type "1"; the six data rows sit on sheet rows 4 to 9.
        String url = MemberFixture.xlsx("fields7409.xlsx", KEYS, "amount|Amount|Sales amount|数值(1)|是(1)|否(0)",
                "remark|Remark||文本(2)|否(0)|是(1)", "bad number|Bad||||", "qty|Quantity|||是(1)|", "Account|Account||文本(2)||", "note|Note||文本(2)||是(1)");
        RelationFieldImportContext context = context(m);
        List<WorkBookData> books = context.readExcelData(Collections.singletonList(url));
        new RelationFieldExcelImportHandler(context).execute(books);
        List<Map<String, Object>> fields = context.getExcelDataList();
        // Three of the six rows pass; qty passes with blank data type and must-input cells.
        assertEquals(Arrays.asList("amount", "qty", "note"), fields.stream().map(f -> f.get("dimnumber")).collect(Collectors.toList()));
        // amount is a metric, so dynamic_calc is set as well, and the field is stored with type
        // "4".
        assertEquals(Arrays.asList("1", true, true, false, "4"), Arrays.asList(fields.get(0).get("datatype"), fields.get(0).get("ismetric"),
                fields.get(0).get("dynamic_calc"), fields.get(0).get("ismustinput"), fields.get(0).get("type")));
        // note is not a metric, so dynamic_calc stays false, and its must-input value 是(1) becomes
        // true.
        assertEquals(Arrays.asList("2", false, true), Arrays.asList(fields.get(2).get("datatype"), fields.get(2).get("dynamic_calc"), fields.get(2).get("ismustinput")));
        Map<String, String> errors = new TreeMap<>(books.get(0).getValidResult().getValidResultMap());
        Map<String, String> expected = new TreeMap<>();
        // remark (row 5) is enabled with data type 1, so 文本(2) is refused; bad number (row 6)
        // contains a space; Account (row 8) has old type 1 and is refused, while remark's type 4
        // passed that check.
        expected.put("5", "已启用的字段不允许修改数据类型。");
        expected.put("6", "请重新输入编码，避免使用换行符或空格。");
        expected.put("8", "仅允许修改关联方式是无的字段。");
        assertEquals(expected, errors);
    }

    @Test
    public void aSheetWithoutAColumnOfTheTemplateIsRefused() throws Exception {
        long m = 7410000L;
        BizModelFixture.model(m);
        String url = MemberFixture.xlsx("fields7410.xlsx", "number,name,description,datatype,ismetric", "amount|Amount|||");
        try {
            context(m).readExcelData(Collections.singletonList(url));
            fail();
        } catch (KDBizException e) {
            // The refusal names the missing ismustinput column.
            assertEquals("上传文件缺少ismustinput列，请下载正确的格式模板。", e.getMessage());
        }
        RelationFieldImportContext multi = context(m);
        multi.setUseMultiCube(true);
        // With multiple cubes the template gains metric_dynamic_calc between ismetric and
        // ismustinput.
        assertEquals(Arrays.asList("number", "name", "description", "datatype", "ismetric", "metric_dynamic_calc", "ismustinput"),
                multi.getTemplateData(true).getSheetHeaderMap().values().stream().map(h -> h.getColumnNum()).collect(Collectors.toList()));
        assertEquals("模型字段导入模板", multi.getTemplateData(true).getTemplateName());
    }
}
