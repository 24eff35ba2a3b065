/*
 * Builds the data for the member tests. The constructor inserts a model row and a Custom dimension
 * type with raw SQL, saves one dimension through DimensionServiceHelper, then queries back the
 * view group (the view's parent) and the level-1 root that the save created. member() hangs tree
 * rows under that root, so it needs dimId, viewId and viewGpId from the constructor first. xlsx()
 * is static and independent: it writes an import workbook into the file store. All ids are derived
 * from m, so each test picks its own m to keep its rows apart.
 */
package kd.epm.epbs.business.model;

import java.io.FileOutputStream;
import java.io.IOException;

import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import com.alibaba.fastjson.JSONObject;

import host.FileStore;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.business.model.dimension.DimensionServiceHelper;

/**
 * Input of the member tests: model m (app epbs) with a Custom dimension "D" + m saved through
 * DimensionServiceHelper (its default view group and view, whose save leaves the root member
 * "D" + m); members added under it; member import files.
 */
public final class MemberFixture {

    /**
     * Default column keys for import files, passed to xlsx as its keys; their order decides the
     * column each key lands in.
     */
    public static final String KEYS = "number,name,parent.number,longnumber,shortname,aggoprt,storagetype,reftype,refview,enable,"
            + "description,modifier.name,modifytime";

    public final long model;
    public final long dimId;
    public final long viewId;
    public final long viewGpId;
    public final long rootId;

    /**
     * Runs raw SQL on the basedata route with positional parameters; the member tests and the
     * entity fixture use it through a static import.
     */
    public static void sql(String sql, Object... params) {
        DB.execute(DBRoute.basedata, sql, params);
    }

    public MemberFixture(long m) {
        model = m;
        sql("insert into t_epbs_model(fid, fnumber, fshownumber, fsrcappnum, fappnums, fcreatorid) values (?, ?, ?, 'epbs', ',epbs,', 1)", m, "M" + m, "M" + m);
        // The dimension type gets id m + 1, which the dimension's dtypeid below points to.
        sql("insert into t_epbs_dimtype(fid, fnumber, ftype, fappnumber, fmembertreemodel, fbasemembermodel) values (?, 'Custom', '12', 'epbs', 'epbs_structofcustom', 'epbs_memberofcustom')", m + 1);
        DynamicObject dimension = BusinessDataServiceHelper.newDynamicObject("epbs_dimension");
        dimension.set("number", "D" + m);
        dimension.set("name", "Dim " + m);
        dimension.set("shortnumber", "S" + m);
        dimension.set("model", m);
        dimension.set("dtypeid", m + 1);
        // The save returns the new dimension and view ids as JSON; the view group is not among
        // them, hence the query on the view's parent below.
        JSONObject ids = DimensionServiceHelper.saveData(dimension);
        dimId = ids.getLongValue("dimId");
        viewId = ids.getLongValue("viewId");
        viewGpId = QueryServiceHelper.queryOne("epbs_struct_view", "parent", new QFilter("id", "=", viewId).toArray()).getLong("parent");
        // The level-1 row is the root the dimension save left in the view, not one this fixture
        // inserts.
        rootId = QueryServiceHelper.queryOne("epbs_structofcustom", "id", new QFilter("view", "=", viewId).and("level", "=", 1).toArray()).getLong("id");
    }

    /**
     * A member (id, base member id + 100) under the parent, with its long number.
     */
    public void member(long id, String number, long parentId, int level, String longNumber, boolean leaf) {
        // The base member id is the tree id + 100, e.g. tree id m+13 gives base id m+113, so a
        // test can find the base row from the tree id.
        sql("insert into t_epbs_memberofcustom(fid, fnumber, fname, fmodelid, fdimensionid, fenable, fsourcetype) values (?, ?, ?, ?, ?, '1', '3')",
                id + 100, number, number, model, dimId);
        // Display order is 1 for every member; the storage type, aggregation and reference type
        // literals are fixed, and source type 3 matches the base row.
        sql("insert into t_epbs_structofcustom(fid, fnumber, fname, flongnumber, flevel, fdseq, fisleaf, fenable, fstoragetype, faggoprt, freftype, "
                        + "fmodelid, fdimensionid, fparentid, fviewid, fviewgpid, fmemberid, fsourcetype) values (?, ?, ?, ?, ?, 1, ?, '1', '3', '1', '0', ?, ?, ?, ?, ?, ?, '3')",
                id, number, number, longNumber, level, leaf, model, dimId, parentId, viewId, viewGpId, id + 100);
    }

    /**
     * A member import file in the file folder: title row, column titles, the number row the import
     * reads (the keys), notes, then one row per "cell|cell|..." text; returns its URL.
     */
    public static String xlsx(String name, String keys, String... rows) throws IOException {
        // Rows 1 and 2 both carry the keys and row 3 a "-" per column, so data rows start at row
        // 4.
        try (XSSFWorkbook workbook = new XSSFWorkbook()) {
            XSSFSheet sheet = workbook.createSheet("import");
            sheet.createRow(0).createCell(0).setCellValue(name);
            String[] columns = keys.split(",");
            for (int r = 1; r <= 3; r++) {
                XSSFRow row = sheet.createRow(r);
                for (int i = 0; i < columns.length; i++) {
                    row.createCell(i).setCellValue(r == 3 ? "-" : columns[i]);
                }
            }
            for (int j = 0; j < rows.length; j++) {
                XSSFRow row = sheet.createRow(j + 4);
                // The -1 limit keeps trailing empty cells, and empty cells get no cell at all,
                // e.g. "A||B" fills columns 0 and 2 and leaves column 1 blank.
                String[] cells = rows[j].split("\\|", -1);
                for (int i = 0; i < cells.length; i++) {
                    if (!cells[i].isEmpty()) {
                        row.createCell(i).setCellValue(cells[i]);
                    }
                }
            }
            // The file is stored under "/" + name, the same path that is returned.
            try (FileOutputStream out = new FileOutputStream(FileStore.file("/" + name))) {
                workbook.write(out);
            }
        }
        return "/" + name;
    }
}
