package kd.epm.epbs.business.bd.manage;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.epm.epbs.business.bd.manage.task.dto.DivisionBaseDataInput;
import kd.epm.epbs.business.model.view.bean.vo.WorkBookData;

import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.xssf.streaming.SXSSFCell;
import org.apache.poi.xssf.streaming.SXSSFRow;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;

/**
 * The base-data Excel file: data sheets of at most maxPage - 1 rows under one header row, the
 * serial number in column 0, and a hidden sheet that carries the base-data object id.
 */
public class ManageImportHelper {

    /**
     * Sheets whose name starts with this are not data sheets.
     */
    private static final String HIDDEN_SHEET_PREFIX = "_SYS_HIDEN_";
    private static final String OBJECT_SHEET_NAME = HIDDEN_SHEET_PREFIX + "basedataobject";
    /**
     * Column width, in characters, of a column the width list leaves out.
     */
    private static final int DEFAULT_WIDTH = 20;

    public static XSSFCellStyle getHeadCellStyle(SXSSFWorkbook wb, short color) {
        XSSFCellStyle style = createBorderStyle(wb);
        Font font = wb.createFont();
        font.setBold(true);
        font.setColor(color);
        style.setFont(font);
        style.setAlignment(HorizontalAlignment.CENTER);
        style.setFillForegroundColor(IndexedColors.GREY_40_PERCENT.getIndex());
        style.setFillPattern(FillPatternType.SOLID_FOREGROUND);
        style.setLocked(true);
        return style;
    }

    /**
     * A cell the user may edit: unlocked text.
     */
    public static XSSFCellStyle getCellStyle(SXSSFWorkbook wb) {
        XSSFCellStyle style = createBorderStyle(wb);
        style.setDataFormat(wb.createDataFormat().getFormat("@"));
        style.setLocked(false);
        return style;
    }

    /**
     * A cell the user must not edit: locked text on grey.
     */
    public static XSSFCellStyle getLockCellStyle(SXSSFWorkbook wb) {
        XSSFCellStyle style = createBorderStyle(wb);
        style.setDataFormat(wb.createDataFormat().getFormat("@"));
        style.setFillForegroundColor(IndexedColors.GREY_25_PERCENT.getIndex());
        style.setFillPattern(FillPatternType.SOLID_FOREGROUND);
        style.setLocked(true);
        return style;
    }

    /**
     * A locked cell that shows an error: red text.
     */
    public static XSSFCellStyle getLockErrorCellStyle(SXSSFWorkbook wb) {
        XSSFCellStyle style = getLockCellStyle(wb);
        Font font = wb.createFont();
        font.setColor(IndexedColors.RED.getIndex());
        style.setFont(font);
        return style;
    }

    private static XSSFCellStyle createBorderStyle(SXSSFWorkbook wb) {
        XSSFCellStyle style = (XSSFCellStyle) wb.createCellStyle();
        style.setBorderTop(BorderStyle.THIN);
        style.setBorderBottom(BorderStyle.THIN);
        style.setBorderLeft(BorderStyle.THIN);
        style.setBorderRight(BorderStyle.THIN);
        return style;
    }

    /**
     * Creates as many sheets as total rows need at maxPage - 1 rows a sheet (at least one), each
     * with the header row. widthList gives the widths of the first columns in characters; a
     * column whose header is in hideList is hidden.
     */
    public static void createSheetData(int total, SXSSFWorkbook wb, List<SXSSFSheet> sheetList, List heads,
                                       XSSFCellStyle headCellStyle, List hideList, int maxPage, List<String> widthList) {
        int rowsOfSheet = maxPage - 1;
        int sheetCount = 1;
        if (total > rowsOfSheet) {
            sheetCount = total % rowsOfSheet > 0 ? total / rowsOfSheet + 1 : total / rowsOfSheet;
        }
        for (int s = 0; s < sheetCount; s++) {
            SXSSFSheet sheet = wb.createSheet();
            SXSSFRow headRow = sheet.createRow(0);
            for (int i = 0; i < heads.size(); i++) {
                String head = String.valueOf(heads.get(i));
                SXSSFCell cell = headRow.createCell(i);
                cell.setCellValue(head);
                cell.setCellStyle(headCellStyle);
                int width = i < widthList.size() ? Integer.parseInt(widthList.get(i)) : DEFAULT_WIDTH;
                sheet.setColumnWidth(i, width * 256);
                if (hideList.contains(head)) {
                    sheet.setColumnHidden(i, true);
                }
            }
            sheetList.add(sheet);
        }
    }

    /**
     * Creates data row number row (1 is the first data row), on the sheet that holds it. With
     * serialNumber the row number is written into column 0.
     */
    public static SXSSFRow getRows(int row, int realPage, List<SXSSFSheet> sheetList, XSSFCellStyle cellStyle,
                                   boolean serialNumber) {
        SXSSFSheet sheet = sheetList.get((row - 1) / realPage);
        SXSSFRow xssfRow = sheet.createRow((row - 1) % realPage + 1);
        if (serialNumber) {
            SXSSFCell cell = xssfRow.createCell(0);
            cell.setCellValue(String.valueOf(row));
            cell.setCellStyle(cellStyle);
        }
        return xssfRow;
    }

    /**
     * Adds the hidden sheet that names the base-data object the file belongs to.
     */
    public static void createBasicDataObject(SXSSFWorkbook wb, String id, XSSFCellStyle cellStyle) {
        SXSSFSheet sheet = wb.createSheet(OBJECT_SHEET_NAME);
        SXSSFCell cell = sheet.createRow(0).createCell(0);
        cell.setCellValue(id);
        cell.setCellStyle(cellStyle);
        wb.setSheetHidden(wb.getSheetIndex(sheet), true);
    }

    /**
     * Reads the uploaded file into the input's workbook data: the first header row, and the data
     * rows of every data sheet in order, each keyed by column index, blank rows left out. A file
     * of another base-data object is refused.
     */
    public static void createWorkBookData(String url, DivisionBaseDataInput input) {
        if (StringUtils.isBlank(url)) {
            throw new KDBizException(ResManager.loadKDString("请上传要导入的数据文件。", "ManageImportHelper_1",
                    "epm-epbs-business", new Object[0]));
        }
        List<Map<Integer, String>> rows = new ArrayList<>(16);
        WorkBookData workBookData = new WorkBookData(rows);
        String fileObjectId = null;
        DataFormatter formatter = new DataFormatter();
        try (InputStream in = CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(url);
             Workbook wb = WorkbookFactory.create(in)) {
            for (Sheet sheet : wb) {
                if (sheet.getSheetName().startsWith(HIDDEN_SHEET_PREFIX)) {
                    Row row = sheet.getRow(0);
                    if (OBJECT_SHEET_NAME.equals(sheet.getSheetName()) && row != null && row.getCell(0) != null) {
                        fileObjectId = formatter.formatCellValue(row.getCell(0));
                    }
                    continue;
                }
                for (Row row : sheet) {
                    Map<Integer, String> values = new LinkedHashMap<>(16);
                    for (Cell cell : row) {
                        String value = formatter.formatCellValue(cell);
                        if (StringUtils.isNotEmpty(value)) {
                            values.put(cell.getColumnIndex(), value);
                        }
                    }
                    if (row.getRowNum() == 0) {
                        if (workBookData.getHeadMap() == null) {
                            workBookData.setHeadMap(values);
                        }
                    } else if (!values.isEmpty()) {
                        rows.add(values);
                    }
                }
            }
        } catch (IOException | RuntimeException e) {
            if (e instanceof KDBizException) {
                throw (KDBizException) e;
            }
            throw new KDBizException(ResManager.loadKDString("上传文件包含不正确的格式文件，请下载正确的格式模板。", "ManageImportHelper_2",
                    "epm-epbs-business", new Object[0]));
        }
        ModelEntryGrid modelEntryGrid = input.getModelEntryGrid();
        if (StringUtils.isNotBlank(fileObjectId) && modelEntryGrid != null && modelEntryGrid.getObjectId() != null
                && !fileObjectId.equals(modelEntryGrid.getObjectId().toString())) {
            throw new KDBizException(ResManager.loadKDString("上传文件不是当前基础资料的数据，请下载正确的格式模板。", "ManageImportHelper_3",
                    "epm-epbs-business", new Object[0]));
        }
        input.setWorkBookData(workBookData);
    }
}
