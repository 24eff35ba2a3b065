/*
 * Declares a columnar table that is fed row by row: group-column values with one named measure or
 * several positional measures.
 */
package kd.epm.epbs.business.relation.storage;

//列存table结构
public interface IStorageTable extends IPersistence {

    void addMeasureByRow(Object[] colVales, String measureName, Object measure);

    void addMultiMeasureByRow(Object[] colVales, Object... measures);

    void addGroupColumn(IColumnStorage<?> column);

    void addMeasureColumn(IColumnStorage<?> column);

    int getRowCount();

}
