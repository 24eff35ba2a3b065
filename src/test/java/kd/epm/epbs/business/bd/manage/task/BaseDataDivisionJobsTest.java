/*
 * Drives the base-data Excel jobs end to end on a custom object whose three fields map to field0
 * to field2. BaseDataDivisionTask exports the object's rows to a temp-file workbook. The same task
 * then imports an uploaded workbook with per-row checks. BaseDataImportResultDivisionTask turns
 * the import's failures into a workbook of their own. Each job runs through execute with a JSON
 * input, and its outcome is read from the last entry of its custom data. Workbooks are read back
 * through ManageImportHelper, so rows compare as maps from column index to text.
 */
package kd.epm.epbs.business.bd.manage.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.cache.CacheFactory;
import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.business.bd.manage.ManageImportHelper;
import kd.epm.epbs.business.bd.manage.task.dto.DivisionBaseDataInput;

/**
 * The base-data Excel jobs on a custom base-data object o with fields code (primary key, field0),
 * name (required, field1) and remark (field2): export, import back with bad rows, and the workbook of
 * the failed rows.
 */
public class BaseDataDivisionJobsTest {

    /**
     * Runs SQL on the basedata route, where the object, field and data tables of these tests are
     * kept.
     */
    private static void sql(String sql, Object... params) {
        DB.execute(DBRoute.basedata, sql, params);
    }

    private static void object(long o) {
        sql("insert into t_epbs_basedataobject(fid, fnumber, fname, ftype) values (?, ?, 'Customers', '3')", o, "O" + o);
        // Each entry is number, must-input, primary key: code is required and is the key, name is
        // required, and remark is optional.
        String[][] fields = {{"code", "true", "true"}, {"name", "true", "false"}, {"remark", "false", "false"}};
        for (int i = 0; i < fields.length; i++) {
            // Field i sits at seq i, and its relation row maps it to column field{i}.
            sql("insert into t_epbs_basedataobject_centryentity(fentryid, fid, fseq, fcnumber, fcname, fmustinput, fisprimarykey) values (?, ?, ?, ?, ?, ?, ?)",
                    o + 10 + i, o, i, fields[i][0], fields[i][0], Boolean.valueOf(fields[i][1]), Boolean.valueOf(fields[i][2]));
            sql("insert into t_epbs_basedatarelation(fid, fobjectid, ffieldid, ffieldname) values (?, ?, ?, ?)", o + 20 + i, o, o + 10 + i, "field" + i);
        }
    }

    /**
     * The task appends its outcome to customData; the result string of the last entry is parsed
     * and returned.
     */
    private static JSONObject run(AbstractTask task, String input) {
        task.execute(RequestContext.get(), Collections.singletonMap("input", input));
        return JSON.parseObject((String) task.getCustomData().get(task.getCustomData().size() - 1).get("result"));
    }

    /**
     * Builds the JSON the tasks read: the type, object id, file name, optional upload URL and a
     * grid listing columns, shown names, and the must-input and primary-key lists as given.
     */
    private static String input(long o, String type, String url) {
        JSONObject grid = new JSONObject();
        grid.put("entityName", "");
        grid.put("customSelectFields", "field0,field1,field2");
        grid.put("objectId", o);
        grid.put("name", "Customers");
        grid.put("showFields", new String[]{"code", "name", "remark"});
        grid.put("mustinputList", new String[]{"b0", "b1"});
        grid.put("isprimarykeyList", new String[]{"b0"});
        JSONObject in = new JSONObject();
        in.put("type", type);
        in.put("id", String.valueOf(o));
        in.put("fileName", "o" + o + ".xlsx");
        in.put("url", url);
        in.put("modelEntryGrid", grid);
        // The built object is wrapped once more under "input", and run passes the whole string as
        // the "input" parameter.
        return new JSONObject(Collections.singletonMap("input", in)).toJSONString();
    }

    /**
     * Parses the workbook at a temp URL into rows; empty cells are absent from each map, as the
     * expected strings show.
     */
    private static List<Map<Integer, String>> rows(String url) {
        DivisionBaseDataInput input = new DivisionBaseDataInput();
        ManageImportHelper.createWorkBookData(url, input);
        return input.getWorkBookData().getRows();
    }

    private static String upload(long o, String[][] rows) throws Exception {
        try (XSSFWorkbook wb = new XSSFWorkbook(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            Sheet sheet = wb.createSheet();
            // Row 0 is a header row, and data rows follow from row 1.
            sheet.createRow(0).createCell(0).setCellValue("head");
            for (int i = 0; i < rows.length; i++) {
                Row row = sheet.createRow(i + 1);
                for (int j = 0; j < rows[i].length; j++) {
                    // An empty string creates no cell at all, so the importer sees a missing value
                    // rather than an empty text.
                    if (!rows[i][j].isEmpty()) {
                        row.createCell(j).setCellValue(rows[i][j]);
                    }
                }
            }
            // A sheet named _SYS_HIDEN_basedataobject carries the object id in its first cell.
            wb.createSheet("_SYS_HIDEN_basedataobject").createRow(0).createCell(0).setCellValue(String.valueOf(o));
            wb.write(out);
            // The workbook is saved in the temp file cache with a timeout of 600, and its URL is
            // what the import input receives.
            return CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl("in.xlsx", new ByteArrayInputStream(out.toByteArray()), 600);
        }
    }

    @Test
    public void exportImportAndFailedRows() throws Exception {
        long o = 9107000L;
        object(o);
        // Two existing rows, K1 and K2, are created one second apart; the export lists them K1
        // first.
        sql("insert into t_epbs_basedata(fid, fobjectid, ftype, ffield0, ffield1, ffield2, fcreatetime) values (?, ?, '2', 'K1', 'Alpha', 'n', timestamp '2024-01-01 10:00:00'), (?, ?, '2', 'K2', 'Beta', 's', timestamp '2024-01-01 10:00:01')",
                o + 31, o, o + 32, o);

        JSONObject exported = run(new BaseDataDivisionTask(), input(o, "export", null));
        assertTrue(exported.getBooleanValue("success"));
        List<Map<Integer, String>> rows = rows(exported.getJSONObject("result").getString("url"));
        // Each exported row starts with a running number in column 0, followed by code, name and
        // remark.
        assertEquals("[{0=1, 1=K1, 2=Alpha, 3=n}, {0=2, 1=K2, 2=Beta, 3=s}]", rows.toString());

        // Four rows: K1 renames an existing key, K3 is new, K4 has no name, and a second K3
        // repeats a key already in the file.
        String url = upload(o, new String[][]{{"1", "K1", "Alpha Ltd", "n"}, {"2", "K3", "Gamma", ""}, {"3", "K4", "", "w"}, {"4", "K3", "Again", ""}});
        JSONObject imported = run(new BaseDataDivisionTask(), input(o, "import", url));
        JSONObject result = imported.getJSONObject("result");
        // Two rows fail and two succeed; the fail map is keyed by the zero-based index of the data
        // row, so the third row is "2" and the fourth is "3".
        assertEquals(2, result.getIntValue("failCount"));
        assertEquals(2, result.getIntValue("successCount"));
        Map<String, Object> fail = JSON.parseObject(result.getString("fail"));
        assertEquals("“name”为必填字段。", fail.get("2"));
        assertEquals("主键字段值\"K3\"不能重复。", fail.get("3"));
        // K1's name is overwritten, K3 is added and K2 is untouched; K4 and the repeated K3 never
        // reach the table.
        assertEquals("[K1:Alpha Ltd, K2:Beta, K3:Gamma]", QueryServiceHelper.query("epbs_basedata", "field0,field1",
                new QFilter("objectid", "=", o).toArray(), "field0").stream().map(r -> r.getString("field0") + ":" + r.getString("field1"))
                .collect(Collectors.toList()).toString());

        // The import's full JSON output becomes the input of the failed-row job.
        JSONObject failed = run(new BaseDataImportResultDivisionTask(), imported.toJSONString());
        List<Map<Integer, String>> failedRows = rows(failed.getJSONObject("result").getString("url"));
        // Each failed row is written with its message in column 0 and its original cells shifted
        // one column right, so 3, K4, (blank), w lands in columns 1, 2 and 4.
        assertEquals("[{0=“name”为必填字段。, 1=3, 2=K4, 4=w}, {0=主键字段值\"K3\"不能重复。, 1=4, 2=K3, 3=Again}]", failedRows.toString());

        // An import with no URL returns a message instead of throwing.
        assertEquals("请上传要导入的数据文件。", run(new BaseDataDivisionTask(), input(o, "import", null)).getString("message"));
    }

    @Test
    public void exportLeavesAnEmptyFieldBlank() {
        long o = 9107100L;
        object(o);
        // ffield1 is left out of the insert, so this row's name is null.
        sql("insert into t_epbs_basedata(fid, fobjectid, ftype, ffield0, ffield2, fcreatetime) values (?, ?, '2', 'K1', 'n', timestamp '2024-01-01 10:00:00')", o + 31, o);
        JSONObject exported = run(new BaseDataDivisionTask(), input(o, "export", null));
        // The null name leaves column 2 out of the exported row instead of writing an empty cell.
        assertEquals("[{0=1, 1=K1, 3=n}]", rows(exported.getJSONObject("result").getString("url")).toString());
    }
}
