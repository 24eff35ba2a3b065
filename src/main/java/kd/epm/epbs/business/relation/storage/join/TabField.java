/*
 * Names a column as table alias plus field name. TableJoiner matches the alias against table
 * names, and toString gives for example "table_a.id".
 */
package kd.epm.epbs.business.relation.storage.join;

public class TabField {

    protected String tableAlias;

    protected String fieldName;

    public TabField(String tableAlias, String fieldName) {
        this.tableAlias = tableAlias;
        this.fieldName = fieldName;
    }

    public static TabField of(String tableAlias, String fieldName) {
        return new TabField(tableAlias, fieldName);
    }

    @Override
    public String toString() {
        return tableAlias+"."+fieldName;
    }
}
