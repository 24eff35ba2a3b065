/*
 * Feeds workbooks of enum values to the import handler for enum item Color and checks the values'
 * tree, or the per-row messages. Each workbook is built from pipe-separated rows under a fixed
 * header mapping columns to number, name, parent number and enum item name. The handler writes
 * into the workbook's validation result, which the tests read back. Values are looked up through
 * the enum item id m+1 that the seeding sets up.
 */
package kd.epm.epbs.business.model.enumman.enumimport;

import static kd.epm.epbs.business.model.MemberFixture.sql;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.Test;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.business.model.enumman.enumimport.bean.EnumImportContext;
import kd.epm.epbs.business.model.view.bean.vo.WorkBookData;
import kd.epm.epbs.business.model.view.context.MemberOperEnum;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;

public class EnumExcelImportHandlerTest {

    /** A workbook of rows "number|name|parent|item". */
    private static WorkBookData workbook(String... rows) {
        List<Map<Integer, String>> list = new ArrayList<>();
        for (String row : rows) {
            // The limit -1 keeps trailing empty cells, so a row with a blank parent still has four
            // cells.
            String[] cells = row.split("\\|", -1);
            Map<Integer, String> map = new HashMap<>();
            for (int i = 0; i < cells.length; i++) {
                // Blank cells get no key at all, so an empty parent column means no parent rather
                // than an empty number.
                if (!cells[i].isEmpty()) {
                    map.put(i, cells[i]);
                }
            }
            list.add(map);
        }
        WorkBookData data = new WorkBookData(list);
        Map<Integer, String> head = new HashMap<>();
        head.put(0, "number");
        head.put(1, "name");
        head.put(2, "parent.number");
        head.put(3, "enumitemid.name");
        data.setHeadMap(head);
        return data;
    }

    /** Model m with the enum item Color (m+1) holding the value RED (m+2). */
    private static void colorWithRed(long m) {
        sql("insert into t_epbs_model(fid, fnumber, fshownumber, fsrcappnum, fappnums) values (?, ?, ?, 'epbs', ',epbs,')", m, "M" + m, "M" + m);
        sql("insert into t_epbs_enum_item(fid, fnumber, fname, fmodelid, fdatatype) values (?, 'Color', 'Color', ?, 1)", m + 1, m);
        sql("insert into t_epbs_enum_val(fid, fnumber, fname, fmodelid, fenumitemid, fparentid, flongnumber, flevel, fseq, fisleaf, fdatatype, fenable) "
                + "values (?, 'RED', 'Red', ?, ?, 0, 'RED', 1, 1, true, 1, '1')", m + 2, m, m + 1);
    }

    private static WorkBookData run(long m, WorkBookData data) {
        // The context carries null, the cached model and enum item m+1; the default operation type
        // is used here.
        new EnumExcelImportHandler(new EnumImportContext(null, EpbsModelCacheHelper.get(m), m + 1)).execute(Collections.singletonList(data));
        return data;
    }

    @Test
    public void enumValuesAreImportedIntoTheTree() {
        long m = 9610100000L;
        colorWithRed(m);
        // ORANGE names WARM as its parent before WARM's own row, and the expected tree still
        // places it under WARM at level 2. PINK lands under the stored RED, which stops being a
        // leaf.
        run(m, workbook("ORANGE|Orange|WARM|Color", "WARM|Warm||Color", "PINK|Pink|RED|Color"));
        assertEquals("ORANGE:WARM!ORANGE:2:true,PINK:RED!PINK:2:true,RED:RED:1:false,WARM:WARM:1:false",
                QueryServiceHelper.query("epbs_enum_val", "number,longnumber,level,isleaf", new QFilter("enumitemid", "=", m + 1).toArray(), "number")
                        .stream().map(o -> o.getString("number") + ":" + o.getString("longnumber") + ":" + o.getInt("level") + ":" + o.getBoolean("isleaf"))
                        .collect(Collectors.joining(",")));

        WorkBookData refused = run(m, workbook("BLUE|Blue||Colour", "RED|Red again||Color", "CYAN|Cyan|NONE|Color"));
        assertFalse(refused.getValidResult().isOk());
        // Messages are keyed by row, starting at "4" for the first data row: BLUE names enum item
        // Colour instead of Color, and RED is already stored.
        assertEquals("输入的枚举项与当前选中的枚举项不一致。", refused.getValidResult().getValidResultMap().get("4"));
        assertEquals("编码重复。", refused.getValidResult().getValidResultMap().get("5"));
        assertFalse(QueryServiceHelper.exists("epbs_enum_val", new QFilter("number", "=", "CYAN").toArray()));
        // Run alone, CYAN's missing parent NONE is reported under the first row key, "4".
        assertEquals("上级不存在。", run(m, workbook("CYAN|Cyan|NONE|Color")).getValidResult().getValidResultMap().get("4"));
    }

    @Test
    public void aFileWithStoredValuesIsReadAgainInAddAndUpdateMode() {
        long m = 9614400000L;
        colorWithRed(m);
        EnumImportContext context = new EnumImportContext(null, EpbsModelCacheHelper.get(m), m + 1);
        // In add-and-update mode the already stored RED is accepted, while the same duplicate is
        // refused in the default mode above.
        context.setOperationType(MemberOperEnum.ADD_AND_UPDATE);
        // the file read again with a row added
        WorkBookData data = workbook("RED|Red||Color", "BLUE|Blue||Color");
        new EnumExcelImportHandler(context).execute(Collections.singletonList(data));
        // The validation map is the failure text, so a failing run shows which rows were refused.
        assertTrue(data.getValidResult().getValidResultMap().toString(), data.getValidResult().isOk());
        assertTrue(QueryServiceHelper.exists("epbs_enum_val", new QFilter("number", "=", "BLUE").and("enumitemid", "=", m + 1).toArray()));
    }
}
