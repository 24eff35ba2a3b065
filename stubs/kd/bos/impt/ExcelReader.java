// Stand-in for the platform's Excel reader: reads an .xlsx stream with POI, sheet by sheet and row
// by row, handing each row to the handler.
package kd.bos.impt;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public class ExcelReader {
    public void read(InputStream in, SheetHandler handler) throws IOException {
        DataFormatter formatter = new DataFormatter();
        try (XSSFWorkbook workbook = new XSSFWorkbook(in)) {
            for (Sheet sheet : workbook) {
                handler.setSheetName(sheet.getSheetName());
                for (Row row : sheet) {
                    Map<Integer, String> data = new LinkedHashMap<>();
                    for (Cell cell : row) {
                        String text = text(cell, formatter, handler.isReadOriginalNum());
                        if (text != null && !text.isEmpty()) {
                            data.put(cell.getColumnIndex(), text);
                        }
                    }
                    handler.handleRow(new SheetHandler.ParsedRow(row.getRowNum(), data));
                    if (handler.isInterrupt()) {
                        return;
                    }
                }
            }
        }
    }

    private static String text(Cell cell, DataFormatter formatter, boolean originalNum) {
        CellType type = cell.getCellType() == CellType.FORMULA ? cell.getCachedFormulaResultType() : cell.getCellType();
        if (originalNum && type == CellType.NUMERIC && !DateUtil.isCellDateFormatted(cell)) {
            return BigDecimal.valueOf(cell.getNumericCellValue()).stripTrailingZeros().toPlainString();
        }
        return formatter.formatCellValue(cell);
    }
}
