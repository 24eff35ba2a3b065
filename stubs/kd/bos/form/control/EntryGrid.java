// Stand-in for the platform's entry grid control: its field editors and the column properties set.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.field.FieldEdit;

public class EntryGrid extends Control {
    private final List<FieldEdit> fieldEdits = new ArrayList<>();
    private final Map<String, Map<String, Object>> columnProperties = new LinkedHashMap<>();

    public EntryGrid(String key) {
        super(key);
    }

    public List<FieldEdit> getFieldEdits() {
        return fieldEdits;
    }

    public void setColumnProperty(String key, String property, Object value) {
        columnProperties.computeIfAbsent(key, k -> new LinkedHashMap<>()).put(property, value);
    }

    public Map<String, Map<String, Object>> getColumnProperties() {
        return columnProperties;
    }
}
