// Stand-in for the platform's sheet handler of the Excel reader: gets each row of each sheet, with
// the sheet's name; setting interrupt stops the reading.
package kd.bos.impt;

import java.util.Map;

public abstract class SheetHandler {
    private String sheetName;
    private boolean readOriginalNum;
    private boolean interrupt;

    public abstract void handleRow(ParsedRow row);

    public String getSheetName() {
        return sheetName;
    }

    void setSheetName(String sheetName) {
        this.sheetName = sheetName;
    }

    public boolean isReadOriginalNum() {
        return readOriginalNum;
    }

    /** Numbers are read as their stored value rather than as the cell shows them. */
    public void setReadOriginalNum(Boolean readOriginalNum) {
        this.readOriginalNum = Boolean.TRUE.equals(readOriginalNum);
    }

    public boolean isInterrupt() {
        return interrupt;
    }

    public void setInterrupt(boolean interrupt) {
        this.interrupt = interrupt;
    }

    /** One row: its 0-based number and the text of its non-empty cells by 0-based column. */
    public static class ParsedRow {
        private final int rowNum;
        private final Map<Integer, String> data;

        public ParsedRow(int rowNum, Map<Integer, String> data) {
            this.rowNum = rowNum;
            this.data = data;
        }

        public int getRowNum() {
            return rowNum;
        }

        public Map<Integer, String> getData() {
            return data;
        }
    }
}
