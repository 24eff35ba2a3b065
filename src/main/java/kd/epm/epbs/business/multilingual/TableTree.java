package kd.epm.epbs.business.multilingual;

import java.util.ArrayList;
import java.util.List;

/**
 * One table to export: its name, the property key it hangs under in the parent, its columns and
 * its child tables (multi-language, multi-basedata, entry and table-group tables).
 */
public class TableTree {

    private final String table;

    private final String key;

    private final List<String> fields = new ArrayList<>(10);

    private final List<TableTree> childs = new ArrayList<>(4);

    public TableTree(String table, String key) {
        this.table = table;
        this.key = key;
    }

    public String getTable() {
        return table;
    }

    public String getKey() {
        return key;
    }

    public List<String> getFields() {
        return fields;
    }

    public List<TableTree> getChilds() {
        return childs;
    }

    /**
     * A column already listed is not added again.
     */
    public TableTree addField(String field) {
        if (!fields.contains(field)) {
            fields.add(field);
        }
        return this;
    }

    public TableTree addFields(List<String> fields) {
        fields.forEach(this::addField);
        return this;
    }

    /**
     * Returns the child of that table when there is one already, so several properties stored in
     * one side table (e.g. the multi-language table) share one node; otherwise adds a new child.
     */
    public TableTree createChild(String table, String key) {
        for (TableTree child : childs) {
            if (child.getTable().equalsIgnoreCase(table)) {
                return child;
            }
        }
        TableTree child = new TableTree(table, key);
        childs.add(child);
        return child;
    }

    public TableTree addChild(TableTree child) {
        childs.add(child);
        return this;
    }
}
