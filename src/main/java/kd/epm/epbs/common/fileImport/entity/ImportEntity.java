/*
 * Holds the settings an import template is built from: it is filled through its setters and read
 * through its getters. Both maps start empty, and the getters return the live maps, so callers add
 * columns and lists to them directly.
 */
package kd.epm.epbs.common.fileImport.entity;

import java.io.Serializable;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * An import template: file name, sheet title and notes, the columns keyed by position ("0",
 * "1", ...) and the drop-down lists of columns by position.
 */
public class ImportEntity implements Serializable {

    private static final long serialVersionUID = 1L;

    private boolean showNumberRow;

    private String templateName;

    private String sheetTitle;

    private String sheetNotes;

    /**
     * Because this is a LinkedHashMap, iteration gives the columns in the order they were put. A
     * map passed to setSheetHeaderMap replaces it and brings that map's own ordering.
     */
    private Map<String, Header> sheetHeaderMap = new LinkedHashMap<>(16);

    /**
     * This map has no setter, so drop-down lists are added through the map that getComboBoxList
     * returns.
     */
    private Map<Integer, String[]> comboBoxList = new HashMap<>(4);

    public boolean isShowNumberRow() {
        return showNumberRow;
    }

    public void setShowNumberRow(boolean showNumberRow) {
        this.showNumberRow = showNumberRow;
    }

    public String getTemplateName() {
        return templateName;
    }

    public void setTemplateName(String templateName) {
        this.templateName = templateName;
    }

    public String getSheetTitle() {
        return sheetTitle;
    }

    public void setSheetTitle(String sheetTitle) {
        this.sheetTitle = sheetTitle;
    }

    public String getSheetNotes() {
        return sheetNotes;
    }

    public void setSheetNotes(String sheetNotes) {
        this.sheetNotes = sheetNotes;
    }

    public Map<String, Header> getSheetHeaderMap() {
        return sheetHeaderMap;
    }

    public void setSheetHeaderMap(Map<String, Header> sheetHeaderMap) {
        this.sheetHeaderMap = sheetHeaderMap;
    }

    public Map<Integer, String[]> getComboBoxList() {
        return comboBoxList;
    }
}
