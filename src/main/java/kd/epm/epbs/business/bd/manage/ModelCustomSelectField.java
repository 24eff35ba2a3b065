package kd.epm.epbs.business.bd.manage;

import java.util.List;

/**
 * The custom fields of a base-data object: the grid columns (b0, b1, ...) and, at the same
 * positions, the epbs_basedata fields that hold their values.
 */
public class ModelCustomSelectField {
    private List<String> showField;
    private List<String> actualField;

    public List<String> getShowField() {
        return showField;
    }

    public void setShowField(List<String> showField) {
        this.showField = showField;
    }

    public List<String> getActualField() {
        return actualField;
    }

    public void setActualField(List<String> actualField) {
        this.actualField = actualField;
    }
}
